/*
 * Holds width/height pairs for photo, preview and video capture across rear, front, burst, scene
 * and panorama setups, plus an enabled flag, and passes them between components as an Android
 * Parcelable. The nested builder writes straight into the fixed two-element arrays of one
 * instance, and build hands back that same instance. Readers get Size lists from getMainSizes or
 * getSizes, where an unset or non-positive pair shows up as a null entry instead of being dropped.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them, so the two
 * must change together.
 */
package com.torrodor.camera;

import android.os.Parcel;
import android.os.Parcelable;

import android.util.Size;

import java.util.ArrayList;

public class CameraParams implements Parcelable {
    /**
     * Required by Parcelable; each instance is rebuilt through the Parcel constructor, which fills
     * the preallocated arrays.
     */
    public static final Parcelable.Creator<CameraParams> CREATOR = new Parcelable.Creator<CameraParams>() {
        @Override
        public CameraParams createFromParcel(Parcel parcel) {
            return new CameraParams(parcel);
        }

        @Override
        public CameraParams[] newArray(int size) {
            return new CameraParams[size];
        }
    };
    /**
     * Each array is {width, height} and starts as {0, 0}, which toSize reports as null until a
     * builder setter writes it. readIntArray copies into these existing arrays, so the parcel must
     * carry arrays of exactly two ints.
     */
    private int[] photoSizes = new int[2];
    private int[] previewSizes = new int[2];
    private int[] videoSizes = new int[2];
    private int[] frontPhotoSizes = new int[2];
    private int[] frontPreviewSizes = new int[2];
    private int[] frontVideoSizes = new int[2];
    private int[] burstSizes = new int[2];
    private int[] burstPreviewSizes = new int[2];
    private int[] sceneSizes = new int[2];
    private int[] scenePreviewSizes = new int[2];
    private int[] panoSizes = new int[2];
    private int[] panoPreviewSizes = new int[2];
    private int[] panoVideoSizes = new int[2];
    private boolean enabled;

    /**
     * Builds a Size only when both values are positive. For example, {1920, 1080} gives a Size,
     * while {0, 0} (never set) or {1920, 0} gives null, so every list returned below can contain
     * nulls.
     */
    private Size toSize(int[] size) {
        if (size[0] > 0 && size[1] > 0) {
            return new Size(size[0], size[1]);
        } else {
            return null;
        }
    }

    /**
     * Always returns three entries in the fixed order photo, preview, video. Position carries the
     * meaning, so null entries are kept in place.
     */
    public ArrayList<Size> getMainSizes() {
        ArrayList<Size> sizes = new ArrayList();
        sizes.add(this.toSize(this.photoSizes));
        sizes.add(this.toSize(this.previewSizes));
        sizes.add(this.toSize(this.videoSizes));
        return sizes;
    }

