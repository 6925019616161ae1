package com.ywl5320.wlmedia.listener;

/** Stand-in: told on the main thread once the source is open and its first frame decoded. */
public interface WlOnPreparedListener {
    default void onPrepared() {
    }
}
