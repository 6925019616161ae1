package com.android.camera.panorama;

/**
 * Stand-in for the legacy camera library's "camera could not be opened" exception.
 */
public class CameraOpenException extends Exception {
    public CameraOpenException(Throwable cause) {
        super(cause);
    }
}
