package com.ywl5320.wlmedia.listener;

/** Stand-in: told on the main thread when the video view can show frames and when it goes. */
public interface WlOnVideoViewListener {
    default void onSurfaceCreated() {
    }

    default void onSurfaceDestroy() {
    }
}
