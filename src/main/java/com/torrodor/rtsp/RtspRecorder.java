/*
 * Runs an AvEncoder session and watches its health, restarting the encoder or reporting failure
 * through RecordSessionListener callbacks, which are always posted to the main looper. writeFrame
 * counts frames and onAbnormal counts poor-network reports; a Timer started by checkSegment
 * compares the two every ten seconds. When the stream is very poor, it stops the encoder and
 * leaves pendingStop set, so onComplete or onError restarts it. Errors mark hasError and record
 * when they began; a later check either restarts the encoder at once or gives up after three
 * minutes. Shared counters are read and written under this object's monitor.
 */
package com.torrodor.rtsp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.torrodor.camera.CameraView;
import com.torrodor.camera.ExifHelper;
import com.torrodor.camera.RecordSessionListener;
import com.galnovio.media.record.MediaEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RtspRecorder implements MediaEncoder.OnRecordListener {
   private CameraView.RecordingListener errorListener;
   private RecordSessionListener callback;
   private AvEncoder encoder;
   public boolean recording;
   private Context context;
   private Handler handler;
   private Timer timer;
   private MediaEncoder.OnRecordListener recordListener;
   private long startTime;
   /**
    * Poor-network reports in the current ten-second window; onAbnormal stops incrementing it at
    * Long.MAX_VALUE.
    */
   private long poorNetworkCount;
   /**
    * Frames written in the current window; the timer caps it at limit * 10 before comparing.
    */
   private long windowCount;
   private long limit;
   private boolean hasError;
   /**
    * Set by startRecording and never cleared, so only release (through recording) stops restarts.
    */
   private boolean active;
   /**
    * True after a stop without an immediate restart; onComplete and onError restart the encoder
    * only while it is set.
    */
   private boolean pendingStop;
   private String errorName;

   public RtspRecorder(Context context) {
      this.recording = false;
      this.active = false;
      this.handler = new Handler(Looper.getMainLooper());
      this.poorNetworkCount = 0L;
      this.windowCount = 0L;
      this.limit = 0L;
      this.hasError = false;
      this.pendingStop = false;
      this.errorName = "";
      this.context = context;
      this.recordListener = this;
   }

   /**
    * Restarts the existing encoder with its earlier output path, keeping startTime, so three
    * minutes of errors are measured across restarts.
    */
   private synchronized void restart() {
      this.hasError = false;
      this.poorNetworkCount = 0L;
      this.windowCount = 0L;
      this.errorName = "";
      this.pendingStop = false;
      encoder.startEncoding(1);
      // If startEncoding reported an error through onError, hasError is true again and onRestart
      // is not posted.
      if (!this.hasError) {
         this.handler.post(new Runnable() {
            public void run() {
               callback.onRestart();
            }
         });
      }

      checkSegment();
   }

   private void scanMediaFile(String path) {
      Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
      intent.setData(Uri.fromFile(new File(path)));
      this.context.sendBroadcast(intent);
      ExifHelper.scanAndInsert(this.context, new String[]{path}, true);
   }

   public void onAbnormal(final MediaEncoder.AbnormalCode code) {
      switch (code) {
         case ABNORMAL_NETWORK_POOR:
            if (this.poorNetworkCount < Long.MAX_VALUE) {
               this.poorNetworkCount++;
            }
            break;
         case ABNORMAL_UNKONWN:
         }

   }

   public void onCancel() {
   }

   public synchronized void onComplete() {
      if (this.recording && this.active && this.pendingStop) {
         this.restart();
      }

   }

   public void onError(final MediaEncoder.ErrorCode code, final String message) {
      String detail = "errorCode: " + code + "  msg: " + message;
      this.hasError = true;
      this.errorName = code.name();
      // A zero startTime means no error is being timed, so only the first error of a run records
      // the time.
      if (this.startTime == 0L) {
         this.startTime = System.currentTimeMillis();
      }

      if (this.recording && this.active && this.pendingStop) {
         this.restart();
      }

      switch (code) {
         case ERROR_UNKONWN:
         case ERROR_NOT_FOUND_FORMAT:
         case ERROR_NOT_FOUND_CODEC:
         case ERROR_FAILED_ALLOCATE_MEMORY:
         case ERROR_FAILED_CREATE_FILE:
         case ERROR_FAILED_WRITE_HEADER:
         case ERROR_FAILED_ENCODED:
         case ERROR_FAILED_WRITE_FRAME:
         case ERROR_FAILED_WRITE_TRAILER:
            break;
         }

      if (this.errorListener != null) {
         this.handler.post(new Runnable() {
            public void run() {
               errorListener.onError(code, message);
            }
         });
      }

   }

   public void writeFrame(byte[] frame) {
      if (this.encoder != null) {
         synchronized (this) {
            // Counted under the monitor because the timer task resets the count on its own thread;
            // the frame itself is queued outside the lock.
            this.windowCount++;
         }
         this.encoder.queueVideoFrame(frame);
      }

   }

   public synchronized void stopRecording(final boolean restartNow) {
      this.cancelTimer();
      // Stops only an active, recording session; release clears recording, so a stop after release
      // does nothing beyond cancelling the timer.
      if (this.recording && this.active) {
         if (this.encoder != null) {
            this.poorNetworkCount = 0L;
            this.windowCount = 0L;
            this.hasError = false;
            this.errorName = "";
            this.encoder.stopEncoding();
            this.pendingStop = false;
            this.handler.post(new Runnable() {
               public void run() {
                  callback.onStopped();
               }
            });
            // An immediate restart reschedules the timer through checkSegment; otherwise no timer
            // runs until onComplete or onError calls restart.
            if (restartNow) {
               this.restart();
            } else {
               // restart once the encoder reports completion
               this.pendingStop = true;
            }
         }
      }

   }

   /**
    * Writes the bytes and closes the stream even if the write fails; errors are printed, not
    * thrown, and the scan runs only after a successful write.
    */
   public void saveFile(byte[] data, String path, boolean scan) {
      File file = new File(path);

      try {
         FileOutputStream stream = new FileOutputStream(file);
         try {
            stream.write(data, 0, data.length);
            stream.flush();
         } finally {
            stream.close();
         }
         if (scan) {
            this.scanMediaFile(path);
         }
      } catch (FileNotFoundException notFound) {
         notFound.printStackTrace();
      } catch (IOException ioException) {
         ioException.printStackTrace();
      }

   }

   public void setErrorListener(CameraView.RecordingListener errorListener) {
      this.errorListener = errorListener;
   }

   public void setCallback(RecordSessionListener callback) {
      this.callback = callback;
   }

   public synchronized void startRecording(String path) {
      this.active = true;
      this.hasError = false;
      this.errorName = "";
      this.startTime = 0L;
      this.limit = 0L;
      this.pendingStop = false;
      this.recording = true;
      // With limit 30, each window counts at most 300 frames.
      this.limit = 30L;
      this.encoder = new AvEncoder(this.context);
      this.encoder.setOnRecordListener(this.recordListener);
      this.encoder.setOutputPath(path);
      this.encoder.startEncoding(1);
      this.checkSegment();
      this.handler.post(new Runnable() {
         public void run() {
            callback.onStart();
         }
      });
   }

   public synchronized void checkSegment() {
      this.cancelTimer();
      if (this.recording && this.active) {
         if (this.hasError) {
            // give up after errors have persisted for three minutes
            if (System.currentTimeMillis() - this.startTime > 180000L) {
               this.handler.post(new Runnable() {
                  public void run() {
                     callback.onFailed(errorName);
                  }
               });
            } else if (Looper.myLooper() == Looper.getMainLooper()) {
               this.stopRecording(true);
            } else {
               (new Thread(new Runnable() {
                  public void run() {
                     stopRecording(true);
                  }
               })).start();
            }
         } else {
            // evaluate the stream health every ten seconds
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
               public void run() {
                  synchronized (RtspRecorder.this) {
                  if (recording && active) {
                     // Example: 450 frames in a window are counted as 300.
                     if (windowCount > limit * 10L) {
                        windowCount = limit * 10L;
                     }

                     if (hasError) {
                        if (System.currentTimeMillis() - startTime > 180000L) {
                           handler.post(new Runnable() {
                              public void run() {
                                 callback.onFailed(errorName);
                              }
                           });
                        } else {
                           stopRecording(true);
                        }
                     } else {
                        // Multiplying instead of dividing avoids division by zero: above 90% poor
                        // reports stops and waits for completion, and above 60% only warns. With
                        // 300 frames, 280 reports stop the encoder and 200 reports warn. With 0
                        // frames, any report stops it.
                        if (poorNetworkCount * 10L > windowCount * 9L) {
                           stopRecording(false);
                        } else if (poorNetworkCount * 10L > windowCount * 6L) {
                           handler.post(new Runnable() {
                              public void run() {
                                 callback.onNetworkPoor(errorName);
                              }
                           });
                        }

                        poorNetworkCount = 0L;
                        // A healthy window clears the error clock, so the three-minute limit
                        // covers only errors that persist.
                        startTime = 0L;
                     }

                     windowCount = 0L;
                  }
                  }
               }
            }, 10000L, 10000L);
         }
      }

   }

   public synchronized void cancelTimer() {
      if (this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }

   }

   /**
    * Clearing recording first keeps the timer task and onComplete from restarting the encoder.
    */
   public synchronized void release() {
      if (this.recording) {
         this.recording = false;
         if (this.encoder != null) {
            this.encoder.stopEncoding();
         }

         this.cancelTimer();
      }

   }
}
