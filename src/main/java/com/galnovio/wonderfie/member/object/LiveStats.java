/*
 * Holds one live broadcast's view, like, comment and share counts plus its duration in seconds,
 * each with a plain getter and setter. Every field starts at zero, and no setter checks its value,
 * so negative or stale numbers pass through unchanged.
 */
package com.galnovio.wonderfie.member.object;

public class LiveStats {
    private int viewCount;
    private int likeCount;
    private int commentCount;
    private int shareCount;
    private int durationSeconds;

    public int getShareCount() {
        return shareCount;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }
}
