/*
 * Erases pixels along the finger's track. The DST_OUT transfer mode keeps the destination scaled
 * by one minus the source alpha, so the opaque black paint clears what it covers whatever its
 * colour. Each accepted move resets the path to hold just the newest curve piece, so draw should
 * run after every move to erase along the whole track.
 */
package com.galnovio.graphlibray.view.pen.impl;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.galnovio.graphlibray.view.pen.api.Pen;

/**
 * An eraser pen
 */
public class EraserPen implements Pen {

    private float lastX = 0;

    private float lastY = 0;

    private Path path = new Path();

    private Paint paint = new Paint();

    private boolean drawn = false;

    private int size = 0;

    /**
     * Size is used as given; unlike BasePen it is not raised to at least 1.
     */
    public EraserPen(int size) {
        super();
        paint.setStrokeWidth(size);
        this.size = size;
        paint.setColor(Color.BLACK);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);


        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }


    @Override
    public void draw(Canvas canvas) {
        if (canvas != null) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Midpoint where the last curve piece ended; the next piece and lineTo start from here.
     */
    private float midX = 0;
    private float midY = 0;

    @Override
    public void touchMove(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves under 4 pixels on both axes are ignored, so tiny jitters add no segment and leave
        // drawn unchanged.
        if (dx >= 4 || dy >= 4) {

            // Example: last (0,0), move to (10,0) draws from (0,0) bent toward (0,0) to (5,0); a
            // move to (20,0) then draws from (5,0) bent toward (10,0) to (15,0).
            path.reset();
            path.moveTo(midX, midY);
            midX = (x + lastX) / 2;
            midY = (y + lastY) / 2;
            path.quadTo(lastX, lastY, midX, midY);


            lastX = x;
            lastY = y;
            drawn = true;

        }
    }

    @Override
    public void lineTo(float x, float y) {
        // Replaces the path with a straight piece from the last midpoint, usually to close the gap
        // up to the finger's final point.
        path.reset();
        path.moveTo(midX, midY);
        path.lineTo(x, y);

    }

    @Override
    public boolean hasDraw() {
        return drawn;
    }

    @Override
    public void touchDown(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        // Setting the midpoint to the down point makes the first curve piece start exactly where
        // the touch began.
        midX = x;
        midY = y;
    }


    @Override
    public String toString() {
        return "eraser\u951b\ufffd size is" + this.size;
    }
}
