package com.ywl5320.wlmedia.listener;

/** Stand-in: the real player tells when it waits for data; the stand-in does not buffer, so it is never told. */
public interface WlOnLoadListener {
    default void onLoad(boolean loading) {
    }
}
