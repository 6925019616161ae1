package com.galnovio.lib.restream;

import com.galnovio.lib.restream.vo.Platform;

import java.util.List;

/**
 * The outcome of one Restream API call: code 10000 is success, else the HTTP status, or -1 when the
 * server could not be reached. The platform list call also carries the platforms.
 */
public class RestreamResponse {
    public static final int OK = 10000;

    private final int code;
    private final String body;
    private List<Platform> platforms;

    RestreamResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    String getBody() {
        return body;
    }

    public List<Platform> getPlatforms() {
        return platforms;
    }

    void setPlatforms(List<Platform> platforms) {
        this.platforms = platforms;
    }
}
