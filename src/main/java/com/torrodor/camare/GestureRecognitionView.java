/*
 * Draws green outlines over this view for rectangles given in preview-frame pixels. setPreviewSize
 * records the frame's size, and showRects swaps in a new array and asks for a redraw, from any
 * thread. onDraw then scales each rectangle by the view-to-frame ratio on each axis.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.Rect;

/**
 * Overlay of GestureController: frames each hand the detector found, scaled from the preview frame
 * to the view.
 */
public class GestureRecognitionView extends View {
    private final Paint paint = new Paint();
    private Rect[] rects = new Rect[0];
    /**
     * Both sizes start at 1, so the divisions in onDraw have a non-zero divisor before
     * setPreviewSize is first called.
     */
    private int previewWidth = 1;
    private int previewHeight = 1;

    public GestureRecognitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void showRects(Rect[] rects) {
        this.rects = rects;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The x and y factors are separate. A 640x480 frame in a 1280x720 view gives sx 2 and sy
        // 1.5. A rect at (10,20) of size 30x40 then draws from (20,30) to (80,90).
        float sx = (float) getWidth() / previewWidth;
        float sy = (float) getHeight() / previewHeight;
        for (Rect r : rects) {
            canvas.drawRect(r.x * sx, r.y * sy, (r.x + r.width) * sx, (r.y + r.height) * sy, paint);
        }
    }
}
