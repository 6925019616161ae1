/*
 * Shared base for renderers. On each draw it loads the stroke's current state and path into
 * fields, so a subclass calls super.draw first and then paints with the path. It paints nothing
 * itself.
 */
package com.galnovio.graphlibray.view.pen.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.galnovio.graphlibray.view.pen.api.Renderer;
import com.galnovio.graphlibray.view.pen.api.Stroke;
import com.galnovio.graphlibray.view.pen.impl.StrokeState;

public class BaseRenderer implements Renderer {

    protected Stroke stroke = null;

    protected StrokeState state;

    Path path;

    /**
     * Package-private, so renderers are created from this package, such as CurveRenderer.
     */
    BaseRenderer(Stroke stroke) {
        this.stroke = stroke;
    }


    @Override
    public void draw(Canvas canvas, Paint paint) {
        state = this.stroke.getState();
        path = this.stroke.getPath();
        float startX = state.startX;
        float startY = state.startY;
        float endX = state.endX;
        float endY = state.endY;
    }


}
