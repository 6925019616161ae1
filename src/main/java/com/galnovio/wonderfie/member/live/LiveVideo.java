/*
 * Plain data holder for one live recording: id, timestamp, title, thumbnail, video and page URLs,
 * and a status code. The list screens read and write the fields directly within the package, and
 * the getters and setters serve other code. Two instances count as equal whenever their liveId
 * matches, whatever the other fields hold.
 */
package com.galnovio.wonderfie.member.live;

public class LiveVideo {
    int liveId;
    long timestamp;
    String title;
    String thumbnailUrl;
    String videoUrl;
    String pageUrl;
    int status;

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getLiveId() {
        return liveId;
    }

    @Override
    public boolean equals(Object o) {
        // Returns false for null or a non-LiveVideo. Otherwise only liveId is compared, so a video
        // with id 7 equals any other video with id 7.
        return !(o == null || !(o instanceof LiveVideo)) && this.liveId == ((LiveVideo) o).liveId;
    }

    public String getTitle() {
        return title;
    }

    public int getStatus() {
        return status;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setLiveId(int liveId) {
        this.liveId = liveId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
