package com.ywl5320.wlmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.ywl5320.wlmedia.enums.WlCodecType;
import com.ywl5320.wlmedia.enums.WlMute;
import com.ywl5320.wlmedia.enums.WlPlayModel;
import com.ywl5320.wlmedia.enums.WlSampleRate;
import com.ywl5320.wlmedia.listener.WlOnCompleteListener;
import com.ywl5320.wlmedia.listener.WlOnErrorListener;
import com.ywl5320.wlmedia.listener.WlOnLoadListener;
import com.ywl5320.wlmedia.listener.WlOnPauseListener;
import com.ywl5320.wlmedia.listener.WlOnPcmDataListener;
import com.ywl5320.wlmedia.listener.WlOnPreparedListener;
import com.ywl5320.wlmedia.surface.WlTextureView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the WlMedia player, a native library that no registry serves. It plays the video of a
 * stream of JPEG frames: an MJPEG-over-HTTP address (http://...) or a file of JPEG frames one after
 * another. prepare() opens the source on a thread of its own and decodes the first frame
 * (WlOnPreparedListener), start() hands each frame to the video view, pause()/resume() hold and free
 * the frames, stop() closes the source; an unreachable or unreadable source reports WlOnErrorListener,
 * the end of a file WlOnCompleteListener. Settings the real player uses for audio and decoding are kept
 * and do nothing; listeners are told on the main thread.
 */
public class WlMedia {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String source;
    private WlTextureView view;
    private WlOnPreparedListener onPrepared;
    private WlOnLoadListener onLoad;
    private WlOnErrorListener onError;
    private WlOnCompleteListener onComplete;
    private WlOnPauseListener onPause;
    private WlOnPcmDataListener onPcmData;
    private volatile boolean playing;
    private volatile boolean paused;
    private volatile boolean stopped;
    private volatile InputStream in;
    private int timeOutSeconds = 30;
    private int volume;
    private float pitch = 1f;
    private float speed = 1f;
    private boolean showPcm;
    private WlPlayModel playModel;
    private WlCodecType codecType;
    private WlMute mute;
    private WlSampleRate sampleRate;

    public void setPlayModel(WlPlayModel playModel) {
        this.playModel = playModel;
    }

    public void setCodecType(WlCodecType codecType) {
        this.codecType = codecType;
    }

    public void setMute(WlMute mute) {
        this.mute = mute;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Seconds to wait for the source to answer. */
    public void setTimeOut(int seconds) {
        timeOutSeconds = seconds;
    }

    public void setShowPcm(boolean showPcm) {
        this.showPcm = showPcm;
    }

    public void setSampleRate(WlSampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setOnPreparedListener(WlOnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnLoadListener(WlOnLoadListener listener) {
        onLoad = listener;
    }

    public void setOnErrorListener(WlOnErrorListener listener) {
        onError = listener;
    }

    public void setOnCompleteListener(WlOnCompleteListener listener) {
        onComplete = listener;
    }

    public void setOnPauseListener(WlOnPauseListener listener) {
        onPause = listener;
    }

    public void setOnPcmDataListener(WlOnPcmDataListener listener) {
        onPcmData = listener;
    }

    /** The view that shows the frames (WlTextureView.setWlMedia). */
    public void setSurfaceView(WlTextureView view) {
        this.view = view;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /** Opens the source and decodes its first frame; WlOnPreparedListener or WlOnErrorListener follows. */
    public void prepare() {
        stopped = false;
        final String from = source;
        new Thread(() -> read(from), "wlmedia").start();
    }

    public void start() {
        playing = true;
    }

    public void pause() {
        paused = true;
        if (onPause != null) {
            main.post(() -> onPause.onPause(true));
        }
    }

    public void resume() {
        paused = false;
        if (onPause != null) {
            main.post(() -> onPause.onPause(false));
        }
    }

    public void stop() {
        stopped = true;
        playing = false;
        close();
    }

    /** The view's surface is gone: frames are no longer shown. */
    public void onSurfaceDestroy() {
        view = null;
    }

    private void read(String from) {
        try {
            if (from == null || from.isEmpty()) {
                throw new IOException("no source");
            }
            if (from.startsWith("http://") || from.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
                connection.setConnectTimeout(timeOutSeconds * 1000);
                connection.setReadTimeout(timeOutSeconds * 1000);
                in = new BufferedInputStream(connection.getInputStream());
            } else {
                in = new BufferedInputStream(new FileInputStream(from));
            }
            boolean first = true;
            for (byte[] jpeg; !stopped && (jpeg = nextJpeg(in)) != null; ) {
                Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (frame == null) {
                    continue;
                }
                if (first) {
                    first = false;
                    show(frame);
                    if (onPrepared != null) {
                        main.post(onPrepared::onPrepared);
                    }
                } else if (playing && !paused) {
                    show(frame);
                }
            }
            if (!stopped && onComplete != null) {
                main.post(onComplete::onComplete);
            }
        } catch (IOException e) {
            if (!stopped && onError != null) {
                final String msg = String.valueOf(e.getMessage());
                main.post(() -> onError.onError(-1, msg));
            }
        } finally {
            close();
        }
    }

    private void show(final Bitmap frame) {
        final WlTextureView target = view;
        if (target != null) {
            main.post(() -> target.showFrame(frame));
        }
    }

    private void close() {
        InputStream stream = in;
        in = null;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The next JPEG of the stream (from its FFD8 start to its FFD9 end), or null at the end. */
    private static byte[] nextJpeg(InputStream in) throws IOException {
        int prev = -1;
        for (int b; (b = in.read()) != -1; prev = b) {
            if (prev == 0xFF && b == 0xD8) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0xFF);
                out.write(0xD8);
                prev = -1;
                for (int c; (c = in.read()) != -1; prev = c) {
                    out.write(c);
                    if (prev == 0xFF && c == 0xD9) {
                        return out.toByteArray();
                    }
                }
                return null;
            }
        }
        return null;
    }
}
