/*
 * Java side of a native audio/video encoder, whose library is loaded when the class is
 * initialized. The native methods configure the output, take audio and video buffers, pause,
 * resume, control a watermark and stop. Native code reports back through abnormal, complete, error
 * and onCancel, which turn integer codes into enum constants by ordinal and forward them to the
 * listener.
 */
package com.galnovio.media.record;

public class MediaEncoder {
    public interface OnRecordListener {
        /**
         * Invoked on whichever thread calls the bridge methods below.
         */
        abstract void onAbnormal(AbnormalCode code);

        abstract void onCancel();

        abstract void onComplete();

        abstract void onError(ErrorCode errorCode, String msg);
    }

    public static enum WaterMarkPosition {
        WATER_MARK_LEFT_TOP, WATER_MARK_RIGHT_TOP, WATER_MARK_RIGHT_BOTTOM, WATER_MARK_LEFT_BOTTON, WATER_MARK_CENTER,
    }

    public static enum VideoStopType {
        VIDEO_STOP, VIDEO_STOP_RTMP_CLOSE_PB, VIDEO_STOP_NOT_WRITE_TRAILER,
    }

    /**
     * error and abnormal look constants up by ordinal, so reordering or inserting constants
     * changes which one a given native code maps to.
     */
    public static enum ErrorCode {
        ERROR_UNKONWN, ERROR_NOT_FOUND_FORMAT, ERROR_NOT_FOUND_CODEC, ERROR_FAILED_ALLOCATE_MEMORY, ERROR_FAILED_CREATE_FILE, ERROR_FAILED_WRITE_HEADER, ERROR_FAILED_ENCODED, ERROR_FAILED_WRITE_FRAME, ERROR_FAILED_WRITE_TRAILER,
    }

    public static enum AbnormalCode {
        ABNORMAL_UNKONWN, ABNORMAL_NETWORK_POOR,
    }

    static {
        // Runs before any native method here can be called, so every native call finds its library
        // loaded.
        System.loadLibrary("HVVideo");
    }
    private OnRecordListener mOnRecordListener;

    /**
     * p indexes AbnormalCode, so 1 becomes ABNORMAL_NETWORK_POOR; a value outside 0..1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void abnormal(int p) {
        if (mOnRecordListener != null) {
            mOnRecordListener.onAbnormal(AbnormalCode.values()[p]);
        }
    }

    public void complete() {
        if (mOnRecordListener != null) {
            mOnRecordListener.onComplete();
        }
    }

    /**
     * e indexes ErrorCode, so 0 becomes ERROR_UNKONWN and 8 ERROR_FAILED_WRITE_TRAILER; msg is
     * passed through unchanged.
     */
    public void error(int e, String msg) {
        if (mOnRecordListener != null) {
            mOnRecordListener.onError(ErrorCode.values()[e], msg);
        }
    }

    public native void cancel();

    public native void encodeAudio(byte[] audioBuffer, int frameSize);

    public native void encodeVideo(byte[] videoBuffer, long dts);

    public native String getABI();

    public native int getLeaveSize();

    public native int getMaxLeaveSize();

    /** Opens the output (a file or an rtmp address); 0 when it could not, as AvEncoder reads it. */
    public native int init(int fps, int videoWidth, int videoHeight, String presetName,
            int bitRate, int audioSampleRate, int audioChannels, String outFilePath,
            int audioBitRate, int videoStopType);

    public native int initWaterMark(String waterMarkPath, int position, int marginX, int marginY);

    public void onCancel() {
        if (mOnRecordListener != null) {
            mOnRecordListener.onCancel();
        }
    }

    public native void pause(long dts);

    public native void resume(long dts);

    public native void setVideoRotate(int degree);

    /**
     * With no listener set, the callbacks above drop their events.
     */
    public void setOnRecordListener(OnRecordListener listener) {
        mOnRecordListener = listener;
    }

    public native void showWaterMark(boolean isShow);

    public native void stop();
}
