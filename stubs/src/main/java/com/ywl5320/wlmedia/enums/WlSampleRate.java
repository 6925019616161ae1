package com.ywl5320.wlmedia.enums;

/** Stand-in for the WlMedia player's setting of the audio output rate; the stand-in player plays video frames only. */
public enum WlSampleRate {
    SAMPLE_RATE_44100
}
