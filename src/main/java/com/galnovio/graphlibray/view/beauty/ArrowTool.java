/*
 * Draws an arrow from the spot where a finger went down to where it is now, with a round handle at
 * each end, and gives both endpoints to the listener when the finger lifts. onTouch fills
 * startPoint and the inherited touchPoint and flips idle, and drawContent reads them on the next
 * draw, so nothing is painted between gestures. While paused, the base draw shows a single handle
 * at the view's center instead.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class ArrowTool extends BeautyTool {
    private PointF startPoint = new PointF();
    private Paint fillPaint;
    private Paint linePaint;
    private Paint arrowPaint;
    private Bitmap icon;
    private PointF centerPoint;
    /**
     * Arrowhead size: arrowLength runs from the tip back to the head's base and arrowHalfWidth is
     * half the base width; drawContent derives the head's corners from both.
     */
    private float arrowLength;
    private float arrowHalfWidth;

    public ArrowTool(int width, int height, int radius, Rect bounds) {
        super(width, height, radius, bounds);
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#72000000"));
        fillPaint.setAntiAlias(true);

        arrowPaint = new Paint();
        arrowPaint.setColor(Color.WHITE);
        float strokeWidth = JsonUtils.dpToPx(WFApp.getInstance(), 2.0F);
        arrowPaint.setStrokeWidth(strokeWidth);
        arrowPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        this.centerPoint = new PointF(width / 2f, height / 2f);
        this.arrowLength = JsonUtils.dpToPx(WFApp.getInstance(), 8.0F);
        this.arrowHalfWidth = JsonUtils.dpToPx(WFApp.getInstance(), 7.0F) / 2f;
    }

    /**
     * Fits the icon into a 2*radius square centered on the point; without an icon it fills a
     * translucent circle and draws four arms of a cross, each kept radius*0.2 from both rim and
     * center, so radius 20 gives arms from 16 to 4 pixels out.
     */
    private void drawHandle(Canvas canvas, PointF point) {
        if (icon != null) {
            RectF rect = new RectF(point.x - radius, point.y - radius,
                    point.x + radius, point.y + radius);
            canvas.drawBitmap(icon, null, rect, null);
        } else {
            canvas.drawCircle(point.x, point.y, radius, fillPaint);
            float off = radius * 0.2f;
            canvas.drawLine(point.x - radius + off, point.y, point.x - off,
                    point.y, arrowPaint);
            canvas.drawLine(point.x + off, point.y, point.x + radius - off,
                    point.y, arrowPaint);
            canvas.drawLine(point.x, point.y - radius + off, point.x, point.y
                    - off, arrowPaint);
            canvas.drawLine(point.x, point.y + off, point.x, point.y + radius
                    - off, arrowPaint);
        }
    }

    /**
     * Rotates (cx, cy) by degree radians with the standard rotation matrix and, when toUnitVector
     * is true, rescales it to the given length; both callers pass true.
     */
    private double[] rotatedVector(
            int cx,
            int cy,
            double degree,
            boolean toUnitVector,
            double length) {
        double[] ret = new double[2];
        double x = cx * Math.cos(degree) - cy * Math.sin(degree);
        double y = cx * Math.sin(degree) + cy * Math.cos(degree);
        if (toUnitVector) {
            double len = Math.sqrt(x * x + y * y);
            ret[0] = x / len * length;
            ret[1] = y / len * length;
        }
        return ret;
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (!idle) {
            drawHandle(canvas, startPoint);
            drawHandle(canvas, touchPoint);

            PointF start = startPoint;
            PointF end = touchPoint;

            // oblique is the angle between the shaft and each side of the head, and l is that
            // side's length: half width 3 and length 4 give atan(0.75) and 5.
            double oblique = Math.atan(arrowHalfWidth / arrowLength);
            double l = Math.sqrt(arrowHalfWidth * arrowHalfWidth + arrowLength
                    * arrowLength);
            double x1 = end.x;
            double y1 = end.y;
            // The shaft direction, truncated to int, is turned by plus and minus oblique and
            // scaled to l, and subtracting each from the tip gives a base corner; a shaft along +x
            // with the numbers above gives (4, 3) and (4, -3), so the corners sit 4 behind the tip
            // and 3 to either side.
            double[] ltVector = rotatedVector((int) (end.x - start.x),
                    (int) (end.y - start.y), oblique, true, l);
            double[] rtVector = rotatedVector((int) (end.x - start.x),
                    (int) (end.y - start.y), -oblique, true, l);
            double lx = x1 - ltVector[0];
            double ly = y1 - ltVector[1];
            double rx = x1 - rtVector[0];
            double ry = y1 - rtVector[1];

            int lxi = new Double(lx).intValue();
            int lyi = new Double(ly).intValue();
            int rxi = new Double(rx).intValue();
            int ryi = new Double(ry).intValue();
            // The shaft is stroked first so the head, filled with arrowPaint's default fill style,
            // covers its end.
            canvas.drawLine(start.x, start.y, end.x, end.y, linePaint);
            // filled arrow head at the end point
            Path path = new Path();
            path.moveTo(end.x, end.y);
            path.lineTo(lxi, lyi);
            path.lineTo(rxi, ryi);
            path.close();
            canvas.drawPath(path, arrowPaint);
        }

    }

    @Override
    public void drawOverlay(Canvas canvas, Bitmap backup) {

    }

    @Override
    public void drawPaused(Canvas canvas) {
        drawHandle(canvas, centerPoint);
    }

    @Override
    public void onTouch(MotionEvent event) {
        // touchPoint is set before the switch so the lift event reports where the finger left the
        // screen.
        touchPoint.x = event.getX();
        touchPoint.y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                idle = false;
                startPoint.x = event.getX();
                startPoint.y = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    // Start and end are boxed as Float and radius as Integer, so later touches
                    // don't change what the listener received.
                    Map<String, Object> params = new HashMap<>();
                    params.put("sx", startPoint.x);
                    params.put("sy", startPoint.y);
                    params.put("ex", touchPoint.x);
                    params.put("ey", touchPoint.y);
                    params.put("radius", radius);
                    listener.onRequest(params);
                }
                // Back to idle, so drawContent paints nothing until the next press.
                idle = true;
                break;

            default:
                break;
        }
    }

    public void setIcon(Bitmap icon) {
        // A recycled bitmap can't be drawn, so it is treated like null and drawHandle falls back
        // to the painted handle.
        if (icon != null && !icon.isRecycled()) {
            this.icon = icon;
        } else {
            this.icon = null;
        }
    }

    @Override
    public void setColor(int color) {
        // do nothing
    }

    public void setStrokeColor(int color) {
        linePaint.setColor(color);
        arrowPaint.setColor(color);
    }

    public void setDashed(int dashed) {
        // Only this exact value turns on a 10-on, 10-off dash for the shaft; any other value
        // removes the effect, and the head stays solid.
        if (dashed == 2017081601) {
            linePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        } else {
            linePaint.setPathEffect(null);
        }
    }
}
