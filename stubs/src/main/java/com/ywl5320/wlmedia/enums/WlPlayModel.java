package com.ywl5320.wlmedia.enums;

/** Stand-in for the WlMedia player's setting of what the player plays; the stand-in player plays video frames only. */
public enum WlPlayModel {
    PLAYMODEL_AUDIO_VIDEO
}
