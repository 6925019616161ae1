package com.torrodor.camera.host;

import com.galnovio.media.record.MediaEncoder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the native HVVideo encoder behind MediaEncoder: writes the frames and audio it is
 * given to the output file as records ('V' or 'A', timestamp, length, bytes) after a header with the
 * video size and rate, and reports complete() when stopped, as the native side does. An rtmp:// or
 * rtmps:// output is a live stream: the same records go over a plain TCP connection to that host and
 * port (1935 when none is given), after the address's path (the RTMP handshake and framing are the
 * native library's and are not rebuilt; com.torrodor.live.host.StreamSink receives them).
 * init answers 1 once the output is open and 0 when it can't be, as AvEncoder reads it.
 */
@Implements(MediaEncoder.class)
public class ShadowMediaEncoder {
    @RealObject
    private MediaEncoder real;
    private DataOutputStream out;
    private java.net.Socket socket;
    private boolean paused;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int init(int fps, int videoWidth, int videoHeight, String presetName, int bitRate,
                       int audioSampleRate, int audioChannels, String outFilePath, int audioBitRate, int videoStopType) {
        try {
            if (outFilePath.matches("(?i)rtmps?://.*")) {
                java.net.URI uri = java.net.URI.create(outFilePath);
                socket = new java.net.Socket(uri.getHost(), uri.getPort() == -1 ? 1935 : uri.getPort());
                out = new DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
                out.writeUTF(uri.getPath().substring(1));
            } else {
                out = new DataOutputStream(new FileOutputStream(new File(outFilePath)));
            }
            out.writeInt(videoWidth);
            out.writeInt(videoHeight);
            out.writeInt(fps);
            out.flush();
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            return 0;
        }
    }

    private synchronized void write(char kind, long dts, byte[] data, int size) {
        if (out == null || paused) {
            return;
        }
        try {
            out.writeByte(kind);
            out.writeLong(dts);
            out.writeInt(size);
            out.write(data, 0, size);
            if (socket != null) {
                out.flush();
            }
        } catch (IOException e) {
            real.error(MediaEncoder.ErrorCode.ERROR_FAILED_WRITE_FRAME.ordinal(), e.toString());
        }
    }

    @Implementation
    protected void encodeVideo(byte[] videoBuffer, long dts) {
        write('V', dts, videoBuffer, videoBuffer.length);
    }

    @Implementation
    protected void encodeAudio(byte[] audioBuffer, int frameSize) {
        write('A', 0, audioBuffer, frameSize);
    }

    @Implementation
    protected void pause(long dts) {
        paused = true;
    }

    @Implementation
    protected void resume(long dts) {
        paused = false;
    }

    @Implementation
    protected void setVideoRotate(int degree) {
    }

    @Implementation
    protected void cancel() {
        stop();
    }

    @Implementation
    protected synchronized void stop() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            out = null;
            real.complete();
        }
    }
}
