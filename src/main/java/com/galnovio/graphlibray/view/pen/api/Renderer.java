/*
 * Contract for painting a stroke onto a canvas with a supplied paint.
 */
package com.galnovio.graphlibray.view.pen.api;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 渲染相关定义
 */
public interface Renderer {
    void draw(Canvas canvas, Paint paint);

}
