/*
 * Lists three orientation modes, landscape, portrait and sensor, as constants without fields or
 * behavior.
 */
package com.torrodor.camera.face;

public enum OrientationMode {
    ORIENTATION_LANDSCAPE,
    ORIENTATION_PORTRAIT,
    ORIENTATION_SENSOR
}
