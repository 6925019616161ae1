package com.ywl5320.wlmedia.listener;

/** Stand-in: the decoded audio; the stand-in player decodes no audio, so it is never told. */
public interface WlOnPcmDataListener {
    default void onPcmData(int size, byte[] data) {
    }
}
