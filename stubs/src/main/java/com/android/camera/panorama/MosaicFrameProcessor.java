package com.android.camera.panorama;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the legacy camera library's mosaic frame processor, whose native mosaic library is
 * not here. It does the plain work: initialize() takes the preview frames (NV21, width x height) of the camera
 * that CameraHolder holds through a buffer callback; while a capture runs, each processed call processFrame() keeps the
 * newest frame that came since the last one and reports progress to the listener (setProgressListener), finished once
 * MAX_FRAMES are kept; createMosaic() joins the kept frames side by side into one NV21 mosaic that getMosaic() returns
 * with its width and height appended as two big-endian ints. createMosaic() answers -2 once getProgress was
 * told to cancel, -1 with no frames, 0 when the mosaic is made.
 */
public class MosaicFrameProcessor {
    /** The processor's progress listener. */
    public interface ProgressListener {
        void onProgress(boolean finish, float timeStamp, float viewAngleX, float viewAngleY, float exposure);
    }

    static final int MAX_FRAMES = 24;

    private final int width;
    private final int height;
    private final int bufferSize;
    private final List<byte[]> frames = new ArrayList<>();
    private byte[] latest;
    private ProgressListener listener;
    private byte[] mosaic;
    private volatile boolean cancelled;
    private volatile int progress;

    public MosaicFrameProcessor(int width, int height, int bufferSize) {
        this.width = width;
        this.height = height;
        this.bufferSize = bufferSize;
    }

    /** Initialise: the held camera's preview frames come to this processor. */
    public void initialize() {
        Camera camera = CameraHolder.instance().camera;
        if (camera == null) {
            return;
        }
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.setPreviewCallbackWithBuffer((data, cam) -> {
            synchronized (frames) {
                latest = data.clone();
            }
            cam.addCallbackBuffer(data);
        });
    }

    /** Processes the newest frame, if one came since the last call. */
    public void processFrame() {
        byte[] frame;
        int count;
        synchronized (frames) {
            frame = latest;
            latest = null;
            if (frame == null || frames.size() >= MAX_FRAMES || frame.length < width * height * 3 / 2) {
                return;
            }
            frames.add(frame);
            count = frames.size();
        }
        if (listener != null) {
            listener.onProgress(count >= MAX_FRAMES, System.currentTimeMillis(), 0f, 0f, 0f);
        }
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    /** Creates the mosaic of the frames kept so far. */
    public int createMosaic(boolean highRes) {
        List<byte[]> kept;
        synchronized (frames) {
            kept = new ArrayList<>(frames);
        }
        if (cancelled) {
            return -2;
        }
        if (kept.isEmpty()) {
            return -1;
        }
        int n = kept.size();
        int w = width * n;
        int ySize = width * height;
        byte[] out = new byte[w * height * 3 / 2 + 8];
        for (int i = 0; i < n; i++) {
            byte[] frame = kept.get(i);
            for (int row = 0; row < height; row++) {
                System.arraycopy(frame, row * width, out, row * w + i * width, width);
            }
            for (int row = 0; row < height / 2; row++) {
                System.arraycopy(frame, ySize + row * width, out, w * height + row * w + i * width, width);
            }
            progress = (i + 1) * 100 / n;
        }
        int t = out.length - 8;
        for (int k = 0; k < 4; k++) {
            out[t + k] = (byte) (w >>> (24 - 8 * k));
            out[t + 4 + k] = (byte) (height >>> (24 - 8 * k));
        }
        mosaic = out;
        return cancelled ? -2 : 0;
    }

    public byte[] getMosaic() {
        return mosaic;
    }

    /** Percent of the mosaic made; cancel asks createMosaic() to give up. */
    public int getProgress(boolean highRes, boolean cancel) {
        if (cancel) {
            cancelled = true;
        }
        return progress;
    }

    /** Starts a new capture. */
    public void reset() {
        synchronized (frames) {
            frames.clear();
            latest = null;
        }
        mosaic = null;
        cancelled = false;
        progress = 0;
    }

    /** Frees the frames and the mosaic. */
    public void clear() {
        reset();
    }
}
