/*
 * Callback for a focus operation starting, completing or being cancelled.
 */
package com.torrodor.camera.face;

public interface FocusCallback {
    void onFocusCancel();

    void onFocusComplete();

    void onFocusStart();
}
