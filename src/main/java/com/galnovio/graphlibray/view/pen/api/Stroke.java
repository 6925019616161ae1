/*
 * Gives renderers a stroke's start and end state and its path, and lets the renderer be replaced.
 */
package com.galnovio.graphlibray.view.pen.api;

import android.graphics.Path;

import com.galnovio.graphlibray.view.pen.impl.StrokeState;

/**
 * 绘制相关定义
 */
public interface Stroke {
    StrokeState getState();

    void setRenderer(Renderer renderer);

    Path getPath();


}
