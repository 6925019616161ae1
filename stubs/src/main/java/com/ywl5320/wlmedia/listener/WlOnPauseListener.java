package com.ywl5320.wlmedia.listener;

/** Stand-in: told when playback pauses (true) or resumes (false). */
public interface WlOnPauseListener {
    default void onPause(boolean pause) {
    }
}
