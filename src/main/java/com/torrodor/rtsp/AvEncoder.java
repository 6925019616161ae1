/*
 * Records audio and camera frames through the MediaEncoder base, stamping both against one shared
 * millisecond base time. startEncoding sets up the encoder and then either starts an
 * HvAudioRecord, which feeds onRecord, or fixes the base time at once. queueVideoFrame passes
 * frames to a HandlerThread, where VideoEncodeHandler encodes them. In audio mode, audio is
 * dropped until the first video frame arrives, and video is dropped until the first audio chunk
 * sets the base time, so both streams start together; stopEncoding ends capture, drains the queue
 * and stops the encoder.
 */
package com.torrodor.rtsp;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.media.record.HvAudioRecord;
import com.galnovio.media.record.MediaEncoder;

import app.device.DeviceReport;

public class AvEncoder extends MediaEncoder implements HvAudioRecord.OnAudioRecordListener {
    private String outputPath;
    /**
     * Set by the first video frame and cleared by startEncoding; onRecord throws audio away while
     * it is false.
     */
    private boolean frameReceived = false;
    /**
     * True only for the one device model matched in startEncoding; it turns on silence padding in
     * onRecord.
     */
    private boolean audioSyncFix = false;
    long audioSamples = 0L;
    float audioBytesPerSecond = 0.0F;
    private Context context;
    private HvAudioRecord audioRecord;
    private HandlerThread encodeThread;
    private Handler encodeHandler;
    /**
     * Wall-clock origin in milliseconds for video timestamps; -1 means audio capture has started
     * but no audio chunk has set it yet.
     */
    long baseTime;

    public AvEncoder(Context context) {
        this.context = context;
    }

    public void queueVideoFrame(byte[] frame) {
        long baseTime = this.baseTime;
        int length = frame.length;
        this.frameReceived = true;
        // wait until the first audio chunk has set the base time
        if (baseTime == -1L) {
            return;
        }
        Handler encodeHandler = this.encodeHandler;
        if (encodeHandler != null) {
            encodeHandler.obtainMessage(2, frame).sendToTarget();
        }
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void startEncoding(int mode) {
        this.frameReceived = false;
        this.audioSyncFix = DeviceReport.manufacturer.equalsIgnoreCase("Sony") && DeviceReport.model.equalsIgnoreCase("D6653");
        // 176400 bytes per second, used to turn the byte total in audioSamples into seconds of
        // audio.
        this.audioBytesPerSecond = 44100.0F * 2.0F * 2.0F;
        this.audioSamples = 0L;
        if (TextUtils.isEmpty(this.outputPath)) {
            this.error(0, "Missing MediaProfile or CameraView or OutputPath.");
            return;
        }
        // If init returns zero, startup ends here, before audio capture or the encode thread
        // starts.
        if (this.init(20, 800, 600, "ultrafast", 0, 44100, 2, this.outputPath, 0, mode) == 0) {
            return;
        }
        if (mode == 1 && PermissionUtils.hasPermission(this.context, "android.permission.RECORD_AUDIO")) {
            this.baseTime = -1L;
            this.audioRecord = new HvAudioRecord(this.context, 44100, 2);
            this.audioRecord.setOnRecordListener(this);
            this.audioRecord.start();
        } else {
            this.baseTime = System.currentTimeMillis();
        }
        this.encodeThread = new HandlerThread("video encoder");
        this.encodeThread.start();
        this.encodeHandler = new VideoEncodeHandler(this, this.encodeThread.getLooper());
    }

    public void stopEncoding() {
        HvAudioRecord audioRecord = this.audioRecord;
        if (audioRecord != null) {
            audioRecord.stop();
        }
        HandlerThread encodeThread = this.encodeThread;
        if (encodeThread != null) {
            // quitSafely lets frames already queued be encoded before the thread ends.
            encodeThread.quitSafely();
            try {
                encodeThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            this.encodeThread = null;
        }
        this.encodeHandler = null;
        this.audioRecord = null;
        // The encoder is stopped only after the join, so frames still in the queue are encoded
        // first.
        this.stop();
    }

    @Override
    public void onRecord(byte[] data, int size) {
        boolean frameReceived = this.frameReceived;
        long baseTime = this.baseTime;
        int length = data.length;
        if (frameReceived) {
            if (baseTime == -1L) {
                this.baseTime = System.currentTimeMillis();
            }
            this.encodeAudio(data, size);
            // pad with silence when audio falls behind the wall clock
            if (this.audioSyncFix && (this.audioSamples += (long) size) / this.audioBytesPerSecond - (float) ((System.currentTimeMillis() - this.baseTime) / 1000.0) < -0.05) {
                this.onRecord(new byte[size], size);
            }
        }
    }
}
