package com.android.camera.panorama;

/**
 * Stand-in for the legacy camera library's "camera disabled by device policy" exception, which the
 * panorama screen throws and catches; no member beyond the type is called.
 */
public class CameraDisabledException extends Exception {
}
