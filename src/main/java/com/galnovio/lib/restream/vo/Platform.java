package com.galnovio.lib.restream.vo;

import org.json.JSONObject;

/**
 * A streaming platform Restream can relay to (YouTube, Twitch, ...), as the platform list gives it.
 */
public class Platform {
    private final int id;
    private final String name;

    public Platform(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
