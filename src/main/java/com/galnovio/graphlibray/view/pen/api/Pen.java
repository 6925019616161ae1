package com.galnovio.graphlibray.view.pen.api;

import android.graphics.Canvas;

/**
 * 画笔相关定义
 */
public interface Pen {
    /**
     * Draw to canvas
     */
    public void draw(Canvas canvas);

    /**
     * run when move acting.
     */
    public void touchMove(float x, float y);
    /**
     * Adds a straight segment to (x, y). Some pens reset the path first and others keep it.
     */
    public void lineTo(float x, float y);

    /**
     * Whether there is something need drawing
     */
    public boolean hasDraw();

    /**
     * start point
     */
    public void touchDown(float x, float y);



}
