/*
 * Implements a live session that never streams: each listener setter calls its listener straight
 * away with a fixed outcome, and every status query returns a constant such as not live, not ready
 * and muted. Only the inherited title, room id, elapsed time, play URL and cover path travel
 * through a Parcel, written and read in the same order. The text getters return string resources
 * and need a Context.
 */
package com.torrodor.live;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrodor.ui.R;

import java.util.List;

public class LiveActionCustom extends LiveSession implements Parcelable {

    public LiveActionCustom() {
    }

    @Override
    public void setLiveCallback(LiveCallback callback) {
        // The callback runs synchronously before the setter returns and is not stored, so it must
        // be non-null and must tolerate running during registration.
        callback.onSuccess();
    }

    @Override
    public void setConnectListener(ConnectListener listener) {
        listener.onConnected();
    }

    @Override
    public void setRecordListener(RecordListener listener) {
        // Always reports recording as stopped (false) once, at registration time.
        listener.onStateChanged(false);
    }

    @Override
    public void setStartListener(StartListener listener) {
        listener.onStarted();
    }

    @Override
    public int getDefaultType() {
        // Both the default and source type are the constant 2, whatever the session state.
        return 2;
    }

    @Override
    public int getSourceType() {
        return 2;
    }

    @Override
    public void startStream(int maxViewers, final StopListener listener) {
    }

    @Override
    public int getPrivacy() {
        return 0;
    }

    @Override
    public String getStatusText() {
        // Returns null, as does getDeviceModel, so callers must handle a missing status.
        return null;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public String getDeviceModel() {
        return null;
    }

    @Override
    public String getConnectedText(Context context) {
        return context.getString(R.string.gw_live_custom_connected);
    }

    @Override
    public String getNetworkAbnormalText(Context context) {
        return context.getString(R.string.gw_live_custom_networkAbnormal);
    }

    @Override
    public String getNetworkUnavailableText(Context context) {
        return context.getString(R.string.gw_live_custom_netwrokUnavailable);
    }

    @Override
    public boolean isPreviewEnabled() {
        return false;
    }

    @Override
    public boolean isRecordingEnabled() {
        return false;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public boolean isMuted() {
        return true;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void setPrivacy(int code) {
    }

    @Override
    public void setUserListListener(UserListListener listener) {
    }

    @Override
    public void setViewers(List<LiveItem> list) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly; swapping two strings would
        // silently load them into each other's fields.
        dest.writeString(this.title);
        dest.writeString(this.roomId);
        dest.writeLong(this.elapsedTime);
        dest.writeString(this.playUrl);
        dest.writeString(this.coverPath);
    }

    protected LiveActionCustom(Parcel in) {
        // Reads in the same order as writeToParcel: title, roomId, elapsedTime, playUrl,
        // coverPath.
        this.title = in.readString();
        this.roomId = in.readString();
        this.elapsedTime = in.readLong();
        this.playUrl = in.readString();
        this.coverPath = in.readString();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances; newArray
     * returns an array whose slots start as null.
     */
    public static final Creator<LiveActionCustom> CREATOR = new Creator<LiveActionCustom>() {
        @Override
        public LiveActionCustom createFromParcel(Parcel source) {
            return new LiveActionCustom(source);
        }

        @Override
        public LiveActionCustom[] newArray(int size) {
            return new LiveActionCustom[size];
        }
    };
}