    /**
     * Rear with panorama gives three entries (panorama photo, preview, video). Rear without
     * panorama gives four (burst, burst preview, scene, scene preview). Front gives three front
     * entries, and isPanoMode is ignored.
     */
    public ArrayList<Size> getSizes(boolean isRearCamera, boolean isPanoMode) {
        ArrayList<Size> sizes = new ArrayList();
        if (isRearCamera) {
            if (isPanoMode) {
                sizes.add(this.toSize(this.panoSizes));
                sizes.add(this.toSize(this.panoPreviewSizes));
                sizes.add(this.toSize(this.panoVideoSizes));
            } else {
                sizes.add(this.toSize(this.burstSizes));
                sizes.add(this.toSize(this.burstPreviewSizes));
                sizes.add(this.toSize(this.sceneSizes));
                sizes.add(this.toSize(this.scenePreviewSizes));
            }
        } else {
            sizes.add(this.toSize(this.frontPhotoSizes));
            sizes.add(this.toSize(this.frontPreviewSizes));
            sizes.add(this.toSize(this.frontVideoSizes));
        }

        return sizes;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Leaves every size pair at {0, 0}; sizes are only filled through the builder.
     */
    CameraParams(boolean enabled) {
        this.enabled = enabled;
    }

    CameraParams(Parcel in) {
        // The flag is stored as an int, and only 1 reads back as true. The array reads that follow
        // must stay in the same order as the writes in writeToParcel.
        this.enabled = in.readInt() == 1;
        in.readIntArray(this.photoSizes);
        in.readIntArray(this.previewSizes);
        in.readIntArray(this.videoSizes);
        in.readIntArray(this.frontPhotoSizes);
        in.readIntArray(this.frontPreviewSizes);
        in.readIntArray(this.frontVideoSizes);
        in.readIntArray(this.burstSizes);
        in.readIntArray(this.burstPreviewSizes);
        in.readIntArray(this.sceneSizes);
        in.readIntArray(this.scenePreviewSizes);
        in.readIntArray(this.panoSizes);
        in.readIntArray(this.panoPreviewSizes);
        in.readIntArray(this.panoVideoSizes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here defines the parcel layout the Parcel constructor expects.
        out.writeInt(this.enabled ? 1 : 0);
        out.writeIntArray(this.photoSizes);
        out.writeIntArray(this.previewSizes);
        out.writeIntArray(this.videoSizes);
        out.writeIntArray(this.frontPhotoSizes);
        out.writeIntArray(this.frontPreviewSizes);
        out.writeIntArray(this.frontVideoSizes);
        out.writeIntArray(this.burstSizes);
        out.writeIntArray(this.burstPreviewSizes);
        out.writeIntArray(this.sceneSizes);
        out.writeIntArray(this.scenePreviewSizes);
        out.writeIntArray(this.panoSizes);
        out.writeIntArray(this.panoPreviewSizes);
        out.writeIntArray(this.panoVideoSizes);
    }

    /**
     * Wraps a single CameraParams and mutates it directly. Every setter returns the builder so
     * calls can be chained.
     */
    public static class CameraParamsBuilder {
        private final CameraParams params;

        public CameraParamsBuilder(boolean isEnabled) {
            this.params = new CameraParams(isEnabled);
        }

        /**
         * Returns the wrapped instance itself, not a copy, so setter calls made after build still
         * change the returned object.
         */
        public CameraParams build() {
            return this.params;
        }

        /**
         * Like every setter here, this stores width and height unchecked. A zero or negative value
         * is later read as null by toSize.
         */
        public CameraParamsBuilder setBurstPreviewSizes(int width, int height) {
            this.params.burstPreviewSizes[0] = width;
            this.params.burstPreviewSizes[1] = height;
            return this;
        }

        public CameraParamsBuilder setBurstSizes(int width, int height) {
            this.params.burstSizes[0] = width;
            this.params.burstSizes[1] = height;
            return this;
        }

        public CameraParamsBuilder setScenePreviewSizes(int width, int height) {
            this.params.scenePreviewSizes[0] = width;
            this.params.scenePreviewSizes[1] = height;
            return this;
        }

        public CameraParamsBuilder setSceneSizes(int width, int height) {
            this.params.sceneSizes[0] = width;
            this.params.sceneSizes[1] = height;
            return this;
        }

        public CameraParamsBuilder setPhotoSizes(int width, int height) {
            this.params.photoSizes[0] = width;
            this.params.photoSizes[1] = height;
            return this;
        }

        public CameraParamsBuilder setVideoSizes(int width, int height) {
            this.params.videoSizes[0] = width;
            this.params.videoSizes[1] = height;
            return this;
        }

        public CameraParamsBuilder setPreviewSizes(int width, int height) {
            this.params.previewSizes[0] = width;
            this.params.previewSizes[1] = height;
            return this;
        }

        public CameraParamsBuilder setPanoVideoSizes(int width, int height) {
            this.params.panoVideoSizes[0] = width;
            this.params.panoVideoSizes[1] = height;
            return this;
        }

        public CameraParamsBuilder setFrontPhotoSizes(int width, int height) {
            this.params.frontPhotoSizes[0] = width;
            this.params.frontPhotoSizes[1] = height;
            return this;
        }

        public CameraParamsBuilder setFrontVideoSizes(int width, int height) {
            this.params.frontVideoSizes[0] = width;
            this.params.frontVideoSizes[1] = height;
            return this;
        }

        public CameraParamsBuilder setFrontPreviewSizes(int width, int height) {
            this.params.frontPreviewSizes[0] = width;
            this.params.frontPreviewSizes[1] = height;
            return this;
        }
    }
}
