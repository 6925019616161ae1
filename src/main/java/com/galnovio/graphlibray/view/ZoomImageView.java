/*
 * Displays a bitmap, or an overlay bitmap in its place, fitted and centered in the view, and lets
 * a two-finger pinch zoom the main bitmap between 1x and 5x around the pinch midpoint. drawRect is
 * the on-screen rectangle of the bitmap. updateDrawRect resets it to the fitted size when the view
 * or bitmap size changes, and ACTION_MOVE rebuilds it from zoom, baseScale and finger motion.
 * onDraw stretches the bitmap into drawRect; an overlay of the same size shares drawRect, while
 * one of another size refits the main rect and gets its own unzoomed, centered fit.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手势缩放功能(压缩图像覆盖)
 */
public class ZoomImageView extends View {
	private Bitmap bitmap;
	private Bitmap overlayBitmap;
	private int bitmapWidth;
	private int bitmapHeight;
	private int viewWidth;
	private int viewHeight;
	private Rect drawRect;// 图片在VIEW中的实际显示范围
	private float zoom;// 当前缩放系数
	private float baseScale;// 图片本身缩放
	private PointF firstPoint;// 按下时第一点
	private PointF secondPoint;// 按下时第二点
	private PointF midPoint;// 按下时中间点
	private float lastDistance;// 按下前两点间距离
	private int mode;// 按下时模式

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawRect = new Rect();
		zoom = 1;
		mode = 0;// NONE
		firstPoint = new PointF();
		secondPoint = new PointF();
		midPoint = new PointF();
	}

	public ZoomImageView(Context context, AttributeSet attrs,
						 int defStyle) {
		super(context, attrs, defStyle);
		drawRect = new Rect();
		zoom = 1;
		mode = 0;// NONE
		firstPoint = new PointF();
		secondPoint = new PointF();
		midPoint = new PointF();
	}

	public void setOverlayBitmap(Bitmap newBitmap) {
		overlayBitmap = newBitmap;
		invalidate();
	}

	public void setBitmap(Bitmap newBitmap) {
		bitmap = newBitmap;
		// The fit is recomputed only when the size differs from the last fitted one, so a
		// same-size replacement keeps the current zoom and pan; a null bitmap throws here.
		if (bitmap.getWidth() != bitmapWidth
				|| bitmap.getHeight() != bitmapHeight) {
			updateDrawRect();
		}
		invalidate();
	}

	// 计算对原图来说，当缩放系数为1时，图片在VIEW内的实际显示范围。
	private void updateDrawRect() {
		// baseScale is the divisor that fits the bitmap. If a side overflows, it is the larger
		// overflow ratio; if both sides are smaller, it is the larger ratio, enlarging until one
		// side fills. E.g. 2000x1000 in a 1000x1000 view gives ratios 2 and 1, so baseScale is 2,
		// shown as 1000x500 with top 250.
		if (bitmap != null) {
			if (viewWidth > 0 && viewHeight > 0) {
				// Zoom goes back to 1 with every refit.
				baseScale = 1;
				zoom = 1;

				bitmapWidth = bitmap.getWidth();
				bitmapHeight = bitmap.getHeight();
				float videoRatio = (float) bitmapWidth / viewWidth;
				float viewRatio = (float) bitmapHeight / viewHeight;
				if (videoRatio > 1 || viewRatio > 1) {
					if (videoRatio > 1 && viewRatio > 1) {
						baseScale = videoRatio > viewRatio ? videoRatio
								: viewRatio;
					} else {
						if (videoRatio > 1) {
							baseScale = videoRatio;
						} else if (viewRatio > 1) {
							baseScale = viewRatio;
						}
					}
				} else if (videoRatio < 1 && viewRatio < 1) {
					baseScale = videoRatio > viewRatio ? videoRatio : viewRatio;
				}

				int top = (viewHeight - (int) (bitmapHeight / baseScale)) / 2;
				int left = (viewWidth - (int) (bitmapWidth / baseScale)) / 2;
				drawRect.left = left;
				drawRect.top = top;
				// Right and bottom mirror left and top to keep the rect centered, so an odd
				// leftover can make it one pixel larger than bitmap/baseScale.
				drawRect.right = viewWidth - left;
				drawRect.bottom = viewHeight - top;
			}
		}
	}

	private void saveTouchPoints(MotionEvent event) {
		firstPoint.set(event.getX(0), event.getY(0));
		secondPoint.set(event.getX(1), event.getY(1));
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
			Bitmap bitmapResult = overlayBitmap;
			int overlayWidth = bitmapResult.getWidth();
			int overlayHeight = bitmapResult.getHeight();

			Rect overlayRect;
			if (overlayWidth == bitmapWidth && overlayHeight == bitmapHeight) {
				overlayRect = drawRect;
			} else {
				// The main rect is refitted (zoom back to 1) and the overlay gets its own fit by
				// the same ratio rules, so it shows no pinch zoom.
				updateDrawRect();
				overlayRect = new Rect();
				float zoom = 1;
				float videoRatio = (float) overlayWidth / viewWidth;
				float viewRatio = (float) overlayHeight / viewHeight;
				if (videoRatio > 1 || viewRatio > 1) {
					if (videoRatio > 1 && viewRatio > 1) {
						zoom = (videoRatio > viewRatio ? videoRatio : viewRatio);
					} else {
						if (videoRatio > 1) {
							zoom = videoRatio;
						} else if (viewRatio > 1) {
							zoom = viewRatio;
						}
					}
				} else if (videoRatio < 1 && viewRatio < 1) {
					zoom = (videoRatio > viewRatio ? videoRatio : viewRatio);
				}

				int rectWidth = (int) (overlayWidth / zoom);
				int rectHeight = (int) (overlayHeight / zoom);
				int left = (viewWidth - rectWidth) / 2;
				int top = (viewHeight - rectHeight) / 2;
				overlayRect.left = left;
				overlayRect.top = top;
				overlayRect.right = viewWidth - left;
				overlayRect.bottom = viewHeight - top;
			}

			// A null source rect draws the whole bitmap stretched into the destination.
			canvas.drawBitmap(bitmapResult, null, overlayRect, null);
		} else if (bitmap != null && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, null, drawRect, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int width = getWidth();

		if (width > 0) {
			viewWidth = getWidth();
			viewHeight = getHeight();

			// The view size is stored first because updateDrawRect does nothing while it is zero.
			updateDrawRect();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				invalidate();
				mode = 0;// NONE
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// 处理多点触屏
				mode = 2;// ZOOM
				// These starting points feed the same-direction test in ACTION_MOVE.
				saveTouchPoints(event);
				// 设置充当两个手指之间中点的一个点
				midPoint.set(
						(event.getX(0) + event.getX(1)) / 2,
						(event.getY(0) + event.getY(1)) / 2);
				// 计算两个手指间的距离
				lastDistance = spacing(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// ACTION_POINTER_UP is not handled, so mode can stay 2 with one finger left; the
				// count check keeps index 1 from being read then.
				if (mode == 2 && event.getPointerCount() > 1) {
					float newDistance = spacing(event);
					// The step ratio multiplies zoom, and the result is clamped to 1..5.
					// lastDistance updates at the end so ratios chain, e.g. 100, 120, 150 px gives
					// 1.2 then 1.25, 1.5 in total.
					zoom *= (newDistance / lastDistance);
					if (zoom < 1) {
						zoom = 1;
					}
					if (zoom > 5) {
						zoom = 5f;
					}
					float width = bitmapWidth * zoom / baseScale;
					float height = bitmapHeight * zoom / baseScale;
					// offsetX and offsetY are the midpoint's fractions across the current rect,
					// and the new rect places the same fraction under the midpoint, e.g. 25% of
					// the width stays left of it.
					float offsetX = (midPoint.x - drawRect.left)
							/ drawRect.width();
					float offsetY = (midPoint.y - drawRect.top)
							/ drawRect.height();

					int left = (int) (midPoint.x - width * offsetX);
					int top = (int) (midPoint.y - height * offsetY);
					int right = (int) (width - width * offsetX + midPoint.x);
					int bottom = (int) (height - height * offsetY + midPoint.y);

					PointF firstPointNow = new PointF(event.getX(0),
							event.getY(0));
					PointF secondPointNow = new PointF(event.getX(1),
							event.getY(1));
					// 处理镜像缩放，避免跳变
					int firstMoveX = (int) (firstPointNow.x - firstPoint.x);
					int secondMoveX = (int) (secondPointNow.x - secondPoint.x);
					// Pan uses only the first finger's motion, and only when both fingers move the
					// same way on that axis; opposite motion is pinching, e.g. first +5 px and
					// second -7 px gives 0.
					if (firstMoveX * secondMoveX < 0) {
						firstMoveX = 0;
					}
					int firstMoveY = (int) (firstPointNow.y - firstPoint.y);
					int secondMoveY = (int) (secondPointNow.y - secondPoint.y);
					if (firstMoveY * secondMoveY < 0) {
						firstMoveY = 0;
					}

					// Points are refreshed every move, so the move values are deltas per event.
					saveTouchPoints(event);
					int drawLeft;
					int drawTop;
					int drawRight;
					int drawBottom;
					// Wider than the view: panned, then clamped so no gap shows at either edge,
					// e.g. left 30 shifts the rect back to 0; otherwise centered.
					if (right - left > viewWidth) {
						drawLeft = left + firstMoveX;
						drawRight = right + firstMoveX;
						if (drawLeft > 0) {
							drawRight = drawRight - drawLeft;
							drawLeft = 0;
						}
						if (drawRight < viewWidth) {
							drawLeft = drawLeft + viewWidth - drawRight;
							drawRight = viewWidth;
						}
					} else {
						drawLeft = (viewWidth - right + left) / 2;
						drawRight = viewWidth - drawLeft;
					}
					// Same rule vertically: taller than the view it pans and is clamped, shorter
					// it is centered.
					if (bottom - top > viewHeight) {
						drawTop = top + firstMoveY;
						drawBottom = bottom + firstMoveY;
						if (drawTop > 0) {
							drawBottom = drawBottom - drawTop;
							drawTop = 0;
						}
						if (drawBottom < viewHeight) {
							drawTop = drawTop + viewHeight - drawBottom;
							drawBottom = viewHeight;
						}
					} else {
						drawTop = (viewHeight - bottom + top) / 2;
						drawBottom = viewHeight - drawTop;
					}

					drawRect.left = drawLeft;
					drawRect.top = drawTop;
					drawRect.right = drawRight;
					drawRect.bottom = drawBottom;

					lastDistance = newDistance;
				}

				invalidate();
				break;
		}

		// Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
		// coming to this view.
		return true;
	}
}
