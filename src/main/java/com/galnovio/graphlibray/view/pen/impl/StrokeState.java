package com.galnovio.graphlibray.view.pen.impl;

/**
 * A stroke's first and latest points, which the pens set and the renderers read.
 */
public class StrokeState {
    public float startX;
    public float startY;
    public float endX;
    public float endY;
}
