package com.ywl5320.wlmedia.enums;

/** Stand-in for the WlMedia player's setting of which audio channels play; the stand-in player plays video frames only. */
public enum WlMute {
    MUTE_CENTER
}
