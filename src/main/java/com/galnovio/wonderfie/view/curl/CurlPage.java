package com.galnovio.wonderfie.view.curl;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One page of the page curl view: a texture and a tint colour for its front and back sides. The side
 * arguments are the bit flags 1 front, 2 back, 3 both.
 */
public class CurlPage {
	static final int SIDE_FRONT = 1;
	static final int SIDE_BACK = 2;

	private Bitmap frontTexture;
	private Bitmap backTexture;
	private int frontColor = Color.WHITE;
	private int backColor = Color.WHITE;

	public void setTexture(Bitmap texture, int side) {
		if ((side & SIDE_FRONT) != 0) {
			frontTexture = texture;
		}
		if ((side & SIDE_BACK) != 0) {
			backTexture = texture;
		}
	}

	public void setColor(int color, int side) {
		if ((side & SIDE_FRONT) != 0) {
			frontColor = color;
		}
		if ((side & SIDE_BACK) != 0) {
			backColor = color;
		}
	}

	Bitmap getTexture(int side) {
		return side == SIDE_BACK ? backTexture : frontTexture;
	}

	int getColor(int side) {
		return side == SIDE_BACK ? backColor : frontColor;
	}
}
