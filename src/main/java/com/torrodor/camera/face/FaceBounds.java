/*
 * Holds a bounding Rect and renders it through Rect.toString().
 */
package com.torrodor.camera.face;

import android.graphics.Rect;

public class FaceBounds {
    public Rect bounds = new Rect();

    public FaceBounds() {
        new Rect();
    }

    @Override
    public String toString() {
        return bounds.toString();
    }
}
