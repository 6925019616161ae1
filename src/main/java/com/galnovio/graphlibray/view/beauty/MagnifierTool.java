/*
 * While a finger is down, outlines a circle at the touch point and shows a strip along the top
 * edge where the backup bitmap is drawn shifted so the touched spot sits at the strip's center,
 * marked by the same circle. On lift the center and radius go to the listener and the tool goes
 * idle; while paused only a circle at the view's center is drawn.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class MagnifierTool extends BeautyTool {
    private int stripWidth;
    private int stripHeight;
    /**
     * Left edge of the strip, either 0 or width - stripWidth.
     */
    private int offsetX = 0;
    private int shadeColor = Color.BLACK;

    private Paint strokePaint;
    private Paint maskPaint;

    public MagnifierTool(int width, int height, int radius, Rect bounds) {
        super(width, height, radius, bounds);
        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#ff2d9d"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(JsonUtils.dpToPx(WFApp.getInstance(), 2.0F));
        strokePaint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setColor(Color.WHITE);

        // Width 1080 gives a strip 360 wide and 378 tall.
        stripWidth = width / 3;
        stripHeight = (int) ((width / 2) * 0.7);
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (!idle) {
            canvas.drawCircle(touchPoint.x, touchPoint.y, radius, strokePaint);
        }
    }

    @Override
    public void drawPaused(Canvas canvas) {
        canvas.drawCircle(width / 2, height / 2, radius, strokePaint);
    }

    @Override
    public void drawOverlay(Canvas canvas, Bitmap backup) {
        if (!idle) {
            // move the preview strip away when the finger reaches it
            if (touchPoint.y < stripHeight) {
                // A finger entering the top band near one side sends the strip to the other side:
                // width 1080 and a touch at (100, 50) set offsetX to 720, while the middle third
                // leaves it in place.
                if (touchPoint.x < stripWidth) {
                    offsetX = width - stripWidth;
                } else if (touchPoint.x > width - stripWidth) {
                    offsetX = 0;
                }
            }
            canvas.drawRect(offsetX, 0, offsetX + stripWidth, stripHeight,
                    maskPaint);

            // The white rect remains as a 10-pixel frame around the clipped area, which is first
            // filled with shadeColor wherever the bitmap doesn't reach.
            canvas.clipRect(offsetX + 10, 10, offsetX + stripWidth - 10,
                    stripHeight - 10);
            canvas.drawColor(shadeColor);

            // Shifting the bitmap's bounds by dx, dy moves the touched point onto the strip's
            // center, offsetX + stripWidth/2 across and stripHeight/2 down.
            int dx = (int) (stripWidth / 2 - touchPoint.x + offsetX);
            int dy = (int) (stripHeight / 2 - touchPoint.y);
            canvas.drawBitmap(backup, null, new Rect(
                    bounds.left + dx, bounds.top + dy,
                    bounds.right + dx, bounds.bottom + dy), null);

            canvas.drawCircle(offsetX + stripWidth / 2, stripHeight / 2, radius, strokePaint);
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        touchPoint.x = event.getX();
        touchPoint.y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("cx", touchPoint.x);
                    params.put("cy", touchPoint.y);
                    params.put("radius", radius);
                    listener.onRequest(params);
                }
                idle = true;
                break;

            case MotionEvent.ACTION_DOWN:
                idle = false;
                break;
        }
    }

    @Override
    public void setColor(int color) {
        strokePaint.setColor(color);
    }


    public void setShadeColor(int color) {
        shadeColor = color;
    }

    public void setMaskColor(int color) {
        maskPaint.setColor(color);
    }
}
