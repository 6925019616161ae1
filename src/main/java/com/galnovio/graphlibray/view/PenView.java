/*
 * Square preview of the matting pen. onMeasure sizes the view from the screen width, capped at
 * 40dp, and onDraw strokes a centered circle whose diameter is the pen width. setStrokeLevel maps
 * a level to that width and passes it to the listener, which must be a GrabCutActivity.
 */
package com.galnovio.graphlibray.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;

public class PenView extends View {
		private int size;
		private int width = -1;
		private Paint paint;
		private OnPenSizeChangeListener listener;

		public PenView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initPaint();
		}

		public PenView(Context context, AttributeSet attrs,
					   int defStyle) {
			super(context, attrs, defStyle);
			initPaint();
		}

		private void initPaint() {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
		}

		public void setListener(OnPenSizeChangeListener listener) {
			this.listener = listener;
		}

		public void setPenColor(int penColor) {
			if (paint != null) {
				paint.setColor(penColor);
			}
			invalidate();
		}

		public void setStrokeLevel(int level) {
			// Width grows linearly with level: with size 42, level 0 gives 8 and level 4 gives 40
			// (size - 2); integer division rounds down.
			width = ((level + 1) * (size - 2)) / 5;
			if (listener != null) {
				((com.galnovio.wonderfie.gui.GrabCutActivity) listener).setMattingPenSize(width);
			}
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Radius is half the pen width, and the STROKE style draws only the outline.
			canvas.drawCircle(size / 2, size / 2, width / 2, paint);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec,
								 int heightMeasureSpec) {
			int border = JsonUtils.dpToPx(getContext(), 40.0F);
			int width = ScreenUtils.getScreenWidth((Activity) getContext());

			if (width > 0 && border > 0) {
				// About 6% of the screen width minus 8 px, e.g. 1080 px gives 3240/50 - 8 = 56,
				// which the 40dp border then caps.
				size = (width * 3) / 50 - 8;
				if (border < size) {
					size = border;
				}
				// width starts at -1, so the level-2 default (size-2)*3/5 is set and reported only
				// on the first measure that finds both sizes.
				if (this.width < 0) {
					this.width = ((size - 2) * 3) / 5;
					if (listener != null) {
						((com.galnovio.wonderfie.gui.GrabCutActivity) listener).setMattingPenSize(this.width);
					}
				}
				setMeasuredDimension(size, size);
			}
		}

		public interface OnPenSizeChangeListener {
		}
	}
