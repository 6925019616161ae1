/*
 * Sets up a MediaEncoder from the profile in start. It then joins itself as the camera view's
 * first frame listener and, at normal speed, as the listener of a new HvAudioRecord. Frames and
 * audio go to the encoder until stop, skipped while paused. Timestamps are elapsed real time since
 * start minus the time spent paused, divided by the speed for video. profile, outputPath and
 * cameraView must be set before start, and setOrientation works before or during recording.
 */
package app.media.recorder;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;

import com.galnovio.media.record.HvAudioRecord;
import com.galnovio.media.record.MediaEncoder;
import com.galnovio.media.record.MediaProfile;
import com.torrodor.camera.CameraView;

/**
 * Encoder recording front over MediaEncoder: takes the camera view's preview frames (its first
 * frame listener) and the microphone's PCM (HvAudioRecord) and hands them to the native encoder,
 * which writes the profile's file or stream to the output path.
 */
public class VideoRecorder implements CameraView.PreviewFrameListener, HvAudioRecord.OnAudioRecordListener {
    private final Context context;
    private MediaProfile profile;
    private String outputPath;
    private int orientation;
    private CameraView cameraView;
    private MediaEncoder.OnRecordListener recordListener;
    private MediaEncoder.VideoStopType stopType = MediaEncoder.VideoStopType.VIDEO_STOP;
    private MediaEncoder encoder;
    private HvAudioRecord audioRecord;
    /** Every speed-th preview frame is encoded (1 normal, more for a fast-motion video). */
    private int speed = 1;
    private long frameIndex;
    private long startTime;
    private long pausedAt;
    private long pausedTotal;
    /**
     * It is volatile so that the frame and audio callbacks see a pause or resume made on another
     * thread.
     */
    private volatile boolean paused;

    public VideoRecorder(Context context) {
        this.context = context;
    }

    public void setProfile(MediaProfile profile) {
        this.profile = profile;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        // Before start the value is only stored, and start applies it to the new encoder.
        if (encoder != null) {
            encoder.setVideoRotate(orientation);
        }
    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    public void setOnRecordListener(MediaEncoder.OnRecordListener listener) {
        this.recordListener = listener;
    }

    public void setStopType(MediaEncoder.VideoStopType stopType) {
        this.stopType = stopType;
    }

    /** Starts the encoder; false when it could not open the output. */
    public boolean start(int speed) {
        this.speed = Math.max(1, speed);
        encoder = new MediaEncoder();
        encoder.setOnRecordListener(recordListener);
        // The video bit rate is width × height × frame rate / 8. For example, 1280 × 720 at 30 fps
        // gives 3,456,000. The audio bit rate passed below is a fixed 64000.
        int bitRate = profile.getWidth() * profile.getHeight() * profile.getRate() / 8;
        int result = encoder.init(profile.getRate(), profile.getWidth(), profile.getHeight(), profile.getPreset(),
                bitRate, profile.getSampleRate(), profile.getChannels(), outputPath, 64000, stopType.ordinal());
        // The encoder reports 0 when init fails. The field is cleared so that the callbacks, pause
        // and resume all do nothing.
        if (result == 0) {
            encoder = null;
            return false;
        }
        encoder.setVideoRotate(orientation);
        frameIndex = 0;
        pausedTotal = 0;
        paused = false;
        // The clock and pause totals are reset only after the encoder is ready, so the first frame
        // is stamped near 0.
        startTime = SystemClock.elapsedRealtime();
        cameraView.setFirstFrameListener(this);
        // A fast-motion video has no sound
        if (this.speed == 1) {
            audioRecord = new HvAudioRecord(context, profile.getSampleRate(), profile.getChannels());
            audioRecord.setOnRecordListener(this);
            audioRecord.start();
        }
        return true;
    }

    private long timestamp() {
        return SystemClock.elapsedRealtime() - startTime - pausedTotal;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The field is read once because stop clears it and then stops the encoder, so a callback
        // racing with stop never sees a null between its check and its use.
        MediaEncoder e = encoder;
        // With speed 4, frames 0, 4 and 8 are encoded and the stamp is divided by 4, so 4 s of
        // real time plays as 1 s.
        if (e != null && !paused && frameIndex++ % speed == 0) {
            e.encodeVideo(data, timestamp() / speed);
        }
    }

    @Override
    public void onRecord(byte[] bytes, int size) {
        MediaEncoder e = encoder;
        if (e != null && !paused) {
            e.encodeAudio(bytes, size);
        }
    }

    public void pause() {
        if (encoder != null && !paused) {
            paused = true;
            pausedAt = SystemClock.elapsedRealtime();
            // The pause is stamped with the time reached so far, which stays frozen until resume.
            encoder.pause(timestamp());
            if (audioRecord != null) {
                audioRecord.pause();
            }
        }
    }

    public void resume() {
        if (encoder != null && paused) {
            // The pause length is added before timestamp is read. A pause from 10 s to 15 s makes
            // resume stamp 10 s, and 16 s of wall time later reads as 11 s.
            pausedTotal += SystemClock.elapsedRealtime() - pausedAt;
            paused = false;
            encoder.resume(timestamp());
            if (audioRecord != null) {
                audioRecord.start();
            }
        }
    }

    public void stop() {
        // The frame listener is detached first and the encoder field is cleared before the encoder
        // stops, so no frame or audio reaches a stopped encoder.
        cameraView.setFirstFrameListener(null);
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord = null;
        }
        if (encoder != null) {
            MediaEncoder e = encoder;
            encoder = null;
            e.stop();
        }
    }

    /** The new camera's frames come through the same listener; only the rotation may change. */
    public void onCameraSwitch() {
        if (cameraView != null) {
            cameraView.setFirstFrameListener(this);
            // setOrientation also passes the new angle on to a running encoder.
            setOrientation(cameraView.getOrientationDegrees());
        }
    }
}
