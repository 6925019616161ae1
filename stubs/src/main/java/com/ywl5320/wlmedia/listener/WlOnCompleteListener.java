package com.ywl5320.wlmedia.listener;

/** Stand-in: told on the main thread when the source ends. */
public interface WlOnCompleteListener {
    default void onComplete() {
    }
}
