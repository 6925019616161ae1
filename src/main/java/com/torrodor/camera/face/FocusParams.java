/*
 * Holds the preview width, height, rotation and scale that CameraRects reads to size and place its
 * rectangles. One constructor takes the screen's longer side as width and scale 0; the other keeps
 * one screen side and derives the other from a ratio, with scale 0.15. Setters let callers change
 * any value afterward.
 */
package com.torrodor.camera.face;

import android.util.DisplayMetrics;

public class FocusParams {
    private int height;
    private int rotation = 0;
    private float scale = 0.0f;
    private int width;

    /**
     * Width ends as the larger display dimension and height as the smaller; with equal sides width
     * is widthPixels. Example: 1080x2340 gives width 2340, height 1080.
     */
    public FocusParams(DisplayMetrics displayMetrics, int orientation) {
        int screenWidth = displayMetrics.heightPixels;
        int screenHeight = displayMetrics.widthPixels;
        if (screenWidth <= screenHeight) {
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }
        this.width = screenWidth;
        this.height = screenHeight;
        int frameWidth = screenWidth / 9;
        int frameHeight = screenHeight / 5;
        this.rotation = orientation;
        this.scale = 0.0f;
    }

    /**
     * Keeps the shorter screen side and sets the other to dimNumer/dimDenom times it, truncated.
     * Example: portrait 1080x2340 with 4/3 gives width 1080, height 1440. The product is formed in
     * int before conversion to float.
     */
    public FocusParams(DisplayMetrics displayMetrics, int rotation, int dimNumer, int dimDenom) {
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        if (screenWidth > screenHeight) {
            float ratio = ((float) (dimNumer * screenHeight)) / ((float) dimDenom);
            this.width = (int) ratio;
            this.height = screenHeight;
        } else {
            float ratio = ((float) (dimNumer * screenWidth)) / ((float) dimDenom);
            this.height = (int) ratio;
            this.width = screenWidth;
        }
        int frameWidth = this.width / 9;
        int frameHeight = this.height / 5;
        this.rotation = rotation;
        this.scale = 0.15f;
    }

    public int getHeight() {
        return this.height;
    }

    public float getScale() {
        return this.scale;
    }

    public int getRotation() {
        return this.rotation;
    }

    public int getWidth() {
        return this.width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
