/*
 * Base for touch-driven tools that share a size, a handle radius, image bounds, idle and paused
 * flags and the latest touch point. draw picks drawPaused while paused, otherwise drawContent
 * followed by drawOverlay so the overlay lands on top; getResult and reset default to null and
 * doing nothing.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.Map;

public abstract class BeautyTool {
    /**
     * Subclasses check this for null before reporting a finished gesture.
     */
    protected BeautyView.BeautyRequestListener listener;
    protected int width;
    protected int height;
    protected int radius;
    protected Rect bounds;
    protected boolean idle = true;
    protected boolean paused = false;
    protected PointF touchPoint = new PointF();

    public BeautyTool(int width, int height, int radius, Rect bounds) {
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.bounds = bounds;
    }

    public abstract void drawContent(Canvas canvas);

    public void draw(Canvas canvas, Bitmap backup) {
        if (paused) {
            drawPaused(canvas);
        } else {
            drawContent(canvas);
            drawOverlay(canvas, backup);
        }
    }

    public abstract void drawOverlay(Canvas canvas, Bitmap backup);

    public abstract void drawPaused(Canvas canvas);

    public Map<String, Object> getResult() {
        return null;
    }

    public abstract void onTouch(MotionEvent event);

    public void reset() {
        // do nothing
    }

    public abstract void setColor(int color);

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
