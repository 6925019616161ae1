package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose corners are clipped round, each with its own radius (avatars, round buttons).
 */
public class MyImageView extends ImageView {
	private final Path clipPath = new Path();
	private float[] radii;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Radii of the top-left, top-right, bottom-right and bottom-left corners, in pixels. */
	public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
		radii = new float[] {topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (radii != null) {
			clipPath.reset();
			clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radii, Path.Direction.CW);
			canvas.clipPath(clipPath);
		}
		super.onDraw(canvas);
	}
}
