package com.torrodor.live;

/**
 * A Facebook group the user belongs to, as the Graph groups list gives it: its id, name and
 * picture.
 */
public class FbGroup {
    private final String id, name, pictureUrl;

    public FbGroup(String id, String name, String pictureUrl) {
        this.id = id;
        this.name = name;
        this.pictureUrl = pictureUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    /** The node the live video is posted to: the group itself. */
    public String getTargetId() {
        return id;
    }
}
