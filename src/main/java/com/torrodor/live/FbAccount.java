package com.torrodor.live;

/**
 * A Facebook page the user manages, as the Graph accounts list gives it: the page id, the page's
 * own access token (live videos on the page are created with it), its name and picture.
 */
public class FbAccount {
    private final String id, accessToken, name, pictureUrl;

    public FbAccount(String id, String accessToken, String name, String pictureUrl) {
        this.id = id;
        this.accessToken = accessToken;
        this.name = name;
        this.pictureUrl = pictureUrl;
    }

    public String getId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    /** The node the live video is posted to: the page itself. */
    public String getTargetId() {
        return id;
    }
}
