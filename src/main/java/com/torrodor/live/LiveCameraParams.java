/*
 * Holds a CameraParams together with two mirror flags and carries all three across a Parcel in a
 * fixed order. The mirror setters return the same object so calls can be chained.
 */
package com.torrodor.live;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torrodor.camera.CameraParams;

/**
 * Camera settings plus the mirror switches of a live session: one for the preview on the setup
 * screen, one for the stream. Both stay false until set.
 */
public class LiveCameraParams implements Parcelable {
    private CameraParams cameraParams;
    private boolean streamMirror;
    private boolean previewMirror;

    public LiveCameraParams(@NonNull CameraParams cameraParams) {
        this.cameraParams = cameraParams;
    }

    public CameraParams getCameraParams() {
        return cameraParams;
    }

    public boolean isPreviewMirror() {
        return previewMirror;
    }

    public boolean isStreamMirror() {
        return streamMirror;
    }

    /**
     * Returning this lets callers chain the calls, for example
     * setPreviewMirror(true).setStreamMirror(false).
     */
    public LiveCameraParams setPreviewMirror(boolean previewMirror) {
        this.previewMirror = previewMirror;
        return this;
    }

    public LiveCameraParams setStreamMirror(boolean streamMirror) {
        this.streamMirror = streamMirror;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested CameraParams is written with the given flags and read back using
        // CameraParams's class loader.
        dest.writeParcelable(this.cameraParams, flags);
        // Each flag takes one byte, stream first and then preview. The Parcel constructor reads
        // them in the same order and treats any nonzero byte as true.
        dest.writeByte(this.streamMirror ? (byte) 1 : (byte) 0);
        dest.writeByte(this.previewMirror ? (byte) 1 : (byte) 0);
    }

    protected LiveCameraParams(Parcel in) {
        this.cameraParams = in.readParcelable(CameraParams.class.getClassLoader());
        this.streamMirror = in.readByte() != 0;
        this.previewMirror = in.readByte() != 0;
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
