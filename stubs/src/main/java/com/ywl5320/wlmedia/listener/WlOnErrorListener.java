package com.ywl5320.wlmedia.listener;

/** Stand-in: told on the main thread when the source can't be opened or read. */
public interface WlOnErrorListener {
    default void onError(int code, String msg) {
    }
}
