/*
 * Shows a bitmap that one finger drags and two fingers scale and rotate, all held in matrix. The
 * first onDraw fits the bitmap into the middle two thirds of the view. Each gesture start copies
 * matrix into savedMatrix, and every move rebuilds matrix from that snapshot plus the total change
 * since the start, so steps do not compound. touchMode 0, 1 and 2 stand for no gesture, drag and
 * zoom.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.wonderfie.image.ImageLoader;

/**
 * 手势拖动缩放和旋转功能（缩略图）
 */
public class TouchImageView extends View {
	Bitmap bitmap;
	Matrix matrix;
	private Paint paint;
	private ImageLoader bitmapLoader;
	private int viewWidth;
	private int viewHeight;
	float downX = 0;
	float downY = 0;
	private float fitScale;

	PointF middlePoint = new PointF();
	float oldDistance = 1.0F;
	float oldAngle = 0;
	Matrix workMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	/** NONE:无、DRAG:拖拽、ZOOM:缩放 */
	int touchMode = 0;// NONE
	/** 缩放旋转 **/
	private float angleBetween(MotionEvent event) {
		// Angle in degrees of the line from the second pointer to the first, within -180..180; the
		// event needs at least two pointers.
		double deltaX = (event.getX(0) - event.getX(1));
		double deltaY = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(deltaY, deltaX);
		return (float) Math.toDegrees(radians);
	}

	private float distanceBetween(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public TouchImageView(Context context, AttributeSet attrs,
						  int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			canvas.save();
			// matrix stays null until the first draw with a bitmap. Example: view 900x1200 gives
			// rect 600x800, and image 300x200 gets scale min(2, 4) = 2, so 600x400 is drawn at
			// (150, 400), centered.
			if (matrix == null) {// 为了保证占到视图的2/3
				matrix = new Matrix();

				int rectWidth = viewWidth * 2 / 3;
				int rectHeight = viewHeight * 2 / 3;
				float imgWidth = bitmap.getWidth();
				float imgHeight = bitmap.getHeight();
				fitScale = Math.min(rectWidth / imgWidth, rectHeight / imgHeight);
				matrix.setScale(fitScale, fitScale);

				matrix.postTranslate((viewWidth - rectWidth) / 2 + (rectWidth
						- imgWidth * fitScale) / 2,( viewHeight - rectHeight) / 2
						+ (rectHeight - imgHeight * fitScale) / 2);
			}
			canvas.drawBitmap(bitmap,matrix, paint);

			canvas.restore();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int width = getWidth();
		if (width > 0) {
			viewWidth = getWidth();
			viewHeight = getHeight();
			if (bitmap == null && viewWidth > 0 && !TextUtils.isEmpty(null)) {
				if (bitmapLoader == null) {
					bitmapLoader = new ImageLoader(Bitmap.Config.ARGB_8888);
				}
				bitmap = bitmapLoader.loadBitmapFromSource(null,
						new com.nostra13.universalimageloader.core.assist.ImageSize(viewWidth, viewHeight));
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a bitmap touches are not consumed, and matrix can still be null.
		if (bitmap == null) {
			return false;
		}
		try {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// 处理拖拽事件
					touchMode = 1;// DRAG
					// 记录开始坐标
					downX = event.getX();
					downY = event.getY();
					// This snapshot is the base that each drag move translates.
					savedMatrix.set(matrix);
					break;
				// Lifting any finger ends the gesture, and the remaining finger does not drag
				// until a new ACTION_DOWN.
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					touchMode = 0;// NONE
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// 处理多点触屏
					touchMode = 2;// ZOOM
					// These are the baselines for the pinch: moves scale by the new distance over
					// oldDistance and rotate by the angle change, both about the midpoint fixed
					// here.
					oldDistance = distanceBetween(event);
					oldAngle = angleBetween(event);
					savedMatrix.set(matrix);
					// 设置充当两个手指之间中点的一个点
					middlePoint.set(
							(event.getX(0) + event.getX(1)) / 2,
							(event.getY(0) + event.getY(1)) / 2);
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchMode == 2) {
						// E.g. fingers 100 px apart at the start and 150 px now scale the snapshot
						// by 1.5 about middlePoint.
						workMatrix.set(savedMatrix);
						float newAngle = angleBetween(event) - oldAngle;
						float newDelta = distanceBetween(event);
						float scale = newDelta / oldDistance;
						workMatrix.postScale(scale, scale,
								middlePoint.x, middlePoint.y);
						workMatrix.postRotate(newAngle, middlePoint.x,
								middlePoint.y);
						matrix.set(workMatrix);
						invalidate();
					} else if (touchMode == 1) {
						workMatrix.set(savedMatrix);
						// The offset is measured from the down point and applied to the snapshot,
						// so it is the whole drag, not the last step.
						workMatrix.postTranslate(event.getX() - downX, event.getY() - downY);
						matrix.set(workMatrix);
						invalidate();
					}
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}
}
