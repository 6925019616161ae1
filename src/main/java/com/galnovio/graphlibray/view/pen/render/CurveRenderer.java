/*
 * Renders a stroke by painting its whole current path with the pen's paint.
 */
package com.galnovio.graphlibray.view.pen.render;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.galnovio.graphlibray.view.pen.api.Stroke;

/**
 * 曲线渲染器
 */
public class CurveRenderer extends BaseRenderer {

    public CurveRenderer(Stroke stroke) {
        super(stroke);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Must run first, because it loads the path field from the stroke; otherwise path is stale
        // or null.
        super.draw(canvas, paint);
        canvas.drawPath(path, paint);
    }

    @Override
    public String toString() {
        return "curv";
    }
}
