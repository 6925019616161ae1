/*
 * Base for a live broadcast session: subclasses supply stream control, status, privacy and
 * listener wiring through the abstract methods and nested callback interfaces, while this class
 * keeps the shared metadata and publishes it. Callers set the title and cover, optionally the
 * watch URL (which moves the title into the room id) and the elapsed time. publish() then passes
 * these to LiveDb.addLive and, on success, reports to the caller and sends an analytics event
 * chosen by getSourceType(). Simple defaults for type, recording, preview, mute and status texts
 * can be overridden.
 */
package com.torrodor.live;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.torrodor.ui.R;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.member.cache.LiveDb;

import app.analytics.GaEvents;

import java.io.File;
import java.util.List;

public abstract class LiveSession{
    protected String title, coverPath, playUrl, roomId;
    protected Handler handler;
    protected long elapsedTime;

    public interface ConnectListener {
        void onConnected();

        void onConnectFailed(int code);
    }

    public interface StopListener {
        void onStopped();

        void onStopFailed(int code);
    }

    public interface StartListener {
        void onStarted();

        void onStartFailed(int code);
    }

    public interface UserListListener {
        void onUsersChanged(List<FbComment> users);

        void onCountChanged(int count);
    }

    public interface RecordListener {
        void onProgress(int msec);

        void onStateChanged(boolean ended);
    }

    public interface LiveCallback {
        void onSuccess();

        void onFailure(int errorCode);

        void onError(int Category, int extra1, String extra2);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setPlayUrl(String url) {
        playUrl = url;
    }

    /** The watch link is published as the live's link, and the title set before it as its name (the room id). */
    public void setWatchUrl(String url) {
        // Order matters: title is copied into roomId before it is overwritten with url, so
        // setTitle() must come first; a second call would move the first URL into roomId.
        roomId = title;
        title = url;
    }

    public void publish(final LiveDb.AddLiveCallback callback) {
        // A null or empty title fails at once without contacting LiveDb.
        if (!TextUtils.isEmpty(title)) {
            // Chosen by the subclass; only 0 and 1 lead to an analytics event on success, other
            // values publish silently.
            final int sourceType = getSourceType();
            // Fall back to the stored first frame when no usable cover file was set
            String coverImagePath = coverPath != null && new File(coverPath).isFile()
                    ? coverPath : FileStorage.rootPath() + "/firstFrame.jpeg";
            // roomId is still null here if neither setWatchUrl() nor setRoomId() ran, and
            // elapsedTime is whatever setElapsedTime() last stored, 0 by default.
            LiveDb.addLive(roomId, sourceType, elapsedTime, title, coverImagePath, new LiveDb.AddLiveCallback() {
                @Override
                public void onSuccess() {
                    // The caller is told before the analytics event is sent.
                    callback.onSuccess();
                    if (sourceType == 0) {
                        GaEvents.trackLiveFbPublish();
                    } else if (sourceType == 1) {
                        GaEvents.trackLiveYtPublish();
                    }
                }

                @Override
                public void onFailure() {
                    callback.onFailure();
                }
            });
        } else callback.onFailure();
    }

    /**
     * Subclasses may override these defaults: type 1, recording and preview on, not muted.
     */
    public int getDefaultType() {
        return 1;
    }

    public boolean isRecordingEnabled() {
        return true;
    }

    public boolean isPreviewEnabled() {
        return true;
    }

    public String getRoomId() {
        return roomId;
    }

    public abstract String getDeviceModel();

    public abstract String getStatusText();

    public abstract int getPrivacy();

    public abstract boolean isReady();

    public abstract boolean isRunning();

    public abstract boolean isLive();

    public abstract boolean isPaused();

    public boolean isMuted() {
        return false;
    }

    public abstract int getMode();

    public abstract int getSourceType();

    public abstract void setPrivacy(int code);

    public abstract void setViewers(List<LiveItem> viewers);

    public abstract void startStream(int type, StopListener stopListener);

    public abstract void setConnectListener(ConnectListener listener);

    public abstract void setLiveCallback(LiveCallback listener);

    public abstract void setUserListListener(UserListListener listener);

    public abstract void setStartListener(StartListener listener);

    public abstract void setRecordListener(RecordListener listener);

    public String getTitle() {
        return title;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    /**
     * The status texts come from string resources, so a Context is needed; subclasses can replace
     * them.
     */
    public String getConnectedText(Context context){
        return context.getString(R.string.gw_live_connected);
    }

    public String getNetworkAbnormalText(Context context){
        return context.getString(R.string.gw_live_networkAbnormal);
    }

    public String getNetworkUnavailableText(Context context){
        return context.getString(R.string.gw_live_netwrokUnavailable);
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
