package com.android.camera.panorama;

/**
 * Stand-in for the legacy camera library's "camera could not be opened" exception.
 */
public class b_2 extends Exception {
    public b_2(Throwable cause) {
        super(cause);
    }
}
