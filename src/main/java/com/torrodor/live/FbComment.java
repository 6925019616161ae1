package com.torrodor.live;

/**
 * One chat message of a live broadcast, with its author: what the live sessions fetch and the
 * comment list shows.
 */
public class FbComment {
    private final String message;
    private final String userName;
    private final String avatarUrl;

    public FbComment(String id, String message, String userId, String userName, String avatarUrl) {
        this.message = message;
        this.userName = userName;
        this.avatarUrl = avatarUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getUserName() {
        return userName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
