/*
 * Draws an ImageView clipped to a rounded rectangle once corner radii are set, and draws it
 * unclipped before that. Each size change is passed to an optional SizeListener.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with rounded corners (setCornerRadii: top-left, top-right, bottom-right, bottom-left, in
 * pixels) that tells a SizeListener its size whenever that changes.
 */
public class MyImageView extends ImageView {

	/** Told the view's new width and height. */
	public interface SizeListener {
		void onSize(int width, int height);
	}

	private SizeListener sizeListener;
	private float[] radii;
	private final Path clip = new Path();
	private final RectF bounds = new RectF();

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setSizeListener(SizeListener listener) {
		this.sizeListener = listener;
	}

	public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
		// addRoundRect takes an x and a y radius per corner in this corner order, and each corner
		// gets the same value on both axes, so the corners are circular.
		radii = new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
		// Redraws so the new corners show at once.
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeListener != null) {
			// Called after the view's own handling on every size change, including the first
			// layout from 0 by 0.
			sizeListener.onSize(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Without radii no clip is applied.
		if (radii == null) {
			super.onDraw(canvas);
			return;
		}
		// The path and rectangle are reused on each draw and rebuilt from the current size, so a
		// resize needs no extra step.
		clip.reset();
		bounds.set(0, 0, getWidth(), getHeight());
		clip.addRoundRect(bounds, radii, Path.Direction.CW);
		// Saving and restoring to the saved count keeps the clip from reaching whatever is drawn
		// after this view.
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
