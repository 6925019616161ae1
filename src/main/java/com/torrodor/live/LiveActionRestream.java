/*
 * Implements a LiveSession that does no network or streaming work of its own. Its getters return
 * fixed values, its privacy, viewer, start and user-list setters discard their input, and the
 * callback setters fire the listener at once. The live and connect setters also record an
 * analytics event. Only the five base fields survive a trip through a Parcel.
 */
package com.torrodor.live;

import android.os.Parcel;
import android.os.Parcelable;

import app.analytics.GaEvents;

import java.util.List;

public class LiveActionRestream extends LiveSession implements Parcelable {

    @Override
    public int getPrivacy() {
        return 0;
    }

    @Override
    public String getStatusText() {
        return null;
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
    public int getSourceType() {
        return 3;
    }

    @Override
    public void setViewers(List<LiveItem> viewers) {
        // ignore
    }

    @Override
    public void setPrivacy(int code) {
        // ignore
    }

    @Override
    public void setLiveCallback(LiveCallback liveCallback) {
        // Success is reported at once, with no stream started, and then the open event is
        // recorded.
        liveCallback.onSuccess();

        GaEvents.trackLiveRestreamOpen();
    }

    @Override
    public void setConnectListener(ConnectListener connectListener) {
        // The connect listener is told it is connected right away. The close event carries the
        // elapsedTime inherited from LiveSession, which the Parcel constructor restores.
        connectListener.onConnected();

        GaEvents.trackLiveRestreamClose(elapsedTime);
    }

    @Override
    public void startStream(int privacy, StopListener stopListener) {
        // ignore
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
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void setRecordListener(RecordListener recordListener) {
        // The record listener always gets false, synchronously and on the caller's thread.
        recordListener.onStateChanged(false);
    }

    @Override
    public void setStartListener(StartListener startListener) {
        // The start listener fires immediately; nothing is started or deleted.
        startListener.onStarted();
    }

    @Override
    public void setUserListListener(UserListListener userListListener) {
        // ignore
    }

    public LiveActionRestream() {}

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor below. Adding,
        // removing or reordering a field on one side only shifts every later value into the wrong
        // field.
        dest.writeString(this.title);
        dest.writeString(this.roomId);
        dest.writeLong(this.elapsedTime);
        dest.writeString(this.playUrl);
        dest.writeString(this.coverPath);
    }

    protected LiveActionRestream(Parcel in) {
        this.title = in.readString();
        this.roomId = in.readString();
        this.elapsedTime = in.readLong();
        this.playUrl = in.readString();
        this.coverPath = in.readString();
    }

    public static final Creator<LiveActionRestream> CREATOR = new Creator<LiveActionRestream>() {
        @Override
        public LiveActionRestream createFromParcel(Parcel source) {
            return new LiveActionRestream(source);
        }

        @Override
        public LiveActionRestream[] newArray(int size) {
            return new LiveActionRestream[size];
        }
    };
}
