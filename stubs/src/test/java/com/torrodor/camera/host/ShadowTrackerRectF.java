package com.torrodor.camera.host;

import com.galnovio.tracker.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native rectangle behind com.galnovio.tracker.RectF: the four values kept in
 * Java.
 */
@Implements(RectF.class)
public class ShadowTrackerRectF {
    float x;
    float y;
    float width;
    float height;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected float getX() {
        return x;
    }

    @Implementation
    protected float getY() {
        return y;
    }

    @Implementation
    protected float getWidth() {
        return width;
    }

    @Implementation
    protected float getHeight() {
        return height;
    }

    @Implementation
    protected void setX(float x) {
        this.x = x;
    }

    @Implementation
    protected void setY(float y) {
        this.y = y;
    }

    @Implementation
    protected void setWidth(float w) {
        this.width = w;
    }

    @Implementation
    protected void setHeight(float h) {
        this.height = h;
    }
}
