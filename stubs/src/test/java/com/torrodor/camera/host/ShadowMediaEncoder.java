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
 * video size and rate, and reports complete() when stopped, as the native side does.
 */
@Implements(MediaEncoder.class)
public class ShadowMediaEncoder {
    @RealObject
    private MediaEncoder real;
    private DataOutputStream out;
    private boolean paused;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int init(int videoWidth, int videoHeight, int fps, String outFilePath, int audioSampleRate,
                       int audioChannels, int audioBitRate, String presetName, int bitRate, int videoStopType) {
        try {
            out = new DataOutputStream(new FileOutputStream(new File(outFilePath)));
            out.writeInt(videoWidth);
            out.writeInt(videoHeight);
            out.writeInt(fps);
            return 0;
        } catch (IOException e) {
            return MediaEncoder.ErrorCode.ERROR_FAILED_CREATE_FILE.ordinal();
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
