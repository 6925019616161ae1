package com.galnovio.lib.restream.vo;

import org.json.JSONObject;

/**
 * One of the member's Restream channels: an account on a platform that the stream is relayed to
 * while the channel is enabled.
 */
public class Channel {
    private final int id;
    private final int streamingPlatformId;
    private final String displayName;
    private final boolean enabled;

    public Channel(JSONObject json) {
        id = json.optInt("id");
        streamingPlatformId = json.optInt("streamingPlatformId");
        displayName = json.optString("displayName");
        enabled = json.optBoolean("enabled");
    }

    public int getId() {
        return id;
    }

    public int getStreamingPlatformId() {
        return streamingPlatformId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
