/*
 * An ImageView that, from either constructor, installs a MyImageViewTouchListener built around
 * itself, and declares a press-and-release callback interface.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {
	ImageTouchListener touchListener;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(new MyImageViewTouchListener(this));
	}

	public MyImageView(Context context) {
		super(context);
		setOnTouchListener(new MyImageViewTouchListener(this));
	}

	public interface ImageTouchListener {
		public void onPress();

		public void onRelease();
	}

}
