package com.torrodor.live;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torrodor.camera.CameraParams;

/**
 * Camera settings plus audio and video switches for a live session. Both switches stay false until
 * set.
 */
public class LiveCameraParams implements Parcelable {
    private CameraParams cameraParams;
    private boolean audioEnabled;
    private boolean videoEnabled;

    public LiveCameraParams(@NonNull CameraParams cameraParams) {
        this.cameraParams = cameraParams;
    }

    public CameraParams getCameraParams() {
        return cameraParams;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * Returns this so the setters can be chained.
     */
    public LiveCameraParams setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
        return this;
    }

    public LiveCameraParams setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor. Each boolean goes as one byte, 1 or 0.
        dest.writeParcelable(this.cameraParams, flags);
        dest.writeByte(this.audioEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.videoEnabled ? (byte) 1 : (byte) 0);
    }

    protected LiveCameraParams(Parcel in) {
        // Uses CameraParams' own class loader so the nested Parcelable can be resolved when
        // unparceling.
        this.cameraParams = in.readParcelable(CameraParams.class.getClassLoader());
        this.audioEnabled = in.readByte() != 0;
        this.videoEnabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LiveCameraParams> CREATOR = new Creator<LiveCameraParams>() {
        @Override
        public LiveCameraParams createFromParcel(Parcel source) {
            return new LiveCameraParams(source);
        }

        @Override
        public LiveCameraParams[] newArray(int size) {
            return new LiveCameraParams[size];
        }
    };
}
