package com.ywl5320.wlmedia.enums;

/** Stand-in for the WlMedia player's setting of the decoder the player uses; the stand-in player plays video frames only. */
public enum WlCodecType {
    CODEC_MEDIACODEC
}
