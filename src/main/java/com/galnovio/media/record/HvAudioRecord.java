/*
 * Captures 16-bit PCM audio on a background thread and passes each chunk it reads to a listener.
 * The constructor sizes a read buffer from the platform minimum and creates the AudioRecord. start
 * launches a worker running RecordSound, which starts capture, attaches the echo, gain and noise
 * effects the device offers, then reads in a loop. pause ends that loop by clearing the flag and
 * the thread reference, then stops capture. stop also releases the AudioRecord and drops it, so
 * later workers skip setup and reads.
 */
package com.galnovio.media.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.torrodor.lib.AppSettings;

public class HvAudioRecord {
    /**
     * Called on the worker thread, not on the caller's thread; size is whatever read returned for
     * that chunk.
     */
    public interface OnAudioRecordListener {
        public void onRecord(byte[] bytes, int size);
    }

    /**
     * The effect objects are local to this worker, so each worker releases only the effects it
     * created, once its loop ends.
     */
    private class RecordSound implements Runnable {
        @Override
        public void run() {
            AcousticEchoCanceler ae = null;
            AutomaticGainControl agc = null;
            NoiseSuppressor ns = null;
            if (mAudioRecord != null) {
                try {
                    mAudioRecord.startRecording();
                    // Each effect is created only when the device reports it available, is bound
                    // to this recorder's session, and is switched on or off from the stored app
                    // setting.
                    if (AcousticEchoCanceler.isAvailable()) {
                        ae = AcousticEchoCanceler
                                .create(mAudioRecord.getAudioSessionId());
                        ae.setEnabled(AppSettings.isAudioRecordAE(mContext));
                        AppSettings.isAudioRecordAE(mContext);
                    }
                    if (AutomaticGainControl.isAvailable()) {
                        agc = AutomaticGainControl
                                .create(mAudioRecord.getAudioSessionId());
                        agc.setEnabled(AppSettings.isAudioRecordAG(mContext));
                        AppSettings.isAudioRecordAG(mContext);
                    }
                    if (NoiseSuppressor.isAvailable()) {
                        ns = NoiseSuppressor
                                .create(mAudioRecord.getAudioSessionId());
                        ns.setEnabled(AppSettings.isAudioRecordNS(mContext));
                        AppSettings.isAudioRecordNS(mContext);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // The thread check makes an old worker leave once pause has cleared mRecordThread or
            // start has replaced it, even if mRecording has been set true again.
            while (mRecording && Thread.currentThread() == mRecordThread) {
                if (mAudioRecord != null) {
                    try {
                        int size = mAudioRecord.read(mAudioBuffer, 0, mAudioBufferSize);

                        // The listener gets a copy, so the next read can refill mAudioBuffer while
                        // the previous chunk is still in use; the copy always has the full buffer
                        // length, and only its first size bytes come from this read.
                        byte[] bytes = mAudioBuffer.clone();
                        if (mOnRecordListener != null) {
                            mOnRecordListener.onRecord(bytes, size);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (ae != null) {
                ae.release();
            }
            if (agc != null) {
                agc.release();
            }
            if (ns != null) {
                ns.release();
            }
        }

    }

    private AudioRecord mAudioRecord;
    private byte[] mAudioBuffer;
    private int mAudioBufferSize;
    private Context mContext;
    private OnAudioRecordListener mOnRecordListener;
    /**
     * Both fields are written by the caller's thread and read by the worker, hence volatile.
     */
    private volatile Thread mRecordThread;
    private volatile boolean mRecording = false;

    public HvAudioRecord(Context context, int sampleRateInHz, int channels) {
        mContext = context;
        // Mono input uses the voice-communication source.
        int audioSourceRoom = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;

        // Stereo input records from the plain microphone source
        if (channels >= 2) {
            audioSourceRoom = MediaRecorder.AudioSource.MIC;
            channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        }
        // Each read returns at most this many bytes, and the recorder's internal buffer holds ten
        // such chunks while the worker is busy in the listener.
        mAudioBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);

        mAudioBuffer = new byte[mAudioBufferSize];
        mAudioRecord = new AudioRecord(audioSourceRoom, sampleRateInHz, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, mAudioBufferSize * 10);
    }

    public boolean isRecording() {
        return mRecording;
    }

    /**
     * The worker is not joined, so its last read, listener call and effect releases may happen
     * after pause returns.
     */
    public void pause() {
        if (mRecordThread != null) {
            mRecording = false;
            mRecordThread = null;
            try {
                mAudioRecord.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void setOnRecordListener(OnAudioRecordListener listener) {
        mOnRecordListener = listener;
    }

    /**
     * Does nothing while a worker exists, so repeated calls start only one thread.
     */
    public void start() {
        if (mRecordThread == null) {
            mRecording = true;
            mRecordThread = new Thread(new RecordSound());
            mRecordThread.start();
        }
    }

    /**
     * pause has already stopped capture; the stop here runs again before release, and an
     * IllegalStateException from either is caught so the field is still cleared.
     */
    public void stop() {
        pause();
        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
                mAudioRecord.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mAudioRecord = null;
        }
    }

}
