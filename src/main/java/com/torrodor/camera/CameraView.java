/*
 * A TextureView that owns one android.hardware.Camera. It opens the camera once its surface
 * texture exists and CAMERA permission is granted, picks preview and picture sizes in
 * configureParameters, and drives photo capture, tap and continuous focus, zoom, flash, exposure
 * and face detection. Video runs on one of two paths: startMediaRecorder and stopRecording use
 * MediaRecorder, while startVideoRecording and startLiveStreaming hand a MediaProfile to a
 * VideoRecorder whose MediaEncoder callbacks (onComplete, onError, onAbnormal) come back here. The
 * flags recorderRunning, recordSessionActive and liveStreaming together tell which path is active,
 * and two Timers check storage and live-stream health every 10 seconds. Each reopen in openCamera,
 * switchCamera and restartCamera repeats configureParameters, setFlashMode, texture binding,
 * preview start and then face detection, in that order.
 */
package com.torrodor.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import app.device.DeviceReport;
import app.device2.DirectoryConfig;
import app.device2.SoundPlayer;
import app.device2.TimestampFormatter;
import app.media.recorder.VideoRecorder;

import com.torrodor.camera.face.FaceBounds;
import com.torrodor.lib.AppSettings;
import com.torrodor.lib.FeatureFlags;
import com.torrodor.lib.PrefUtils;
import com.torrodor.ui.PermissionUtils;

import com.galnovio.media.record.MediaEncoder;
import com.galnovio.media.record.MediaProfile;
import com.galnovio.objectdetect.FaceDetect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.imgproc.Imgproc;

public class CameraView extends TextureView implements TextureView.SurfaceTextureListener, CameraSettings.OnCancelListener,
        Camera.PreviewCallback, MediaEncoder.OnRecordListener {

    /**
     * Static, so every instance shares it: setFlashMode rewrites it for the current camera, and it
     * is true only when that camera reports at least one flash mode.
     */
    public static boolean flashSupported;
    // Makers whose hardware face detection is used; null means every model of that maker
    private static final HashMap<String, String[]> faceDetectDevices = new HashMap<String, String[]>() {{
        put("GIGABYTE".toLowerCase(), null);
        put("Asus".toLowerCase(), null);
        put("GPLUS".toLowerCase(), new String[]{"M60C"});
        put("Meizu".toLowerCase(), null);
        put("OnePlus".toLowerCase(), null);
        put("ZOPO".toLowerCase(), new String[]{"ZP952"});
        put("Sony".toLowerCase(), new String[]{"E6853", "E6553", "F8132", "F8332"});
        put("Foxconn International Holdings Limited".toLowerCase(), new String[]{"InFocus M320"});
        put("Coolpad".toLowerCase(), new String[]{"8676-M01"});
        put("Xiaomi".toLowerCase(), new String[]{"2013023", "Redmi Note 2", "Redmi Note 7"});
        put("HTC".toLowerCase(), new String[]{"HTC One S9", "HTC One M9PLUS", "HTC Desire 10 pro"});
        put("Huawei".toLowerCase(), null);
        put("samsung".toLowerCase(), new String[]{"SM-G9600", "SM-N9608", "SM-A715F"});
        put("OPPO".toLowerCase(), null);
    }};
    /**
     * Fallbacks for the two software tracking preferences when they have never been stored;
     * isFaceTrackingEnabled and isStickFaceTrackingEnabled return these.
     */
    private static boolean defaultFaceTracking = false;
    private static boolean defaultStickFaceTracking = false;

    /**
     * Opened in init from the "TorroDor" file, the same file that the static preference helpers
     * and configureParameters write to.
     */
    private SharedPreferences preferences;
    /**
     * Free bytes minus a 100,000,000-byte margin; startMediaRecorder passes it to
     * MediaRecorder.setMaxFileSize.
     */
    private long startStorageBytes;
    /**
     * Three independent listeners. onPreviewFrame calls each non-null one with every preview
     * frame, in first, second, third order.
     */
    private PreviewFrameListener firstFrameListener;
    private PreviewFrameListener secondFrameListener;
    private PreviewFrameListener thirdFrameListener;
    /**
     * Always this view. It is set in init and given to each VideoRecorder, so encoder events come
     * back to onComplete, onError and onAbnormal.
     */
    private MediaEncoder.OnRecordListener recordListener;
    /**
     * Starts with File.separator and ends in .mp4. It is appended to DirectoryConfig.videoDir for
     * the video, and mapped to videoIconDir with .jpg for the thumbnail.
     */
    private String currentFileName;
    /**
     * Encoder-based recorder, created anew by each startVideoRecording or startLiveStreaming; the
     * MediaRecorder path uses mediaRecorder instead.
     */
    private VideoRecorder videoRecorder;
    private SoundPlayer captureCallback;
    /**
     * Sizes of the chosen aspect from configureParameters, sorted widest first. Entries 0 to 2
     * back the picture quality choices.
     */
    private ArrayList<Camera.Size> pictureSizes;
    private Timer loopTimer;
    private ArrayList<Camera.Size> previewSizes;
    /**
     * Every preview size the camera reports. Both chooseSizeByRatio and
     * MediaProfile.getSupportedMediaProfiles search this list.
     */
    private List<Camera.Size> previewSizeList;
    /**
     * OpenCV detectors created by startFaceDetectionPreview: this one for upright 640x480 frames,
     * faceDetectorRotated for 480x640 frames rotated by 90 or 270 degrees.
     */
    private FaceDetect faceDetector;
    /**
     * Preview size chosen in configureParameters or setPictureSizeMode. pauseRecording,
     * stopFaceDetectionPreview and updatePreviewSize go back to it after recording or tracking
     * forced another size.
     */
    private Camera.Size previewSize;
    private FaceDetect faceDetectorRotated;
    DisplayMetrics mDisplayMetrics;
    private PreviewSizeListener previewSizeListener;
    /**
     * Records whether hardware face detection was started on a device listed in faceDetectDevices,
     * so that updateFaceDetection neither starts it twice nor stops it when it is not running.
     */
    private boolean faceDetectingFlag;
    private DetectionListener detectionListener;
    /**
     * Source of the location used for picture GPS data and EXIF; init enables it and stopLocation
     * disables it.
     */
    private CameraSettings locationHelper;
    /**
     * Bluetooth audio helper. Recording starts SCO for headset audio, and stopping or failing to
     * start a recording ends it.
     */
    private BluetoothHelper audioHelper;
    /**
     * Crop mode for pictures. With FeatureFlags.active and a value other than empty or "default",
     * pictureCallback crops each JPEG and the preview is held at 16:9.
     */
    private String pictureSizeMode;
    /**
     * recordTimer runs the live-stream health check and loopTimer runs the storage check. Each is
     * cancelled and nulled before it is created again.
     */
    private Timer recordTimer;
    private CaptureListener captureListener;
    private FaceListener faceListener;
    private PanoramaListener panoramaListener;
    /**
     * Time of the first encoder error since the last healthy timer tick, 0 meaning none. The
     * live-stream check gives up once this is more than three minutes old.
     */
    private long errorStartTime;
    private ZoomListener zoomListener;
    private RecordStatusListener recordStatusListener;
    private RecordingListener recordingListener;
    private RectF detectRect;
    private FaceStateListener faceStateListener;
    /**
     * Told of live-stream start, stop, restart, failure and poor network, always through runOnUi.
     */
    private RecordSessionListener recordSessionListener;
    private CaptureController captureController;
    /**
     * Null while released. Every reopen assigns it and releaseCamera clears it, which also turns
     * pending delayed callbacks into no-ops.
     */
    public Camera camera;
    /**
     * The first texture received. It is kept so that a recreated view surface can be handed the
     * same texture and each reopened camera can draw into it.
     */
    private SurfaceTexture surfaceTexture;
    private Activity activity;
    /**
     * Used both as the id for Camera.open and compared with CameraInfo facing constants; 1 also
     * selects the front-camera quality settings.
     */
    private int cameraId;
    private List<String> focusModes;
    /**
     * Quality ids as strings, in the order 2160P, 1080P, 720P, 480P, holding only those the camera
     * supports. Its size decides which CamcorderProfile ids getCameraParams and startMediaRecorder
     * use.
     */
    private ArrayList<String> profileNames;
    private MediaRecorder mediaRecorder;
    private TimestampFormatter fileNameGenerator;
    /**
     * Largest width and largest height among the kept picture sizes, each tracked on its own,
     * starting from 320 and 240. Used when the quality index has no list entry.
     */
    int pictureWidth;
    /**
     * View size set by setPreviewSize so that the preview covers the whole screen; layoutPreview
     * positions it.
     */
    private int layoutWidth;
    int pictureHeight;
    private int layoutHeight;
    /**
     * Capability flags that configureParameters fills in from the open camera's parameters.
     */
    public boolean continuousPictureSupported = false;
    public boolean autoExposureLockSupported = false;
    public boolean autoWhiteBalanceLockSupported = false;
    public boolean zoomSupported = false;
    /**
     * Set by the camera screen while its video face-tracking mode is on; the remote's face and
     * camera keys then only toggle tracking.
     */
    public boolean faceMode = false;
    /**
     * Current zoom step, kept between 0 and maxZoom by the zoom methods. configureParameters
     * reloads both from the camera when zoom is supported.
     */
    private int zoomIndex = 0;
    private int maxZoom = 0;
    /**
     * True while either recording path runs: MediaRecorder (recordSessionActive false) or
     * VideoRecorder (recordSessionActive true, with liveStreaming true for a live stream).
     */
    public boolean recorderRunning = false;
    private boolean recordSessionActive = false;
    private boolean liveStreaming = false;
    /**
     * 1 auto, 2 on, 3 off, as setFlashMode reads it. It changes only when the camera supports the
     * requested mode.
     */
    private int flashMode = 1;
    /**
     * Cleared before each takePicture and set again in the picture callbacks, so a second capture
     * request is ignored until the first JPEG arrives.
     */
    private boolean pictureReady = true;
    /**
     * JPEG rotation from updateRotation. It is also the recorder orientation, the rotation
     * savePicture checks, and the angle frames are turned by for software face detection.
     */
    private int orientationDegrees = 0;
    /**
     * Touch gesture state used in onTouchEvent: 0 idle, 1 one finger down, 2 pinch in progress.
     */
    private int orientationDegreesValue = 0;
    /**
     * Finger spacing at the last zoom step of a pinch; every zoom step moves this baseline.
     */
    private float pinchStartDistance = 1.0F;
    /**
     * Defaults that init replaces with the display metrics; setPreviewSize fits the preview to
     * these.
     */
    private int screenWidth = 1920;
    private int screenHeight = 1080;
    private boolean faceDetectionEnabled = false;
    /**
     * Live-stream counters for one 10-second window: poor-network events from onAbnormal, frames
     * from onPreviewFrame, and the profile frame rate that caps frameCount.
     */
    private long poorNetworkCount = 0L;
    private long frameCount = 0L;
    private long frameRate = 0L;
    /**
     * onError sets encoderError and errorCodeNameValue. stopPending marks a live stream stopped by
     * finishRecording(false) that onComplete or onError must restart.
     */
    private boolean encoderError = false;
    private boolean stopPending = false;
    private String errorCodeNameValue = "";
    public boolean useBackCameraFirst = false;
    /**
     * False until the first successful open. The first open picks the camera from the camera count
     * and useBackCameraFirst; later opens reuse cameraId.
     */
    private boolean cameraOpenedOnce = false;

    /**
     * Passes hardware face results straight to faceListener. The same object is given to each
     * reopened camera and to the DeviceHelper preview-size calls.
     */
    private Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (faceListener != null) {
                faceListener.onFacesDetected(faces, camera);
            }
        }
    };

    /**
     * Passed as the raw-image callback of takePicture, so it runs before the JPEG callback. It
     * plays sound 1 unless the Shutter_Sound preference is true.
     */
    Camera.PictureCallback shutterCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (!preferences.getBoolean("Shutter_Sound", false) && captureCallback != null) {
                captureCallback.playSound(1);
            }
        }
    };

    /**
     * JPEG callback of takePictureWithLocation. The flag is cleared first, so the
     * updateFaceDetection(true, 2) call at the end can start detection again on the restarted
     * preview.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            setFaceDetectingFlag(CameraView.this, false);
            if (FeatureFlags.active && !TextUtils.isEmpty(pictureSizeMode) && !"default".equals(pictureSizeMode)) {
                // Crop the picture to the selected picture mode
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                int w = bitmap.getWidth(), h = bitmap.getHeight();
                // CameraSize.applyMode turns the full decoded size into the crop rectangle for
                // pictureSizeMode. The crop is re-encoded at JPEG quality 100, so data now holds
                // the cropped image.
                CameraSize p = new CameraSize(w, h);
                p.applyMode(pictureSizeMode);
                bitmap = Bitmap.createBitmap(bitmap, p.getX(), p.getY(), p.getWidth(), p.getHeight());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                data = bos.toByteArray();

                bitmap.recycle();
                System.gc();
            }

            // Preview stops when a picture is taken, so it is restarted before the data is handed
            // on.
            camera.startPreview();
            if (captureListener != null) {
                captureListener.onPictureData(data);
            }
            // pictureReady goes back to true only here, after the preview restarts, so the next
            // capture request is accepted from this point.
            pictureReady = true;
            updateFaceDetection(true, 2);
        }
    };

    /**
     * JPEG callback of takePanoramaPicture. Unlike pictureCallback it never crops. On
     * OutOfMemoryError or NullPointerException, including a null panoramaListener, it only resets
     * pictureReady so later captures are not blocked.
     */
    public Camera.PictureCallback panoramaCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            setFaceDetectingFlag(CameraView.this, false);
            try {
                camera.startPreview();
                panoramaListener.onPanoramaPicture(data);
                pictureReady = true;
                updateFaceDetection(true, 2);
            } catch (OutOfMemoryError e) {
                logError(CameraView.this, "picturePanorama OutOfMemoryError" + e);
                pictureReady = true;
            } catch (NullPointerException e) {
                logError(CameraView.this, "picturePanorama NullPointerException" + e);
                pictureReady = true;
            }
        }
    };

    /**
     * Empty. configureParameters registers it only when it sets continuous picture focus.
     */
    Camera.AutoFocusMoveCallback autoFocusMoveCallback = new Camera.AutoFocusMoveCallback() {
        @Override
        public void onAutoFocusMoving(boolean start, Camera camera) {
        }
    };

    /**
     * Handles two error codes and ignores every other code. stopRecording runs first, so the
     * recorder is stopped and the camera reopened before the listener hears of it.
     */
    MediaRecorder.OnErrorListener recorderErrorListener = new MediaRecorder.OnErrorListener() {

        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
                stopRecording();
                logError(CameraView.this, "MEDIA_RECORDER_ERROR_UNKNOWN");
                if (recordStatusListener != null) {
                    recordStatusListener.onRecordStopped();
                }
            } else if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
                stopRecording();
                logError(CameraView.this, "MEDIA_ERROR_SERVER_DIED");
                if (recordStatusListener != null) {
                    recordStatusListener.onRecordStopped();
                }
            }
        }
    };

    /**
     * Reaching the maximum duration reports onRecordStopped. Reaching the maximum file size (the
     * limit startMediaRecorder sets from free storage) reports onFileSizeLimit. stopRecording runs
     * only while recorderRunning is true.
     */
    MediaRecorder.OnInfoListener recorderInfoListener = new MediaRecorder.OnInfoListener() {

        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                if (recorderRunning) {
                    stopRecording();
                }
                if (recordStatusListener != null) {
                    recordStatusListener.onRecordStopped();
                }
                logError(CameraView.this, "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
            } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                if (recorderRunning) {
                    stopRecording();
                }
                logError(CameraView.this, "MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
                if (recordStatusListener != null) {
                    recordStatusListener.onFileSizeLimit();
                }
            }
        }
    };

    /**
     * Blink timing that torchBlinkTask reads on each run; volatile so another thread can change it
     * between runs. With the defaults one run lasts about 10 + 990 ms.
     */
    public volatile int torchOnMs = 10;
    public volatile int torchOffMs = 990;
    public volatile int torchPauseMs = 390;

    /**
     * Does one torch on/off cycle and returns; the caller repeats it. It sleeps whatever thread
     * runs it for torchOnMs plus torchOffMs.
     */
    public volatile Runnable torchBlinkTask = new Runnable() {
        @Override
        public void run() {
            // Local copy, so a release that nulls the field mid-run does not change which camera
            // this cycle talks to.
            Camera currentCamera = camera;
            if (currentCamera == null)
                return;

            // Both parameter sets are built up front so each switch is a single setParameters
            // call. A RuntimeException from getParameters or setParameters ends that blink.
            try {
                Camera.Parameters paramsTorch = currentCamera.getParameters();
                Camera.Parameters paramsNoTorch = currentCamera.getParameters();

                paramsTorch.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                paramsNoTorch.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                // Torch on
                currentCamera.setParameters(paramsTorch);
                Thread.sleep(torchOnMs);

                // Torch off
                currentCamera.setParameters(paramsNoTorch);
                Thread.sleep(torchOffMs);
            } catch (InterruptedException ex) {
                logError(CameraView.this, "InterruptedException");
            } catch (RuntimeException e) {
                logError(CameraView.this, "RuntimeException");
            }
        }
    };

    /**
     * Applies the stored flashMode to the current camera again.
     */
    public volatile Runnable refocusTask = new Runnable() {
        @Override
        public void run() {
            setFlashMode(flashMode);
        }
    };

    /**
     * Set by requestOneShotFrame. The next onPreviewFrame clears it and turns that frame into a
     * JPEG.
     */
    private boolean pendingFrameSave = false;
    private boolean paused = false;
    /**
     * For liveProfileType, 3 picks the high live profile, 2 the normal one and any other value the
     * default; startLiveStreaming reads it.
     */
    private int liveProfileType = 1;
    private boolean liveRtmpEnabled = false;
    /**
     * Software tracking mode, set by startFaceDetectionPreview and cleared by
     * stopFaceDetectionPreview. While it is on, preview and record profiles stay at 640x480 and
     * the preview size is only reported, not laid out.
     */
    private boolean preferFrontCamera = false;

    /**
     * Both constructors end in init, which casts the context to Activity, so inflating with any
     * other context throws ClassCastException.
     */
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Writes the thumbnail into the icon folder: in path, DirectoryConfig.videoDir becomes
     * videoIconDir and ".mp4" becomes ".jpg" (replace changes every occurrence). JPEG quality is
     * 90, and failures are only printed.
     */
    private void saveBitmapAsJpeg(Bitmap bitmap, String path) {
        String dir = path.replace(DirectoryConfig.videoDir, DirectoryConfig.videoIconDir);
        File file = new File(dir.replace(".mp4", ".jpg"));
        file.getAbsolutePath();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the software face tracking choice with apply(), so the write completes in the
     * background; isFaceTrackingEnabled reads it back.
     */
    public static void setSwFaceTrackingPref(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("IsChoiceSWFaceTracking", enabled).apply();
    }

    public static void setSwStickFaceTrackingPref(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("IsChoiceSWStickFaceTracking", enabled).apply();
    }

    /**
     * True only when configureParameters stored a non-zero max and min for the camera; a 0 in
     * either means there is no compensation range.
     */
    private boolean hasExposureCompensation() {
        int max = preferences.getInt("ExposureCompensation_Max", 0);
        int min = preferences.getInt("ExposureCompensation_Min", 0);
        return max != 0 && min != 0;
    }

    /**
     * Checks every camera id and reports whether any has the given CameraInfo facing value.
     */
    private boolean hasCameraFacing(int targetFacing) {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (targetFacing == cameraInfo.facing)
                return true;
        }
        return false;
    }

    /**
     * Runs right after each open with that camera's parameters, before the preview starts. It
     * reads this.camera, so camera must already hold the opened instance. It chooses the preview
     * size and collects picture sizes and quality profiles. It sets focus, white balance, fps and
     * picture size on parameters and stores the exposure limits. Rotation and display orientation
     * go straight to the camera, and parameters are applied once, at the end.
     */
    private void configureParameters(Camera.Parameters parameters) {
        pictureWidth = 320;
        int videoMaxHeight = 240;
        pictureHeight = 240;
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        int displayWidth = mDisplayMetrics.widthPixels;
        float ratio43 = (float) 320 / 240;

        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> videoRecordSizes = parameters.getSupportedVideoSizes();
        // Some cameras return null for video sizes; the preview sizes are scanned in their place
        // then.
        if (videoRecordSizes == null) {
            videoRecordSizes = supportedPreviewSizes;
        }
        previewSizeList = supportedPreviewSizes;
        if (supportedPreviewSizes != null) {
            for (int i = 0; i < previewSizeList.size(); i++) {
                Camera.Size line = previewSizeList.get(i);
            }
            // Crop modes always get a 16:9 preview. Otherwise the ratio comes from the
            // PicPreviewSize_Width and PicPreviewSize_Height preferences, 16:9 by default.
            if (FeatureFlags.active && !TextUtils.isEmpty(pictureSizeMode) && !"default".equals(pictureSizeMode)) {
                if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                    previewSize = chooseSizeByRatio(previewSizeList, 16, 9);
                } else {
                    previewSize = chooseSizeByRatio(previewSizeList, 16, 9);
                }
            } else {
                int ratioW = getContext().getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("PicPreviewSize_Width", 16);
                int ratioH = getContext().getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("PicPreviewSize_Height", 9);
                previewSize = chooseSizeByRatio(previewSizeList, ratioW, ratioH);
            }
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            setPreviewSize(previewSize.width, previewSize.height);
        }

        // Picture sizes of 16:9, falling back to 4:3
        pictureSizes = new ArrayList<Camera.Size>();
        for (int i = 0; i < supportedPictureSizes.size(); i++) {
            Camera.Size line = supportedPictureSizes.get(i);
            // Integer cross-multiplication tests for exactly 16:9: 1920x1080 gives 17280 on both
            // sides. The 4:3 fallback below uses float division compared with 320/240.
            if (line.width * 9 == line.height * 16) {
                pictureWidth = pictureWidth > line.width ? pictureWidth : line.width;
                pictureHeight = pictureHeight > line.height ? pictureHeight : line.height;
                pictureSizes.add(line);
            }
        }
        if (pictureSizes.size() == 0) {
            for (int i = 0; i < supportedPictureSizes.size(); i++) {
                Camera.Size line = supportedPictureSizes.get(i);
                if ((float) line.width / line.height == ratio43) {
                    pictureWidth = pictureWidth > line.width ? pictureWidth : line.width;
                    pictureHeight = pictureHeight > line.height ? pictureHeight : line.height;
                    pictureSizes.add(line);
                }
            }
        }

        previewSizes = new ArrayList<Camera.Size>();
        int previewMaxWidth = 320;
        int previewMaxHeight = 240;
        for (int i = 0; i < supportedPreviewSizes.size(); i++) {
            Camera.Size line = supportedPreviewSizes.get(i);
            if ((float) line.width / line.height == ratio43) {
                previewMaxWidth = previewMaxWidth > line.width ? previewMaxWidth : line.width;
                previewMaxHeight = previewMaxHeight > line.height ? previewMaxHeight : line.height;
                previewSizes.add(line);
            }
        }

        int videoMaxWidth = 320;
        for (int i = 0; i < videoRecordSizes.size(); i++) {
            Camera.Size line = videoRecordSizes.get(i);
            if (line.width <= 1920) {
                videoMaxWidth = videoMaxWidth > line.width ? videoMaxWidth : line.width;
                videoMaxHeight = videoMaxHeight > line.height ? videoMaxHeight : line.height;
            }
        }

        // Each comparator subtracts widths, sorting widest first. Collections.sort is stable, so
        // sizes of equal width keep their list order.
        Collections.sort(pictureSizes, new Comparator<Camera.Size>() {
            public int compare(Camera.Size first, Camera.Size second) {
                return second.width - first.width;
            }
        });
        Collections.sort(previewSizes, new Comparator<Camera.Size>() {
            public int compare(Camera.Size first, Camera.Size second) {
                return second.width - first.width;
            }
        });

        // CamcorderProfile qualities 8, 6, 5 and 4 are 2160P, 1080P, 720P and 480P. Only those
        // this camera has are kept, best first.
        ArrayList<String> temp = new ArrayList<String>();
        if (CamcorderProfile.hasProfile(cameraId, 8)) {//QUALITY_2160P
            temp.add(Integer.toString(8));
        }
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
            temp.add(Integer.toString(CamcorderProfile.QUALITY_1080P));
        }
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
            temp.add(Integer.toString(CamcorderProfile.QUALITY_720P));
        }
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            temp.add(Integer.toString(CamcorderProfile.QUALITY_480P));
        }
        profileNames = temp;

        focusModes = parameters.getSupportedFocusModes();
        List<Integer> pictureFormats = parameters.getSupportedPictureFormats();
        // continuousPictureSupported decides the focus mode set below and whether the focus-move
        // callback is registered.
        continuousPictureSupported = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

        // JPEG output is requested only when the camera lists it; otherwise the camera keeps its
        // picture format.
        int size = pictureFormats.size();
        for (int i = 0; i < size; i++) {
            int format = pictureFormats.get(i);
            if (format == ImageFormat.JPEG) {
                parameters.setPictureFormat(ImageFormat.JPEG);
            }
        }

        int maxFocusAreas = parameters.getMaxNumFocusAreas();
        if (maxFocusAreas > 0) {
            List<String> supportedFocus = parameters.getSupportedFocusModes();
            if (supportedFocus != null) {
                supportedFocus.indexOf(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        parameters.getMaxNumMeteringAreas();
        autoExposureLockSupported = parameters.isAutoExposureLockSupported();
        autoWhiteBalanceLockSupported = parameters.isAutoWhiteBalanceLockSupported();
        zoomSupported = parameters.isZoomSupported();
        List<String> whiteBalancelist = parameters.getSupportedWhiteBalance();
        List<String> antibanding = parameters.getSupportedAntibanding();
        if (zoomSupported) {
            zoomIndex = parameters.getZoom();
            maxZoom = parameters.getMaxZoom();
        }

        // Picks the fps range with the largest sum of minimum and maximum. Of [15000,30000] and
        // [30000,30000] the second wins, because 60000 > 45000. On a tie the earlier range stays.
        List<int[]> fpsList = parameters.getSupportedPreviewFpsRange();
        int[] initialFps = null;
        for (int i = 0; i < fpsList.size(); i++) {
            int[] range = fpsList.get(i);
            if (initialFps == null || range[0] + range[1] > initialFps[0] + initialFps[1]) {
                initialFps = range;
            }
        }
        if (initialFps != null) {
            parameters.setPreviewFpsRange(initialFps[0], initialFps[1]);
            int maxFps = 1000000 / (initialFps[1] + initialFps[0]);
        } else {
            parameters.getPreviewFpsRange(new int[2]);
        }

        // Three device groups. The one model matched first gets centred focus areas, plus a
        // delayed autofocus at the end. The listed makers get auto white balance, and continuous
        // picture focus where available. One further maker gets edof or infinity focus,
        // antibanding off and daylight white balance. All other devices keep the camera defaults.
        if (isSamsungG900()) {
            setFocusAreas(parameters, getWidth() / 2, getHeight() / 2);
        } else if (DeviceReport.manufacturer.equalsIgnoreCase("samsung")
                || DeviceReport.manufacturer.equalsIgnoreCase("HTC")
                || DeviceReport.manufacturer.equalsIgnoreCase("Sony")
                || DeviceReport.manufacturer.equalsIgnoreCase("Asus")
                || DeviceReport.manufacturer.equalsIgnoreCase("Xiaomi")
                || DeviceReport.manufacturer.equalsIgnoreCase("Huawei")
                || DeviceReport.manufacturer.equalsIgnoreCase("Honor")
                || DeviceReport.manufacturer.equalsIgnoreCase("GIGABYTE")
                || DeviceReport.manufacturer.equalsIgnoreCase("OPPO")
                || DeviceReport.manufacturer.equalsIgnoreCase("OnePlus")
                || DeviceReport.manufacturer.equalsIgnoreCase("ZOPO")
                || DeviceReport.manufacturer.equalsIgnoreCase("TCL")) {
            if (whiteBalancelist != null && whiteBalancelist.size() > 0
                    && whiteBalancelist.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }
            if (continuousPictureSupported) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                this.camera.setAutoFocusMoveCallback(autoFocusMoveCallback);
            } else {
                this.camera.setAutoFocusMoveCallback(null);
            }
        } else if (DeviceReport.manufacturer.equalsIgnoreCase("Lenovo")) {
            if (focusModes != null && focusModes.contains("edof"))
                parameters.setFocusMode("edof");
            else {
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            }
            if (antibanding != null && antibanding.contains(Camera.Parameters.ANTIBANDING_OFF))
                parameters.setAntibanding(Camera.Parameters.ANTIBANDING_OFF);
            if (whiteBalancelist != null && whiteBalancelist.contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT))
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
        }

        // The JPEG rotation from updateRotation goes to the camera through its own copy of the
        // parameters.
        int degrees = orientationDegrees;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setRotation(degrees);
            camera.setParameters(params);
        }

        if (activity != null && camera != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            // Display orientation from the sensor angle and the screen rotation. A back sensor at
            // 90 with the screen at 90 gives (90 - 90 + 360) % 360 = 0. A front sensor at 270 with
            // the screen at 0 gives 270, then (360 - 270) % 360 = 90 for the mirror.
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            int degreesTemp = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degreesTemp = 0;
                    break;
                case Surface.ROTATION_90:
                    degreesTemp = 90;
                    break;
                case Surface.ROTATION_180:
                    degreesTemp = 180;
                    break;
                case Surface.ROTATION_270:
                    degreesTemp = 270;
                    break;
            }
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degreesTemp) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degreesTemp + 360) % 360;
            }
            camera.setDisplayOrientation(result);
        }

        // Quality index 0, 1 or 2 from the front or back setting. With three or more sizes it
        // picks the first, second or third widest. With two, 0 uses pictureWidth x pictureHeight
        // and 1 or 2 picks one of the two sizes. With fewer it always uses pictureWidth x
        // pictureHeight. Any other index leaves the picture size unchanged.
        int pictureSizeIndex = (cameraId == 1 ? AppSettings.getPictureQualityFront(getContext())
                : AppSettings.getPictureQuality(getContext()));
        if (pictureSizes.size() >= 3) {
            if (pictureSizeIndex == 0) {
                parameters.setPictureSize(pictureSizes.get(0).width, pictureSizes.get(0).height);
            } else if (pictureSizeIndex == 1) {
                parameters.setPictureSize(pictureSizes.get(1).width, pictureSizes.get(1).height);
            } else if (pictureSizeIndex == 2) {
                parameters.setPictureSize(pictureSizes.get(2).width, pictureSizes.get(2).height);
            }
        } else if (pictureSizes.size() == 2) {
            if (pictureSizeIndex == 0) {
                parameters.setPictureSize(pictureWidth, pictureHeight);
            } else if (pictureSizeIndex == 1) {
                parameters.setPictureSize(pictureSizes.get(0).width, pictureSizes.get(0).height);
            } else if (pictureSizeIndex == 2) {
                parameters.setPictureSize(pictureSizes.get(1).width, pictureSizes.get(1).height);
            }
        } else {
            parameters.setPictureSize(pictureWidth, pictureHeight);
        }

        // Store the exposure compensation range for the exposure settings
        if (camera != null) {
            Camera.Parameters param = camera.getParameters();
            int exMax = param.getMaxExposureCompensation();
            int exMin = param.getMinExposureCompensation();
            float exStep = param.getExposureCompensationStep();
            // The limits are saved only when both are non-zero. hasExposureCompensation applies
            // the same rule when later opens restore ExposureValue.
            if (exMax != 0 && exMin != 0) {
                PrefUtils.savePreference(activity, "TorroDor", "ExposureCompensation_Max", exMax, false);
                PrefUtils.savePreference(activity, "TorroDor", "ExposureCompensation_Min", exMin, false);
                PrefUtils.savePreference(activity, "TorroDor", "ExposureCompensation_Step", exStep, false);
            }
        }

        // Every choice collected in parameters takes effect here. A value the camera rejects makes
        // setParameters throw RuntimeException; in openCamera its RuntimeException handler catches
        // it.
        camera.setParameters(parameters);

        // For the one model matched first, a centred autofocus through AutoFocusTask is posted 500
        // ms later on the view's handler.
        if (isSamsungG900()) {
            getHandler().postDelayed(new AutoFocusTask(this, true, null), 500L);
        }
    }

    /**
     * Deletes the file only if it exists; a failed delete is ignored.
     */
    private void deleteFile(String path) {
        File file = new File(path);
        if (file.exists())
            file.delete();
    }

    /**
     * Restarts a live stream after a stop. It clears the error and network counters and
     * stopPending, starts the recorder with start(1), tells recordSessionListener on the UI thread
     * and schedules the health timer again. The encoderError check skips onRestart only when an
     * onError during start has already set it.
     */
    private void resetRecordingState() {
        encoderError = false;
        poorNetworkCount = 0L;
        frameCount = 0L;
        errorCodeNameValue = "";
        stopPending = false;
        videoRecorder.start(1);
        if (!encoderError) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    recordSessionListener.onRestart();
                }
            });
        }
        scheduleRecordingTimer();
    }

    /**
     * Returns true when it changed the mode on parameters, which are not applied yet. Returns
     * false when the mode is already set or no fallback exists. Fallback order: the requested
     * mode, edof, infinity, then auto with centred focus areas.
     */
    private boolean trySetFocusMode(Camera.Parameters parameters, String mode) {
        if (!mode.equals(parameters.getFocusMode())) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes.contains(mode)) {
                parameters.setFocusMode(mode);
                return true;
            } else if (focusModes.contains("edof")) {
                parameters.setFocusMode("edof");
                return true;
            } else if (focusModes.contains("infinity")) {
                parameters.setFocusMode("infinity");
                return true;
            } else if (focusModes.contains("auto")) {
                setFocusAreas(parameters, getWidth() / 2, getHeight() / 2);
                parameters.setFocusMode("auto");
                return true;
            }
        }
        return false;
    }

    /**
     * Announces the file through the media-scanner broadcast, then through
     * ExifHelper.scanAndInsert.
     */
    private void scanMediaFile(String path) {
        Intent scanMedia = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanMedia.setData(Uri.fromFile(new File(path)));
        activity.sendBroadcast(scanMedia);
        ExifHelper.scanAndInsert(activity, new String[]{path}, true);
    }

    // Maps a view point to a camera area rect in the -1000..1000 coordinate space
    private Rect computeFocusRect(float x, float y, float coefficient) {
        // The axes are crossed: the tap's y across the view height becomes the area x, and x
        // across the width becomes the area y. For a 1080x1920 view, a tap at (540, 960) with
        // coefficient 1 maps both to 0, with size 300 and half 150, so the rect is (-150, -150,
        // 150, 150).
        float areaX = y / getHeight() * 2000.0F - 1000.0F;
        float areaY = x / getWidth() * 2000.0F - 1000.0F;
        int areaSize = Float.valueOf(coefficient * 300.0F).intValue();
        Rect rect = new Rect();
        // Halving is integer division: coefficient 1.5 gives size 450 and half 225.
        float half = areaSize / 2;
        int left = (int) (areaX - half);
        // top starts at its upper clamp, 1000 - size, and keeps it when the centred value lies
        // above that. Both left and top are clamped so the square stays inside -1000..1000.
        int top = 1000 - areaSize;
        if (left > 1000 - areaSize) {
            left = 1000 - areaSize;
        } else if (left < -1000) {
            left = -1000;
        }
        rect.left = left;
        int topValue = (int) (areaY - half);
        if (topValue <= 1000 - areaSize) {
            if (topValue < -1000) {
                top = -1000;
            } else {
                top = topValue;
            }
        }
        rect.top = top;
        rect.right = rect.left + areaSize;
        rect.bottom = top + areaSize;
        return rect;
    }

    /**
     * Returns null for a null list. The first pass keeps sizes within 0.1 of the target ratio; a
     * candidate replaces the current pick only if its height is at least as close to targetHeight
     * and it is strictly wider. For a 16:9 target, [1280x720, 1920x1080] yields 1280x720, since a
     * height gap of 1071 beats 711. Reversed, 1920x1080 is kept. With no ratio match, the first
     * size with the smallest height gap wins.
     */
    private Camera.Size chooseSizeByRatio(List<Camera.Size> sizes, int targetWidth, int targetHeight) {
        double targetRatio = (double) targetWidth / targetHeight;
        Camera.Size optimalSize = null;
        if (sizes == null) {
            return null;
        }
        int maxWidth = 0;
        double minDiff = Double.MAX_VALUE;
        double minHeightDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (Math.abs((double) size.width / size.height - targetRatio) > 0.1
                    || !(Math.abs(size.height - targetHeight) <= minHeightDiff)
                    || size.width <= maxWidth) {
                continue;
            }
            minHeightDiff = Math.abs(size.height - targetHeight);
            maxWidth = size.width;
            optimalSize = size;
        }
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    minDiff = Math.abs(size.height - targetHeight);
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }

    /**
     * Caches the activity, preferences, display metrics and screen size, makes this view its own
     * surface listener, enables locationHelper and connects the BluetoothHelper singleton. The
     * camera itself opens later, when onSurfaceTextureAvailable fires.
     */
    private void init(Context context) {
        activity = (Activity) context;
        preferences = activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        mDisplayMetrics = com.blankj.utilcode.util.DeviceHelper.getDisplayMetrics(context);
        activity.getPackageManager().hasSystemFeature("android.hardware.camera.autofocus");
        fileNameGenerator = new TimestampFormatter();
        setSurfaceTextureListener(this);
        locationHelper = new CameraSettings(activity, this);
        locationHelper.setEnabled(true);
        activity.getWindow().getWindowManager().getDefaultDisplay().getRealSize(new Point());
        DisplayMetrics metrics = com.blankj.utilcode.util.DeviceHelper.getDisplayMetrics(context);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        if (detectRect == null) {
            detectRect = new RectF();
        }
        recordListener = this;
        audioHelper = BluetoothHelper.Holder.instance;
        audioHelper.init(context, this);
    }

    /**
     * True when software face tracking was chosen; updateFaceDetection then leaves hardware
     * detection alone.
     */
    public static boolean isFaceTrackingEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        return preferences.getBoolean("IsChoiceSWFaceTracking", defaultFaceTracking);
    }

    public static boolean isStickFaceTrackingEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        return preferences.getBoolean("IsChoiceSWStickFaceTracking", defaultStickFaceTracking);
    }

    /**
     * Checks the maker together with a model prefix. Callers give this one model centred
     * auto-focus areas instead of continuous focus.
     */
    private boolean isSamsungG900() {
        return DeviceReport.manufacturer.equalsIgnoreCase("samsung") && DeviceReport.model.startsWith("SM-G900");
    }

    /**
     * On devices in faceDetectDevices, modes 1 and 2 start detection only when it is not running
     * and nothing records, and mode 3 starts it regardless of recording. On other devices every
     * mode except 2 calls startFaceDetection with no tracking. Disabling stops it. Nothing happens
     * without a camera, with software tracking chosen, or when the camera detects no faces. The
     * camera throws RuntimeException when detection is already running or fails; it is caught and
     * printed.
     */
    private void updateFaceDetection(boolean enable, int mode) {
        if (camera == null) return;

        if (isFaceTrackingEnabled(activity)) {
            return;
        }

        try {
            if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
                if (isFaceDetectDevice()) {
                    if (enable) {
                        switch (mode) {
                            case 1:
                            case 2:
                                if (!faceDetectingFlag && !recorderRunning) {
                                    camera.startFaceDetection();
                                    faceDetectingFlag = true;
                                }
                                break;
                            case 3:
                                if (!faceDetectingFlag) {
                                    camera.startFaceDetection();
                                    faceDetectingFlag = true;
                                }
                                break;
                        }
                    } else {
                        if (faceDetectingFlag) {
                            camera.stopFaceDetection();
                            faceDetectingFlag = false;
                        }
                    }
                } else {
                    if (enable) {
                        if (mode != 2) {
                            camera.startFaceDetection();
                        }
                    } else {
                        camera.stopFaceDetection();
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the lower-cased maker. A null model list accepts every model of that maker;
     * otherwise one listed entry must appear anywhere in the lower-cased model string.
     */
    private boolean isFaceDetectDevice() {
        String deviceKey = DeviceReport.manufacturer.toLowerCase();
        if (!faceDetectDevices.containsKey(deviceKey)) {
            return false;
        }
        String[] models = faceDetectDevices.get(deviceKey);
        if (models == null) {
            return true;
        }
        for (String model : models) {
            if (DeviceReport.model.toLowerCase().contains(model.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Thumbnail and media announcement for a finished local video. onVideoSaved gets the icon path
     * even when no thumbnail bitmap could be made. A RuntimeException deletes both the video and
     * its icon.
     */
    private void saveVideoThumbnail() {
        try {
            String path = DirectoryConfig.videoDir + currentFileName;
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap != null) {
                saveBitmapAsJpeg(bitmap, path);
            }
            if (captureListener != null) {
                String iconPath = path.replace(DirectoryConfig.videoDir, DirectoryConfig.videoIconDir).replace(".mp4", ".jpg");
                captureListener.onVideoSaved(path, iconPath);
            }
            Intent scanMedia = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanMedia.setData(Uri.fromFile(new File(path)));
            activity.sendBroadcast(scanMedia);
        } catch (RuntimeException re) {
            if (currentFileName != null) {
                deleteFile(DirectoryConfig.videoDir + currentFileName);
                deleteFile(DirectoryConfig.videoIconDir + currentFileName.replace(".mp4", ".jpg"));
            }
            re.toString();
        }
    }

    /**
     * Reports the on-screen size for a frame size without changing the layout: one screen side
     * stays and the other scales with the frame ratio. On a 1920x1080 display, 640x480 gives
     * 1440x1080; on a 1080x1920 display it gives 1080x1440.
     */
    private void notifyPreviewSize(int width, int height) {
        DisplayMetrics metrics = mDisplayMetrics;
        int newWidth = metrics.widthPixels;
        int newHeight = metrics.heightPixels;
        if (newWidth > newHeight) {
            newWidth = (int) ((float) (width * newHeight) / height);
        } else {
            newHeight = (int) ((float) (width * newWidth) / height);
        }
        if (previewSizeListener != null) {
            previewSizeListener.onPreviewSizeChanged(newWidth, newHeight);
        }
        if (detectionListener != null) {
            detectionListener.onPreviewSizeChanged(newWidth, newHeight);
        }
    }

    /**
     * Finds a layout size with the frame's aspect that covers the whole screen, so the overflow is
     * cropped. For a 1920x1080 screen and a 1440x1080 preview, 1440*1080 <= 1920*1080, so the view
     * becomes 1920 wide and 1920*1080/1440 = 1440 tall. The layout change runs on the main thread
     * and is posted there from any other thread.
     */
    private void setPreviewSize(int width, int height) {
        final int newScreenWidth = screenWidth;
        final int newScreenHeight = screenHeight;

        if (width * newScreenHeight <= newScreenWidth * height) {
            layoutWidth = newScreenWidth;
            layoutHeight = newScreenWidth * height / width;
        } else {
            layoutHeight = newScreenHeight;
            layoutWidth = newScreenHeight * width / height;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            layoutPreview(newScreenWidth, newScreenHeight);
        } else {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    layoutPreview(newScreenWidth, newScreenHeight);
                }
            });
        }
    }

    static void logError(CameraView cameraView, String logMessage) {
        if (cameraView == null) {
            throw null;
        }
    }

    /**
     * Acts only when a MediaRecorder exists. It detaches the recorder listeners, resets and
     * releases the recorder, locks the camera back, clears the recording flags, then fully reopens
     * the same cameraId. Hardware face detection is started directly when supported, and
     * onCameraReady reports the new camera.
     */
    private void restartCamera() {
        MediaRecorder recorder = mediaRecorder;
        if (recorder != null) {
            recorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
            recorderRunning = false;
            paused = false;
            releaseCamera();
            camera = Camera.open(cameraId);
            if (camera != null) {
                configureParameters(camera.getParameters());
                setFlashMode(flashMode);
                try {
                    camera.setPreviewTexture(surfaceTexture);
                    setPreviewCallbackDelayed();
                    camera.setFaceDetectionListener(faceDetectionListener);
                    camera.startPreview();
                    if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
                        camera.startFaceDetection();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (captureListener != null) {
                captureListener.onCameraReady(camera);
            }
        }
    }

    /**
     * Changes the tracking flag only on devices in faceDetectDevices, the same devices where
     * updateFaceDetection reads it.
     */
    static void setFaceDetectingFlag(CameraView view, boolean detecting) {
        if (view.isFaceDetectDevice()) {
            view.faceDetectingFlag = detecting;
        }
    }

    /**
     * Ignores indexes outside 0..getMaxZoom; the camera must be open.
     */
    public void setZoom(int index) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported() && index >= 0 && index <= parameters.getMaxZoom()) {
            parameters.setZoom(index);
            camera.setParameters(parameters);
            zoomIndex = index;
            if (zoomListener != null) {
                zoomListener.onZoomChanged(index);
            }
        }
    }

    public void setCaptureListener(CaptureListener listener) {
        captureListener = listener;
    }

    /**
     * With isVolume the zoom moves by maxZoom / 15 steps, at least 1, capped at maxZoom; a maxZoom
     * of 99 gives a step of 6. A pinch moves one step. A RuntimeException from the camera is
     * swallowed.
     */
    public void zoomIn(boolean isVolume) {
        if (camera == null) return;
        try {
            if (zoomSupported) {
                int zoomIndex = this.zoomIndex;
                Camera.Parameters parameters = camera.getParameters();
                if (zoomIndex < maxZoom) {
                    if (isVolume) {
                        int step = this.maxZoom / 15;
                        zoomIndex += step >= 1 ? step : 1;
                        if (zoomIndex > this.maxZoom) {
                            zoomIndex = this.maxZoom;
                        }
                    } else {
                        zoomIndex++;
                    }
                    this.zoomIndex = zoomIndex;
                    parameters.setZoom(zoomIndex);
                    camera.setParameters(parameters);
                    if (zoomListener != null) {
                        zoomListener.onZoomChanged(zoomIndex);
                    }
                }
            }
        } catch (RuntimeException e) {
            String message = "cameraZoomIn error:" + e;
        }
    }

    /**
     * Applies the index-to-size rule of configureParameters to the open camera, using the
     * pictureSizes list from the last configureParameters.
     */
    public void updatePictureSize() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();

            int pictureSizeIndex = (cameraId == 1 ? AppSettings.getPictureQualityFront(getContext())
                    : AppSettings.getPictureQuality(getContext()));
            if (pictureSizes.size() >= 3) {
                if (pictureSizeIndex == 0) {
                    params.setPictureSize(pictureSizes.get(0).width, pictureSizes.get(0).height);
                } else if (pictureSizeIndex == 1) {
                    params.setPictureSize(pictureSizes.get(1).width, pictureSizes.get(1).height);
                } else if (pictureSizeIndex == 2) {
                    params.setPictureSize(pictureSizes.get(2).width, pictureSizes.get(2).height);
                }
            } else if (pictureSizes.size() == 2) {
                if (pictureSizeIndex == 0) {
                    params.setPictureSize(pictureWidth, pictureHeight);
                } else if (pictureSizeIndex == 1) {
                    params.setPictureSize(pictureSizes.get(0).width, pictureSizes.get(0).height);
                } else if (pictureSizeIndex == 2) {
                    params.setPictureSize(pictureSizes.get(1).width, pictureSizes.get(1).height);
                }
            } else {
                params.setPictureSize(pictureWidth, pictureHeight);
            }
            camera.setParameters(params);
        }
    }

    /**
     * Mirror of zoomIn: steps down by maxZoom / 15, at least 1, and stops at 0.
     */
    public void zoomOut(boolean isVolume) {
        if (camera == null) return;
        try {
            if (zoomSupported) {
                int zoomIndex = this.zoomIndex;
                Camera.Parameters parameters = camera.getParameters();
                if (zoomIndex > 0) {
                    if (isVolume) {
                        int step = this.maxZoom / 15;
                        zoomIndex -= step < 1 ? 1 : step;
                        if (zoomIndex <= 0) {
                            zoomIndex = 0;
                        }
                    } else {
                        zoomIndex--;
                    }
                    this.zoomIndex = zoomIndex;
                    parameters.setZoom(zoomIndex);
                    camera.setParameters(parameters);
                    if (zoomListener != null) {
                        zoomListener.onZoomChanged(zoomIndex);
                    }
                }
            }
        } catch (RuntimeException e) {
            String message = "cameraZoomIn error:" + e;
        }
    }

    /**
     * Calls the camera and the listener only when zoom is above 0.
     */
    public void resetZoom() {
        if (camera == null) return;
        if (zoomSupported) {
            int zoomIndex = this.zoomIndex;
            Camera.Parameters parameters = camera.getParameters();
            if (zoomIndex > 0) {
                this.zoomIndex = 0;
                parameters.setZoom(0);
                camera.setParameters(parameters);
                if (zoomListener != null) {
                    zoomListener.onZoomChanged(0);
                }
            }
        }
    }

    /**
     * Sets only the stored index; the camera's zoom is left unchanged.
     */
    public void setZoomIndex(int index) {
        zoomIndex = index;
    }

    /**
     * Old GPS data is cleared each time, and the timestamp defaults to now, in seconds.
     * Coordinates are added only when a location exists and is not exactly 0,0. A missing altitude
     * is written as 0, and a non-zero fix time replaces the timestamp. pictureReady is cleared
     * before takePicture, so repeat calls are ignored until pictureCallback runs.
     */
    public void takePictureWithLocation() {
        if (pictureReady && camera != null) {
            Location location = locationHelper.getLocation();
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();

                parameters.removeGpsData();
                parameters.setGpsTimestamp(System.currentTimeMillis() / 1000);
                if (location != null) {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    if (lat != 0 || lng != 0) {
                        parameters.setGpsLatitude(lat);
                        parameters.setGpsLongitude(lng);
                        parameters.setGpsProcessingMethod(location.getProvider().toUpperCase());
                        if (location.hasAltitude()) {
                            parameters.setGpsAltitude(location.getAltitude());
                        } else {
                            parameters.setGpsAltitude(0);
                        }
                        if (location.getTime() != 0) {
                            parameters.setGpsTimestamp(location.getTime() / 1000);
                        }
                    }
                }
                camera.setParameters(parameters);
            }
            pictureReady = false;
            camera.takePicture(null, shutterCallback, pictureCallback);
        }
    }

    /**
     * Finds the step i in min..max whose value i * step, after the two-decimal rounding below,
     * equals exposureValue; the last match wins, and no match gives 0. With step 0.333... a value
     * of 1 matches i = 3, because 0.999... rounds to 1.00. Does nothing when max or min is 0.
     */
    public void setExposureValue(int exposureValue) {
        if (camera != null) {
            Camera.Parameters exposureParameters = camera.getParameters();
            int max = exposureParameters.getMaxExposureCompensation();
            int min = exposureParameters.getMinExposureCompensation();
            float step = exposureParameters.getExposureCompensationStep();

            int index = 0;
            if (max != 0 && min != 0) {
                for (int i = min; i <= max; i++) {
                    // rounded half up to two decimals
                    if (new BigDecimal(i * step).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() == exposureValue) {
                        index = i;
                    }
                }
                exposureParameters.setExposureCompensation(index);
                camera.setParameters(exposureParameters);
            }
        }
    }

    /**
     * Same gate as takePictureWithLocation but with no GPS data; the JPEG goes to
     * panoramaCallback.
     */
    public void takePanoramaPicture() {
        if (pictureReady && camera != null) {
            pictureReady = false;
            camera.takePicture(null, shutterCallback, panoramaCallback);
        }
    }

    public void setRecordingListener(RecordingListener recordingListener) {
        this.recordingListener = recordingListener;
    }

    /**
     * The preview size is remembered only while an encoder recording runs, so the other camera
     * continues at that size. With one camera it picks back, else front. With more, it swaps
     * cameraId to the other facing value when that exists, telling videoRecorder first.
     * RuntimeException and IOException after the open are printed, and the listener still gets
     * onCameraReady.
     */
    public void switchCamera() {
        Camera.Size size = (recorderRunning && recordSessionActive && camera != null) ? camera.getParameters().getPreviewSize() : null;

        if (Camera.getNumberOfCameras() == 1) {
            if (hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK)) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            } else if (hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
        } else {
            if (videoRecorder != null) {
                videoRecorder.onCameraSwitch();
            }
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                    cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                }
            } else {
                if (hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                }
            }
        }

        releaseCamera();
        camera = Camera.open(cameraId);
        // A capture pending on the old camera ends with its release, so capture is allowed again
        // on the new one.
        pictureReady = true;

        if (camera != null) {
            configureParameters(camera.getParameters());
            setFlashMode(flashMode);
            try {
                camera.setPreviewTexture(surfaceTexture);
                camera.setFaceDetectionListener(faceDetectionListener);

                setPreviewCallbackDelayed();

                // With a remembered size the helper sets it and restarts hardware detection;
                // otherwise the preview starts at the size configureParameters chose.
                if (size != null) {
                    com.blankj.utilcode.util.DeviceHelper.setPreviewSizeAndStartFaceDetection(camera, size.width, size.height, faceDetectionListener);
                    setPreviewSize(size.width, size.height);
                } else {
                    camera.startPreview();
                }
                cameraOpenedOnce = true;
                startFaceDetectionIfSupported();
                if (hasExposureCompensation()) {
                    setExposureValue(preferences.getInt("ExposureValue", 0));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (captureListener != null) {
            captureListener.onCameraReady(camera);
        }
    }

    /**
     * Picks the record profile the way getRecordProfile does and moves the preview to its size,
     * with the helper restarting hardware face detection. In software tracking mode the size is
     * only reported. Does nothing when no profile is supported.
     */
    public void updateMediaProfile() {
        List<MediaProfile> profileList = MediaProfile.getSupportedMediaProfiles(getContext(), previewSizeList);

        int profileSize = profileList.size();
        if (profileSize > 0) {
            MediaProfile mp = null;
            if (preferFrontCamera) {
                // Searches from the end, so the last 640x480 profile wins; the first profile is
                // used when none is 640x480.
                for (int i = profileSize - 1; i > -1; i--) {
                    MediaProfile candidate = profileList.get(i);
                    if (candidate.getWidth() == 640 && candidate.getHeight() == 480) {
                        mp = candidate;
                        break;
                    }
                }
                if (mp == null) {
                    mp = profileList.get(0);
                }
            } else {
                int index = 0;
                int quality = cameraId == 1 ? AppSettings.getVideoQualityFront(getContext())
                        : AppSettings.getVideoQuality(getContext());

                // Quality -1, 0 and 1 map to list index 3, 2 and 1, and any other value to 0; an
                // index past the end takes the last profile. With two profiles, quality 0 gives
                // index 2 and so the second profile.
                if (quality == -1) {
                    index = 3;
                } else if (quality == 0) {
                    index = 2;
                } else if (quality == 1) {
                    index = 1;
                }
                if (index < profileSize) {
                    mp = profileList.get(index);
                } else {
                    mp = profileList.get(profileSize - 1);
                }
            }
            com.blankj.utilcode.util.DeviceHelper.setPreviewSizeAndStartFaceDetection(camera, mp.getWidth(), mp.getHeight(), faceDetectionListener);

            mp.getWidth();
            mp.getHeight();

            setPreviewCallbackDelayed();

            if (!preferFrontCamera) {
                setPreviewSize(mp.getWidth(), mp.getHeight());
            } else {
                notifyPreviewSize(mp.getWidth(), mp.getHeight());
            }
        }
    }

    public void setFaceListener(FaceListener faceListener) {
        this.faceListener = faceListener;
    }

    public void setFaceStateListener(FaceStateListener faceStateListener) {
        this.faceStateListener = faceStateListener;
    }

    /**
     * Must run after startPreview. It records whether the camera can detect faces, marks tracking
     * on listed devices, reports the result to faceStateListener, then starts hardware detection.
     */
    public void startFaceDetectionIfSupported() {
        faceDetectionEnabled = false;
        if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
            camera.getParameters().getMaxNumDetectedFaces();
            if (isFaceDetectDevice()) {
                faceDetectingFlag = true;
            }
            faceDetectionEnabled = true;
        }
        if (faceStateListener != null) {
            faceStateListener.onFaceDetectionChanged(faceDetectionEnabled);
        }
        if (faceDetectionEnabled) {
            camera.startFaceDetection();
        }
    }

    public void setZoomListener(ZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    public void stopLocation() {
        if (locationHelper != null) {
            locationHelper.setEnabled(false);
        }
    }

    /**
     * Maps 1 to auto, 2 to on and 3 to off, applied only if the camera lists that mode. flashMode
     * is stored only on success, so an unsupported request keeps the old mode. The static
     * flashSupported is refreshed too.
     */
    public void setFlashMode(int mode) {
        if (camera != null) {
            flashSupported = false;
            Camera.Parameters parameters = camera.getParameters();
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (supportedFlashModes != null && supportedFlashModes.size() > 0) {
                flashSupported = true;
                for (int i = 0; i < supportedFlashModes.size(); i++) {
                    String supportedMode = supportedFlashModes.get(i);
                }
            }
            if (flashSupported) {
                if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO) && mode == 1) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    flashMode = 1;
                    camera.setParameters(parameters);
                } else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON) && mode == 2) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    flashMode = 2;
                    camera.setParameters(parameters);
                } else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF) && mode == 3) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    flashMode = 3;
                    camera.setParameters(parameters);
                }
            }
        }
    }

    /**
     * Continuous focus is used unless the first-matched model is in use, or an encoder recording
     * runs with the SPkey_VideoFocusContinuous preference off; those cases get centred auto-focus
     * areas instead. Continuous picture applies when not recording, continuous video while
     * recording. Parameters are applied, after cancelAutoFocus, only if trySetFocusMode changed
     * the mode, and an auto result starts autoFocusWithFlash.
     */
    public void refocus() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            boolean samsungG900 = isSamsungG900();
            boolean modeEffected = false;
            if (!samsungG900 && (!recorderRunning || !recordSessionActive || getContext().getSharedPreferences("TorroDor", Context.MODE_PRIVATE)
                    .getBoolean("SPkey_VideoFocusContinuous", true))) {
                if (!recorderRunning) {
                    if (!Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(parameters.getFocusMode())) {
                        // Passing null hands the focus areas back to the driver default before a
                        // continuous mode is chosen.
                        parameters.setFocusAreas(null);
                        modeEffected = trySetFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                } else if (!Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(parameters.getFocusMode())) {
                    parameters.setFocusAreas(null);
                    modeEffected = trySetFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
            } else {
                setFocusAreas(parameters, getWidth() / 2, getHeight() / 2);
                if (!"auto".equals(parameters.getFocusMode())) {
                    modeEffected = trySetFocusMode(parameters, "auto");
                }
            }
            if (modeEffected) {
                camera.cancelAutoFocus();
                try {
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if ("auto".equals(parameters.getFocusMode())) {
                    autoFocusWithFlash(true, null);
                }
            }
        }
    }

    /**
     * Turns off hardware detection through updateFaceDetection, which keeps its tracking flag in
     * step.
     */
    public void stopFaceDetection() {
        updateFaceDetection(false, 0);
    }

    /**
     * Tap focus at view coordinates; without focus-area support it falls back to refocus. The
     * flash is switched off for the focus run unless flashMode is already 3. When focusing ends,
     * the flash goes back to flashMode, the mode the user chose.
     */
    public void focusAt(float x, float y) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() <= 0) {
                refocus();
                return;
            }
            // Any focus run in progress is cancelled before the new areas and flash setting are
            // applied.
            camera.cancelAutoFocus();
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            // Flash is forced off only when the camera offers FLASH_MODE_OFF.
            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF) && flashMode != 3) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            setFocusAreas(parameters, x, y);

            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera.autoFocus(new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    setFlashMode(flashMode);
                }
            });
        }
    }

    /**
     * Sets a 300-unit focus square and a 450-unit metering square centred on the view point, both
     * at weight 1000, and switches parameters to auto focus. Nothing changes when the camera has
     * no focus areas. The caller still has to apply parameters.
     */
    public void setFocusAreas(Camera.Parameters parameters, float x, float y) {
        if (parameters.getMaxNumFocusAreas() <= 0) {
            return;
        }
        ArrayList<Camera.Area> focusList = new ArrayList<Camera.Area>();
        ArrayList<Camera.Area> meteringList = new ArrayList<Camera.Area>();
        Rect focusRect = computeFocusRect(x, y, 1.0f);
        Rect meteringRect = computeFocusRect(x, y, 1.5f);

        focusList.add(new Camera.Area(focusRect, 1000));
        meteringList.add(new Camera.Area(meteringRect, 1000));
        parameters.setMeteringAreas(meteringList);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setFocusAreas(focusList);
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setThirdFrameListener(PreviewFrameListener thirdFrameListener) {
        this.thirdFrameListener = thirdFrameListener;
    }

    /**
     * Reads lists that configureParameters fills, so it must have run first. Picture tiers follow
     * the widest-first pictureSizes, with the same two-size shift as the picture size index. Video
     * tiers use CamcorderProfile qualities chosen by the number of supported profiles (8 2160P, 6
     * 1080P, 5 720P, 4 480P, 0 LOW). Encoder tiers follow the MediaProfile list order, and face
     * tracking uses the 640x480 that startFaceDetectionPreview requests. The tiers fill the slots
     * CameraParams reads them from: pictures getMainSizes, videos getSizes(false, false), encoder
     * tiers getSizes(true, false) and face tracking getSizes(true, true).
     */
    public CameraParams getCameraParams() {
        CameraParams.CameraParamsBuilder builder = new CameraParams.CameraParamsBuilder(cameraId == 1);
        if (pictureSizes.size() >= 3) {
            builder.setPhotoSizes(pictureSizes.get(0).width, pictureSizes.get(0).height);
            builder.setPreviewSizes(pictureSizes.get(1).width, pictureSizes.get(1).height);
            builder.setVideoSizes(pictureSizes.get(2).width, pictureSizes.get(2).height);
        } else if (pictureSizes.size() == 2) {
            builder.setPhotoSizes(pictureWidth, pictureHeight);
            builder.setPreviewSizes(pictureSizes.get(0).width, pictureSizes.get(0).height);
            builder.setVideoSizes(pictureSizes.get(1).width, pictureSizes.get(1).height);
        } else {
            builder.setPhotoSizes(pictureWidth, pictureHeight);
        }
        if (profileNames.size() == 4) {
            CamcorderProfile profile = CamcorderProfile.get(8);
            builder.setFrontPhotoSizes(profile.videoFrameWidth, profile.videoFrameHeight);
            CamcorderProfile previewProfile = CamcorderProfile.get(6);
            builder.setFrontPreviewSizes(previewProfile.videoFrameWidth, previewProfile.videoFrameHeight);
            CamcorderProfile videoProfile = CamcorderProfile.get(5);
            builder.setFrontVideoSizes(videoProfile.videoFrameWidth, videoProfile.videoFrameHeight);
        } else if (profileNames.size() == 3) {
            CamcorderProfile profile = CamcorderProfile.get(6);
            builder.setFrontPhotoSizes(profile.videoFrameWidth, profile.videoFrameHeight);
            CamcorderProfile previewProfile = CamcorderProfile.get(5);
            builder.setFrontPreviewSizes(previewProfile.videoFrameWidth, previewProfile.videoFrameHeight);
            CamcorderProfile videoProfile = CamcorderProfile.get(4);
            builder.setFrontVideoSizes(videoProfile.videoFrameWidth, videoProfile.videoFrameHeight);
        } else if (profileNames.size() == 1) {
            CamcorderProfile profile = CamcorderProfile.get(Integer.parseInt(profileNames.get(0)));
            builder.setFrontPhotoSizes(profile.videoFrameWidth, profile.videoFrameHeight);
        } else {
            CamcorderProfile profile = CamcorderProfile.get(5);
            builder.setFrontPhotoSizes(profile.videoFrameWidth, profile.videoFrameHeight);
            CamcorderProfile previewProfile = CamcorderProfile.get(4);
            builder.setFrontPreviewSizes(previewProfile.videoFrameWidth, previewProfile.videoFrameHeight);
            CamcorderProfile videoProfile = CamcorderProfile.get(0);
            builder.setFrontVideoSizes(videoProfile.videoFrameWidth, videoProfile.videoFrameHeight);
        }
        List<MediaProfile> profileList = MediaProfile.getSupportedMediaProfiles(getContext(), previewSizeList);
        int size = profileList.size();
        if (size > 0) {
            builder.setBurstSizes(profileList.get(0).getWidth(), profileList.get(0).getHeight());
        }
        if (size > 1) {
            builder.setBurstPreviewSizes(profileList.get(1).getWidth(), profileList.get(1).getHeight());
        }
        if (size > 2) {
            builder.setSceneSizes(profileList.get(2).getWidth(), profileList.get(2).getHeight());
        }
        if (size > 3) {
            builder.setScenePreviewSizes(profileList.get(3).getWidth(), profileList.get(3).getHeight());
        }
        builder.setPanoVideoSizes(640, 480);
        return builder.build();
    }

    public void setLiveProfileType(int type) {
        liveProfileType = type;
    }

    /**
     * Returns null when no profile is supported. Otherwise it makes the choice updateMediaProfile
     * makes: in tracking mode the last 640x480 profile, or else the first; outside it, the quality
     * index.
     */
    public MediaProfile getRecordProfile() {
        List<MediaProfile> profileList = MediaProfile.getSupportedMediaProfiles(getContext(), previewSizeList);
        int profileSize = profileList.size();
        MediaProfile mp = null;
        if (profileSize > 0) {
            int index = 0;
            if (preferFrontCamera) {
                for (int i = profileSize - 1; i > -1; i--) {
                    MediaProfile candidate = profileList.get(i);
                    if (candidate.getWidth() == 640 && candidate.getHeight() == 480) {
                        mp = candidate;
                        break;
                    }
                }
                if (mp == null) {
                    mp = profileList.get(0);
                }
                return mp;
            }
            int quality = cameraId == 1 ? AppSettings.getVideoQualityFront(getContext())
                    : AppSettings.getVideoQuality(getContext());
            if (quality == -1) {
                index = 3;
            } else if (quality == 0) {
                index = 2;
            } else if (quality == 1) {
                index = 1;
            }
            if (index < profileSize) {
                mp = profileList.get(index);
            } else {
                mp = profileList.get(profileSize - 1);
            }
        }
        return mp;
    }

    public void setLiveRtmpEnabled(boolean enabled) {
        liveRtmpEnabled = enabled;
    }

    public int getOrientationDegrees() {
        return orientationDegrees;
    }

    public CaptureController getCaptureController() {
        return captureController;
    }

    public void setCaptureController(CaptureController captureController) {
        this.captureController = captureController;
    }

    /**
     * 0 while idle, 1 from takePicture until its JPEG arrives.
     */
    public int getBusyState() {
        return pictureReady ? 0 : 1;
    }

    /**
     * Camera.CameraInfo.facing of the open camera id: 1 front, 0 back.
     */
    public int getCameraFacing() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing;
    }

    public void setRecordSessionListener(RecordSessionListener listener) {
        recordSessionListener = listener;
    }

    public int getZoomIndex() {
        return zoomIndex;
    }

    public void setFirstFrameListener(PreviewFrameListener listener) {
        firstFrameListener = listener;
    }

    // Estimated recording time left with the current profile, -1 when storage is too low
    public long getAvailableRecordTime() {
        MediaProfile profile = getRecordProfile();
        long availableBytes = 0L;
        if (profile == null) {
            return 0L;
        }
        int width = profile.getWidth();
        int pixels = profile.getHeight() * width;
        // Free bytes come from the app's external files directory, and only when external storage
        // is mounted; otherwise they stay 0, which returns -1.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File externalFilesDir = getContext().getExternalFilesDir(null);
            StatFs fs = new StatFs(externalFilesDir == null ? "" : externalFilesDir.getPath());
            long availableBlocks = fs.getAvailableBlocksLong();
            availableBytes = fs.getBlockSizeLong() * availableBlocks;
        }
        long reservedBytes;
        // The reserve grows with frame size: 50 MiB above 914400 pixels, 10 MiB above 640x480
        // (307200), otherwise 5 MiB. For 1280x720 (921600 pixels) the divisor is (921600*3 +
        // 64000)/8 = 353600, so 1073741824 free bytes give (1073741824 - 52428800) / 353600 =
        // 2888.
        if (pixels > 914400) {
            reservedBytes = 52428800L;
            if (availableBytes < 52428800L) {
                return -1L;
            }
        } else if (pixels > 307200) {
            reservedBytes = 10485760L;
            if (availableBytes < 10485760L) {
                return -1L;
            }
        } else {
            reservedBytes = 5242880L;
            if (availableBytes < 5242880L) {
                return -1L;
            }
        }
        return (availableBytes - reservedBytes) / ((pixels * 3 + 64000) / 8);
    }

    public void setSecondFrameListener(PreviewFrameListener listener) {
        secondFrameListener = listener;
    }

    public void setPanoramaListener(PanoramaListener listener) {
        panoramaListener = listener;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    /**
     * Recomputes the preview size as configureParameters does, and changes the running camera only
     * when the new size differs from previewSize. The mode itself is stored in every case, for
     * pictureCallback.
     */
    public void setPictureSizeMode(String mode) {
        pictureSizeMode = mode;
        Camera.Size size;
        if (FeatureFlags.active && !TextUtils.isEmpty(mode) && !"default".equals(pictureSizeMode)) {
            if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                size = chooseSizeByRatio(previewSizeList, 16, 9);
            } else {
                size = chooseSizeByRatio(previewSizeList, 16, 9);
            }
        } else {
            int ratioW = getContext().getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("PicPreviewSize_Width", 16);
            int ratioH = getContext().getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("PicPreviewSize_Height", 9);
            size = chooseSizeByRatio(previewSizeList, ratioW, ratioH);
        }
        if (size != null) {
            Camera.Size current = previewSize;
            if (current != null && camera != null && (size.width != current.width || size.height != current.height)) {
                previewSize = size;
                com.blankj.utilcode.util.DeviceHelper.setPreviewSizeAndStartFaceDetection(camera, size.width, size.height, faceDetectionListener);
                setPreviewSize(previewSize.width, previewSize.height);
            }
        }
    }

    /**
     * Applies the size with no check against the supported list; isPictureSizeSupported can be
     * asked first.
     */
    public void setPictureSize(int width, int height) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureSize(width, height);
        camera.setParameters(parameters);
    }

    /**
     * Locks exposure and white balance where supported; unlockAutoExposure undoes both.
     */
    public void lockAutoExposure() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (autoExposureLockSupported) {
                parameters.setAutoExposureLock(true);
            }
            if (autoWhiteBalanceLockSupported) {
                parameters.setAutoWhiteBalanceLock(true);
            }
            camera.setParameters(parameters);
        }
    }

    /**
     * Null when zoom is unsupported, the camera is closed or the camera reports no ratios.
     */
    public List<Integer> getZoomRatios() {
        if (!zoomSupported) {
            return null;
        }
        if (camera == null) {
            return null;
        }
        List<Integer> zoomRatios = camera.getParameters().getZoomRatios();
        if (zoomRatios != null && zoomRatios.size() > 0) {
            return zoomRatios;
        }
        return null;
    }

    /**
     * Detaches the frame callback at once and attaches this view 500 ms later to whatever camera
     * is open then. If the camera was released in between, nothing is attached.
     */
    public void setPreviewCallbackDelayed() {
        camera.setPreviewCallback(null);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Camera currentCamera = camera;
                if (currentCamera != null) {
                    currentCamera.setPreviewCallback(CameraView.this);
                }
            }
        }, 500L);
    }

    public void unlockAutoExposure() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (autoExposureLockSupported) {
                parameters.setAutoExposureLock(false);
            }
            if (autoWhiteBalanceLockSupported) {
                parameters.setAutoWhiteBalanceLock(false);
            }
            camera.setParameters(parameters);
        }
    }

    public void setRecordStatusListener(RecordStatusListener listener) {
        recordStatusListener = listener;
    }

    public void setDetectionListener(DetectionListener listener) {
        detectionListener = listener;
    }

    public void setPreviewSizeListener(PreviewSizeListener listener) {
        previewSizeListener = listener;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setSoundPlayer(SoundPlayer player) {
        captureCallback = player;
    }

    public boolean isRecordSessionActive() {
        return recordSessionActive;
    }

    /**
     * Straight-line distance between the first two pointers; the event must carry at least two.
     */
    public float pointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(y * y + x * x);
    }

    /**
     * Releases the native detectors if stopFaceDetectionPreview has not done so.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (faceDetector != null) {
            faceDetector.release();
            faceDetector = null;
        }
        if (faceDetectorRotated != null) {
            faceDetectorRotated.release();
            faceDetectorRotated = null;
        }
    }

    /**
     * The first open uses id 1 when there is more than one camera and useBackCameraFirst is false,
     * otherwise id 0; later opens reuse cameraId. A null result falls back to Camera.open().
     * Parameters are set before startPreview, and face detection starts only once preview runs.
     * Camera.open throws RuntimeException when the camera is busy or missing, which shows a toast
     * here.
     */
    public void openCamera() {
        try {
            int numberOfCameras = Camera.getNumberOfCameras();
            if (!cameraOpenedOnce) {
                if (numberOfCameras != 1 && !useBackCameraFirst) {
                    camera = Camera.open(1);
                    cameraId = 1;
                } else {
                    camera = Camera.open(0);
                    cameraId = 0;
                }
            } else if (cameraId == 0) {
                camera = Camera.open(0);
            } else {
                camera = Camera.open(1);
            }
            Camera opened;
            if (camera == null) {
                opened = Camera.open();
            } else {
                opened = camera;
            }
            camera = opened;
            if (opened == null) {
                Toast.makeText(activity, "not support camera", Toast.LENGTH_LONG).show();
            } else {
                configureParameters(opened.getParameters());
                setFlashMode(flashMode);
                camera.setPreviewTexture(surfaceTexture);
                setPreviewCallbackDelayed();
                camera.setFaceDetectionListener(faceDetectionListener);
                camera.startPreview();
                cameraOpenedOnce = true;
                startFaceDetectionIfSupported();
                if (hasExposureCompensation()) {
                    setExposureValue(preferences.getInt("ExposureValue", 0));
                }
            }
            if (captureListener != null) {
                captureListener.onCameraReady(camera);
            }
        } catch (RuntimeException e) {
            String message = "RuntimeException:" + e;
            e.printStackTrace();
            Toast.makeText(activity, "Fail to connect to camera service", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            String message = "IOException:" + e;
        }
    }

    public boolean isPictureSizeSupported(int width, int height) {
        if (camera == null) {
            return false;
        }
        for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
            if (size.width == width && size.height == height) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens only when no camera is open, the texture exists and CAMERA permission is granted;
     * further calls do nothing while a camera is open.
     */
    public void openCameraIfPermitted() {
        if (camera == null && surfaceTexture != null
                && PermissionUtils.hasPermission(getContext(), "android.permission.CAMERA")) {
            openCamera();
        }
    }

    /**
     * Takes device orientation in degrees, -1 meaning unknown, rounds it to the nearest 90 and
     * combines it with the sensor angle. A back sensor at 90 and rotation 80 give (80 + 45) / 90 *
     * 90 = 90, then (90 + 90) % 360 = 180. A rotation of 330 rounds to 360, which % 360 folds
     * back. The camera is touched only when the value changes.
     */
    public void updateRotation(int rotation) {
        if (rotation == -1) {
            return;
        }
        if (camera == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        rotation = (rotation + 45) / 90 * 90;
        int newOrientation;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            newOrientation = (info.orientation - rotation + 360) % 360;
        } else {
            newOrientation = (info.orientation + rotation) % 360;
        }
        if (newOrientation != orientationDegrees) {
            orientationDegrees = newOrientation;
            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setRotation(orientationDegrees);
                    camera.setParameters(parameters);
                } catch (RuntimeException e) {
                    final String message = "onOrientationChanged:" + e;
                }
            }
        }
    }

    /**
     * Encoder-based local recording. It marks an encoder session and names the file by timestamp.
     * It takes the record profile, with preset slow when duration is 5 or more, and moves the
     * preview to that profile's size. Then it starts the VideoRecorder and the storage timer.
     */
    public void startVideoRecording(int duration) {
        recordSessionActive = true;
        liveStreaming = false;
        currentFileName = String.format(File.separator + fileNameGenerator.timestamp() + ".mp4");
        String path = DirectoryConfig.videoDir + currentFileName;

        MediaProfile mp = getRecordProfile();
        if (mp != null) {
            if (duration >= 5) {
                mp.setPreset("slow");
            }
            com.blankj.utilcode.util.DeviceHelper.setPreviewSizeAndStartFaceDetection(camera, mp.getWidth(), mp.getHeight(), faceDetectionListener);
            setPreviewCallbackDelayed();

            if (!preferFrontCamera) {
                setPreviewSize(mp.getWidth(), mp.getHeight());
            } else {
                notifyPreviewSize(mp.getWidth(), mp.getHeight());
            }
        }

        // Mono 16 kHz audio while recording through the Bluetooth headset
        if (mp != null && audioHelper.startSco() && audioHelper.isScoConnected()) {
            mp = new MediaProfile(mp.getName(), mp.getWidth(), mp.getHeight(), mp.getRate(),
                    mp.getPreset(), 16000, 1);
        }
        if (mp != null) {
            videoRecorder = new VideoRecorder(getContext());
            videoRecorder.setOnRecordListener(recordListener);
            videoRecorder.setProfile(mp);
            videoRecorder.setCameraView(this);
            videoRecorder.setOrientation(orientationDegrees);
            videoRecorder.setOutputPath(path);
            videoRecorder.start(duration);
            recorderRunning = true;
            paused = false;
            startRecordTimer();
        }
    }

    /**
     * Compresses the whole preview frame to JPEG at quality 100 and passes it to
     * captureListener.onJpegPreview; frames in any other preview format are dropped.
     */
    protected void processPreviewFrameForJpeg(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        int previewFormat = parameters.getPreviewFormat();
        if (previewFormat == ImageFormat.NV21
                || previewFormat == ImageFormat.YUY2
                || previewFormat == ImageFormat.NV16) {
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;
            YuvImage yuv = new YuvImage(data, previewFormat, width, height, null);
            Rect rect = new Rect(0, 0, width, height);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            yuv.compressToJpeg(rect, 100, baos);
            byte[] jpegData = baos.toByteArray();
            if (captureListener != null) {
                captureListener.onJpegPreview(jpegData);
            }
        }
    }

    /**
     * Starts a live session with appName as the recorder output path. liveProfileType picks the
     * profile, the preview moves to its size, and its rate sets frameRate for the health check. If
     * start(1) succeeds, the counters reset, the 10-second check is scheduled and onStart is
     * posted; otherwise onFailed is posted with an empty code.
     */
    public void startLiveStreaming(String appName) {
        recordSessionActive = true;
        liveStreaming = true;
        encoderError = false;
        this.errorCodeNameValue = "";
        errorStartTime = 0L;
        frameRate = 0L;
        stopPending = false;
        int type = liveProfileType;
        MediaProfile mp;
        if (type == 3) {
            mp = MediaProfile.getLiveMediaHighProfile(getContext());
        } else if (type == 2) {
            mp = MediaProfile.getLiveMediaNormalProfile(getContext());
        } else {
            mp = MediaProfile.getLiveMediaProfile(getContext());
        }

        com.blankj.utilcode.util.DeviceHelper.setPreviewSizeAndStartFaceDetection(camera, mp.getWidth(), mp.getHeight(), faceDetectionListener);
        setPreviewCallbackDelayed();
        if (!preferFrontCamera) {
            setPreviewSize(mp.getWidth(), mp.getHeight());
        } else {
            notifyPreviewSize(mp.getWidth(), mp.getHeight());
        }
        if (audioHelper.startSco() && audioHelper.isScoConnected()) {
            mp = new MediaProfile(mp.getName(), mp.getWidth(), mp.getHeight(), mp.getRate(),
                    mp.getPreset(), 16000, 1);
        }

        recorderRunning = true;
        paused = false;
        frameRate = mp.getRate();
        videoRecorder = new VideoRecorder(getContext());
        videoRecorder.setOnRecordListener(recordListener);
        videoRecorder.setProfile(mp);
        videoRecorder.setCameraView(this);
        videoRecorder.setOrientation(orientationDegrees);
        videoRecorder.setOutputPath(appName);
        videoRecorder.setStopType(liveRtmpEnabled ? MediaEncoder.VideoStopType.VIDEO_STOP_RTMP_CLOSE_PB : MediaEncoder.VideoStopType.VIDEO_STOP);

        if (videoRecorder.start(1)) {
            poorNetworkCount = 0L;
            frameCount = 0L;
            scheduleRecordingTimer();
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    recordSessionListener.onStart();
                }
            });
        } else {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    recordSessionListener.onFailed("");
                }
            });
        }
    }

    /**
     * Applies picture size, face detection (mode 1) and flash mode again, and unlocks exposure and
     * white balance.
     */
    public void restoreCameraSettings() {
        updatePictureSize();
        updateFaceDetection(true, 1);
        setFlashMode(flashMode);
        unlockAutoExposure();
    }

    // Checks the live stream every 10 seconds and restarts it on poor network or encoder errors
    public void scheduleRecordingTimer() {
        // Any earlier timer is cancelled first, so only one check runs. With an encoder error
        // already pending, no timer is made: past three minutes since errorStartTime onFailed is
        // posted. Otherwise finishRecording(true) restarts the stream, directly on the main thread
        // or on a new thread from any other. finishRecording clears encoderError before
        // resetRecordingState calls back here, which ends the recursion.
        cancelRecordTimer();
        if (recorderRunning && recordSessionActive && liveStreaming) {
            if (encoderError) {
                if (System.currentTimeMillis() - errorStartTime > 3 * 60 * 1000) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            recordSessionListener.onFailed(errorCodeNameValue);
                        }
                    });
                } else if (Looper.myLooper() == Looper.getMainLooper()) {
                    finishRecording(true);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            finishRecording(true);
                        }
                    }).start();
                }
            } else {
                recordTimer = new Timer();
                recordTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                if (recorderRunning && recordSessionActive && liveStreaming) {
                                    // frameCount is capped at 10 seconds of frames, 300 at 30 fps,
                                    // so the ratio below never counts more than one window.
                                    if (frameCount > frameRate * 10) {
                                        frameCount = frameRate * 10;
                                    }
                                    if (encoderError) {
                                        if (System.currentTimeMillis() - errorStartTime > 3 * 60 * 1000) {
                                            runOnUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    recordSessionListener.onFailed(errorCodeNameValue);
                                                }
                                            });
                                        } else {
                                            finishRecording(true);
                                        }
                                    } else {
                                        // More than 90% of frames flagged poor stops the stream
                                        // for a later restart; more than 60% only warns. With 300
                                        // frames, 280 poor events give 2800 > 2700 and stop; 200
                                        // give 2000 > 1800 and warn.
                                        if (poorNetworkCount * 10 > frameCount * 9) {
                                            finishRecording(false);
                                        } else if (poorNetworkCount * 10 > frameCount * 6) {
                                            runOnUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    recordSessionListener.onNetworkPoor(errorCodeNameValue);
                                                }
                                            });
                                        }
                                        // A tick without encoderError resets errorStartTime, so
                                        // the three-minute limit counts from the first error after
                                        // the last such tick.
                                        poorNetworkCount = 0L;
                                        errorStartTime = 0L;
                                    }
                                    frameCount = 0L;
                                }
                            }
                        },
                        10000L,
                        10000L
                );
            }
        }
    }

    /**
     * Pauses only the encoder path; MediaRecorder uses pauseMediaRecorder.
     */
    public void pauseEncoder() {
        if (recorderRunning) {
            if (videoRecorder != null && !paused) {
                videoRecorder.pause();
                paused = true;
            }
        }
    }

    /**
     * MediaRecorder path. recordSessionActive and liveStreaming go false so the encoder checks
     * stay out. Hardware face detection stops, and the torch lights on the back camera when
     * flashMode is 2. Audio comes from the headset mic with SCO, or else from the camcorder
     * source.
     */
    public void startMediaRecorder() {
        recordSessionActive = false;
        liveStreaming = false;
        paused = false;
        if (camera == null) {
            return;
        }
        updateFaceDetection(false, 0);
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH) && flashMode == 2) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            }
        }

        if (mediaRecorder != null) {
            mediaRecorder.release();
        }

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);

        // Only 90 and 270 become the orientation hint; 0 and 180 are both recorded as 0.
        if (orientationDegrees != 90 && orientationDegrees != 270) {
            mediaRecorder.setOrientationHint(0);
        } else {
            mediaRecorder.setOrientationHint(orientationDegrees);
        }

        if (audioHelper.hasHeadsetDevice()) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            audioHelper.startSco();
        } else {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Here quality 0 or -1 picks the best profile, 1 the next and 2 the third, by profileNames
        // count: 4 gives 2160P, 1080P, 720P; 3 gives 1080P, 720P, 480P; 1 gives the single one;
        // any other count gives 720P, 480P, LOW where available. Any other quality leaves profile
        // null, so neither the profile nor the preview changes.
        int quality = this.cameraId == 1 ? AppSettings.getVideoQualityFront(getContext())
                : AppSettings.getVideoQuality(getContext());
        CamcorderProfile profile = null;

        if (profileNames.size() == 4) {
            if (quality == 0 || quality == -1) {
                profile = CamcorderProfile.get(8);
            } else if (quality == 1) {
                profile = CamcorderProfile.get(6);
            } else if (quality == 2) {
                profile = CamcorderProfile.get(5);
            }
        } else if (profileNames.size() == 3) {
            if (quality == 0 || quality == -1) {
                profile = CamcorderProfile.get(6);
            } else if (quality == 1) {
                profile = CamcorderProfile.get(5);
            } else if (quality == 2) {
                profile = CamcorderProfile.get(4);
            }
        } else if (profileNames.size() == 1) {
            profile = CamcorderProfile.get(Integer.parseInt(profileNames.get(0)));
        } else {
            if (quality == 0 || quality == -1) {
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                }
            } else if (quality == 1) {
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                }
            } else if (quality == 2) {
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
                }
            }
        }

        if (profile != null) {
            mediaRecorder.setProfile(profile);
            // The preview moves to the supported size nearest the profile's frame dimensions.
            Camera.Size size = chooseSizeByRatio(previewSizeList, profile.videoFrameWidth, profile.videoFrameHeight);
            com.blankj.utilcode.util.DeviceHelper.setPreviewSizeAndStartFaceDetection(camera, size.width, size.height, faceDetectionListener);
            setPreviewSize(size.width, size.height);
        }

        boolean prepareSucceed;
        // Recording needs more than 100,000,000 free bytes, and the file may then grow to the free
        // space minus that margin; 2,500,000,000 free bytes allow 2,400,000,000.
        long availableBytes = com.blankj.utilcode.util.DeviceHelper.getExternalAvailableSize();
        startStorageBytes = availableBytes;
        if (availableBytes <= 100000000L) {
            Toast.makeText(activity, "空間不足", Toast.LENGTH_LONG).show();
            prepareSucceed = false;
        } else {
            startStorageBytes = availableBytes - 100000000L;
            mediaRecorder.setMaxFileSize(startStorageBytes);
            currentFileName = String.format(File.separator + fileNameGenerator.timestamp() + ".mp4");

            String path = DirectoryConfig.videoDir + currentFileName;

            mediaRecorder.setOutputFile(path);
            mediaRecorder.setOnErrorListener(recorderErrorListener);
            mediaRecorder.setOnInfoListener(recorderInfoListener);

            // If prepare fails, restartCamera releases the recorder and reopens the camera, and
            // onRecordStopped is sent.
            try {
                mediaRecorder.prepare();
                prepareSucceed = true;
            } catch (IllegalStateException e) {
                restartCamera();
                if (recordStatusListener != null) {
                    recordStatusListener.onRecordStopped();
                }
                e.printStackTrace();
                prepareSucceed = false;
            } catch (IOException e) {
                restartCamera();
                if (recordStatusListener != null) {
                    recordStatusListener.onRecordStopped();
                }
                e.printStackTrace();
                prepareSucceed = false;
            }
        }
        // The camera is unlocked for the recorder only after prepare succeeded. A failed start
        // clears recorderRunning, ends SCO and reports onRecordStopped.
        if (prepareSucceed) {
            camera.unlock();
            try {
                mediaRecorder.start();
                recorderRunning = true;
                startRecordTimer();
            } catch (IllegalStateException e) {
                recorderRunning = false;
                audioHelper.stopSco();
                if (recordStatusListener != null) {
                    recordStatusListener.onRecordStopped();
                }
            }
        } else {
            recorderRunning = false;
            audioHelper.stopSco();
        }
    }

    /**
     * MediaRecorder.pause needs API 24; this acts only while recording and not paused.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void pauseMediaRecorder() {
        if (recorderRunning && !paused) {
            mediaRecorder.pause();
            paused = true;
        }
    }

    // Switches the preview to 640x480 frames for software face detection
    public void startFaceDetectionPreview() {
        // The detectors are created once and kept until stopFaceDetectionPreview; the second takes
        // 480x640 for frames rotated by 90 or 270. The frame callback is attached at once, not
        // delayed, and preferFrontCamera moves the record and layout choices into tracking mode.
        if (faceDetector == null) {
            faceDetector = new FaceDetect(getContext(), 640, 480, 40);
            faceDetectorRotated = new FaceDetect(getContext(), 480, 640, 40);
        }
        com.blankj.utilcode.util.DeviceHelper.setPreviewSizeAndStartFaceDetection(camera, 640, 480, null);
        camera.setPreviewCallback(this);
        notifyPreviewSize(640, 480);
        preferFrontCamera = true;
    }

    // Checks the free storage every 10 seconds while recording a local video
    public void startRecordTimer() {
        // The first check runs at once, then every 10 seconds. At 100,000,000 free bytes or less
        // it reports storage full for encoder recordings, or onFileSizeLimit for MediaRecorder,
        // and stops checking. It also stops once recording ends or a live stream runs.
        cancelLoopTimer();
        if (recorderRunning && !liveStreaming) {
            loopTimer = new Timer();
            loopTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (recorderRunning && !liveStreaming) {
                        if (!(com.blankj.utilcode.util.DeviceHelper.getExternalAvailableSize() > 100000000L)) {
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (recordSessionActive) {
                                        if (recordingListener != null) {
                                            recordingListener.onStorageFull();
                                        }
                                    } else if (recordStatusListener != null) {
                                        recordStatusListener.onFileSizeLimit();
                                    }
                                }
                            });
                            cancelLoopTimer();
                        }
                    } else {
                        cancelLoopTimer();
                    }
                }
            }, 0L, 10000L);
        }
    }

    /**
     * Counts poor-network reports for the live-stream check, stopping at Long.MAX_VALUE; other
     * codes are ignored.
     */
    @Override
    public void onAbnormal(MediaEncoder.AbnormalCode code) {
        switch (code) {
            case ABNORMAL_NETWORK_POOR:
                if (poorNetworkCount < Long.MAX_VALUE) {
                    poorNetworkCount++;
                }
                break;
            case ABNORMAL_UNKONWN:
            default:
                break;
        }
    }

    /**
     * The encoder has finished. A live stream with stopPending is restarted, completing
     * finishRecording(false). Any completion outside a running live session saves the video
     * thumbnail.
     */
    @Override
    public void onComplete() {
        if (recorderRunning && recordSessionActive && liveStreaming) {
            if (stopPending) {
                resetRecordingState();
            }
        } else {
            saveVideoThumbnail();
        }
    }

    /**
     * Records the error name and, the first time, its start time for the health check; a live
     * stream waiting with stopPending restarts at once. The listener is told on the UI thread, and
     * for sessions that are not live the partial video and its icon are deleted.
     */
    @Override
    public void onError(final MediaEncoder.ErrorCode code, final String filePath) {
        code.name();
        encoderError = true;
        errorCodeNameValue = code.name();
        if (errorStartTime == 0L) {
            errorStartTime = System.currentTimeMillis();
        }
        if (recorderRunning && recordSessionActive && liveStreaming && stopPending) {
            resetRecordingState();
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
            default:
                break;
        }

        if (recordingListener != null) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    recordingListener.onError(code, filePath);
                }
            });
        }

        if (currentFileName != null && !liveStreaming) {
            deleteFile(DirectoryConfig.videoDir + currentFileName);
            deleteFile(DirectoryConfig.videoIconDir + currentFileName.replace(".mp4", ".jpg"));
        }
    }

    /**
     * Order of work: fan-out to the three listeners, one pending JPEG, the live-stream frame
     * count, then software face detection when detectors exist.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (firstFrameListener != null) {
            firstFrameListener.onPreviewFrame(data, camera);
        }
        if (secondFrameListener != null) {
            secondFrameListener.onPreviewFrame(data, camera);
        }
        if (thirdFrameListener != null) {
            thirdFrameListener.onPreviewFrame(data, camera);
        }
        if (pendingFrameSave) {
            pendingFrameSave = false;
            processPreviewFrameForJpeg(data, camera);
        }

        if (recorderRunning && recordSessionActive && liveStreaming) {
            if (frameCount < Long.MAX_VALUE) {
                frameCount++;
            }
        }
        // Expects the 640x480 NV21 frame size set by startFaceDetectionPreview.
        if (faceDetector != null) {
            // NV21 frame of 640x480: 720 rows of 640 bytes
            Mat yuvMat = new Mat(720, 640, CvType.CV_8UC1);
            Mat rgba = new Mat();
            Mat dstMat = new Mat();
            yuvMat.put(0, 0, data);
            Imgproc.cvtColor(yuvMat, dstMat, 93);
            // Turns the frame by orientationDegrees: for 90, transpose then horizontal flip; for
            // 180, both flips; for 270, transpose then vertical flip. 0 and 180 use the 640x480
            // detector, 90 and 270 the 480x640 one.
            int degrees = orientationDegrees % 360;
            if (degrees == 0) {
                rgba = dstMat;
            }
            if (degrees == 0) {
                dstMat.copyTo(rgba);
            } else if (degrees == 90) {
                Core.transpose(dstMat, rgba);
                Core.flip(rgba, rgba, 1);
            } else if (degrees == 180) {
                Core.flip(dstMat, rgba, 0);
                Core.flip(rgba, rgba, 1);
            } else if (degrees == 270) {
                Core.transpose(dstMat, rgba);
                Core.flip(rgba, rgba, 0);
            }
            MatOfRect faces = new MatOfRect();
            int bb = degrees % 180;
            if (bb == 0) {
                faceDetector.detect(rgba, faces);
            } else {
                faceDetectorRotated.detect(rgba, faces);
            }
            rgba.release();
            dstMat.release();
            yuvMat.release();
            org.opencv.core.Rect[] locations = faces.toArray();
            faces.release();
            FaceBounds[] faceBounds = new FaceBounds[locations.length];
            for (int i = 0; i < locations.length; i++) {
                org.opencv.core.Rect faceRect = locations[i];
                int left = faceRect.x;
                int top = faceRect.y;
                int width, height;
                // For rotated frames, width and height swap back to the unrotated frame's axes.
                if (bb == 0) {
                    width = faceRect.width;
                    height = faceRect.height;
                } else {
                    width = faceRect.height;
                    height = faceRect.width;
                }

                // Map the face back to the unrotated 640x480 frame
                if (degrees == 90) {
                    // For 90 the four sign branches reduce to left = rect.y and top = 480 - rect.x
                    // - rect.width. A rect at (100, 200) sized 60x80 gives left 200, top 320 and a
                    // box of 80x60.
                    left -= 240;
                    top -= 320;
                    int x, y;
                    if (left >= 0 && top >= 0) {
                        x = Math.abs(top);
                        y = -Math.abs(left);
                    } else if (left <= 0 && top >= 0) {
                        x = Math.abs(top);
                        y = Math.abs(left);
                    } else if (left <= 0) {
                        x = -Math.abs(top);
                        y = Math.abs(left);
                    } else {
                        x = -Math.abs(top);
                        y = -Math.abs(left);
                    }
                    x += 320;
                    y += 240;
                    top = y - height;
                    left = x;
                } else if (degrees != 270) {
                    if (degrees == 180) {
                        // For 180 the box is mirrored on both axes: one at (100, 50) sized 80x80
                        // becomes left 460, top 350.
                        left = 640 - left - width;
                        top = 480 - top - height;
                    }
                } else {
                    // For 270 the branches reduce to left = 640 - rect.y - rect.height and top =
                    // rect.x; a rect at (100, 200) sized 60x80 gives left 360, top 100.
                    left -= 240;
                    top -= 320;
                    int x;
                    if (left >= 0 && top >= 0) {
                        x = -Math.abs(top);
                        top = Math.abs(left);
                    } else if (left <= 0 && top >= 0) {
                        x = -Math.abs(top);
                        top = -Math.abs(left);
                    } else if (left > 0) {
                        x = Math.abs(top);
                        top = Math.abs(left);
                    } else {
                        x = Math.abs(top);
                        top = -Math.abs(left);
                    }
                    x += 320;
                    left = x - width;
                    top += 240;
                }

                FaceBounds face = new FaceBounds();
                Rect bounds = face.bounds;
                bounds.left = left;
                bounds.right = left + width;
                bounds.top = top;
                bounds.bottom = top + height;
                faceBounds[i] = face;
            }
            // The listener gets boxes in the unrotated frame, together with the current camera.
            if (detectionListener != null) {
                detectionListener.onFacesDetected(faceBounds, this.camera);
            }
        }
    }

    /**
     * The first texture is stored. On later calls the view is given the stored texture back, so
     * the camera keeps drawing into it. Either way the camera opens if it can.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (this.surfaceTexture == null) {
            this.surfaceTexture = surface;
        } else {
            setSurfaceTexture(this.surfaceTexture);
        }
        openCameraIfPermitted();
    }

    /**
     * Returning false keeps the SurfaceTexture alive when the view lets go of it, since
     * TextureView then leaves its release to the listener. That lets onSurfaceTextureAvailable
     * hand it back later.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseCamera();
        return false;
    }

    /**
     * Pinch zoom only. The finger spacing must exceed 10 px to start. Each change of more than 25
     * px from the baseline does one zoom step and moves the baseline: a baseline of 200 and a
     * spacing of 230 zoom in once and set the baseline to 230. It always returns true, consuming
     * every touch.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & 0xff;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                orientationDegreesValue = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchStartDistance = pointerDistance(event);
                if (pointerDistance(event) > 10f) {
                    orientationDegreesValue = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (orientationDegreesValue == 2) {
                    float picDistance = pointerDistance(event);
                    if (picDistance > 10f) {
                        float scaleVal = picDistance / pinchStartDistance;
                        if (scaleVal > 1f) {
                            if (Math.abs(pinchStartDistance - picDistance) > 25) {
                                zoomIn(false);
                                pinchStartDistance = picDistance;
                            }
                        } else if (Math.abs(pinchStartDistance - picDistance) > 25) {
                            zoomOut(false);
                            pinchStartDistance = picDistance;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                orientationDegreesValue = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                orientationDegreesValue = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Ends an encoder recording. The storage timer, SCO and the health timer stop and the recorder
     * stops. The preview returns to previewSize, or to software tracking in that mode.
     * recorderRunning is cleared before stop, so a later onComplete saves a thumbnail.
     */
    public void pauseRecording() {
        cancelLoopTimer();
        audioHelper.stopSco();
        if (recorderRunning) {
            recorderRunning = false;
            paused = false;
            if (videoRecorder != null) {
                videoRecorder.stop();
            }
            cancelRecordTimer();
            if (camera != null) {
                com.blankj.utilcode.util.DeviceHelper.setPreviewSizeAndStartFaceDetection(camera, previewSize.width, previewSize.height, faceDetectionListener);
                setPreviewCallbackDelayed();
                if (!preferFrontCamera) {
                    setPreviewSize(previewSize.width, previewSize.height);
                }
            }
            if (preferFrontCamera) {
                startFaceDetectionPreview();
            }
        }
    }

    public void unregisterAudio() {
        if (audioHelper != null) {
            audioHelper.unregisterReceivers();
        }
    }

    public void cancelRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    /**
     * Order: cancel focus, stop hardware detection so its flag is cleared, stop preview, clear
     * both frame callbacks, release. Nulling camera makes delayed callbacks and later calls find
     * no camera.
     */
    public void releaseCamera() {
        if (camera != null) {
            if (camera != null) {
                camera.cancelAutoFocus();
            }
            updateFaceDetection(false, 0);
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }

    // Centers the oversized preview inside the screen
    protected void layoutPreview(int width, int height) {

        // Needs an AbsoluteLayout parent. Negative offsets split the overflow evenly: a 1920x1440
        // view on a 1920x1080 screen gets x 0 and y -180.
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) getLayoutParams();
        params.width = layoutWidth;
        params.height = layoutHeight;
        params.x = -(layoutWidth - width) / 2;
        params.y = -(layoutHeight - height) / 2;
        setLayoutParams(params);
    }

    /**
     * MediaRecorder path, only while recorderRunning. It ends the storage timer and SCO and stops
     * the recorder, so the file is finished before the thumbnail is made. restartCamera then
     * releases the recorder and reopens the camera for preview.
     */
    public void stopRecording() {
        if (recorderRunning) {
            cancelLoopTimer();
            audioHelper.stopSco();
            mediaRecorder.stop();
            saveVideoThumbnail();
            restartCamera();
        }
    }

    /**
     * Leaves tracking mode. The preview returns to previewSize with hardware detection and the
     * delayed frame callback, and both native detectors are released.
     */
    public void stopFaceDetectionPreview() {
        if (!preferFrontCamera) {
            return;
        }
        preferFrontCamera = false;
        if (camera != null) {
            com.blankj.utilcode.util.DeviceHelper.setPreviewSizeAndStartFaceDetection(camera, previewSize.width, previewSize.height, faceDetectionListener);
            setPreviewCallbackDelayed();
            setPreviewSize(previewSize.width, previewSize.height);
        }
        if (faceDetector != null) {
            faceDetector.release();
            faceDetector = null;
        }
        if (faceDetectorRotated != null) {
            faceDetectorRotated.release();
            faceDetectorRotated = null;
        }
    }

    /**
     * Acts only on live streams. It clears the error and network counters, stops the encoder and
     * posts onStopped. restart true starts again at once; false sets stopPending so that
     * onComplete or onError restarts once the encoder finishes. recorderRunning stays true, so
     * those callbacks still see a running live session.
     */
    public void finishRecording(boolean restart) {
        cancelRecordTimer();
        if (recorderRunning && recordSessionActive && liveStreaming) {
            if (videoRecorder != null) {
                poorNetworkCount = 0L;
                frameCount = 0L;
                encoderError = false;
                errorCodeNameValue = "";
                videoRecorder.stop();
                stopPending = false;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        recordSessionListener.onStopped();
                    }
                });
                if (restart) {
                    resetRecordingState();
                } else {
                    stopPending = true;
                }
            }
        }
    }

    public void cancelLoopTimer() {
        if (loopTimer != null) {
            loopTimer.cancel();
            loopTimer = null;
        }
    }

    public void resumeEncoder() {
        if (recorderRunning) {
            if (videoRecorder != null && paused) {
                videoRecorder.resume();
                paused = false;
            }
        }
    }

    /**
     * During a MediaRecorder recording a one-shot callback takes the next frame. Otherwise
     * pendingFrameSave makes onPreviewFrame use the next regular frame. Both paths end in
     * processPreviewFrameForJpeg.
     */
    public void requestOneShotFrame() {
        if (camera == null) return;
        if (recorderRunning && !recordSessionActive) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    processPreviewFrameForJpeg(data, camera);
                }
            });
        } else {
            pendingFrameSave = true;
        }
    }

    /**
     * Returns the preview to previewSize, or enters software tracking again when that mode is on.
     */
    public void updatePreviewSize() {
        if (camera != null) {
            if (!preferFrontCamera) {
                com.blankj.utilcode.util.DeviceHelper.setPreviewSizeAndStartFaceDetection(camera, previewSize.width, previewSize.height, faceDetectionListener);
                setPreviewCallbackDelayed();
                setPreviewSize(previewSize.width, previewSize.height);
            } else {
                startFaceDetectionPreview();
            }
        }
    }

    // Runs an auto focus with the flash turned off, restoring the flash mode afterwards
    public void autoFocusWithFlash(boolean disableFlash, final Camera.AutoFocusCallback callback) {
        // Acts only when focus areas are set; without them nothing runs and callback is never
        // called. Flash is switched off for the run only when asked, supported and not already
        // off. The old flash mode is restored in the focus callback before callback is forwarded.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            String previousFlashMode = null;
            List<Camera.Area> focusAreas = null;
            try {
                focusAreas = parameters.getFocusAreas();
            } catch (Exception e) {
            }
            if (focusAreas != null && focusAreas.size() != 0) {
                List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                if (disableFlash && supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)
                        && !Camera.Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode())) {
                    previousFlashMode = parameters.getFlashMode();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                try {
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (previousFlashMode != null) {
                        final String restoreFlashMode = previousFlashMode;
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                Camera.Parameters restoreParameters = camera.getParameters();
                                restoreParameters.setFlashMode(restoreFlashMode);
                                try {
                                    CameraView.this.camera.setParameters(restoreParameters);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (callback != null) {
                                    callback.onAutoFocus(success, camera);
                                }
                            }
                        });
                    } else {
                        camera.autoFocus(callback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * MediaRecorder.resume needs API 24; this acts only while paused.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void resumeMediaRecorder() {
        if (recorderRunning && paused) {
            mediaRecorder.resume();
            paused = false;
        }
    }

    public void registerAudio() {
        if (audioHelper != null) {
            audioHelper.registerReceivers();
        }
    }

    /**
     * Drops the runnable when there is no activity or it is finishing, so listener callbacks
     * posted through here can be lost while the screen closes.
     */
    public void runOnUi(Runnable runnable) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Writes the JPEG bytes unchanged unless rotate is true or the maker is one of three listed.
     * Then, only at 90 or 270 degrees, it decodes and rotates: 270 with a vertical mirror applied
     * first for the front camera, 90 for the back. It re-encodes at quality, where -1 means 90,
     * and adds GPS EXIF. Other orientations also write the bytes unchanged. scan announces the
     * file.
     */
    public void savePicture(byte[] data, String path, int quality, boolean rotate, boolean scan) {
        File file = new File(path);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            Bitmap bitmap;
            if (!rotate && !DeviceReport.manufacturer.equalsIgnoreCase("samsung")
                    && !DeviceReport.manufacturer.equalsIgnoreCase("Sony")
                    && !DeviceReport.manufacturer.equalsIgnoreCase("Asus")) {
                stream.write(data, 0, data.length);
                bitmap = null;
            } else if (orientationDegrees == 90 || orientationDegrees == 270) {
                Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
                Matrix matrix = new Matrix();
                if (cameraId == 1) {
                    matrix.postRotate(270.0F);
                    matrix.preScale(1.0F, -1.0F);
                } else {
                    matrix.postRotate(90.0F);
                }
                bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                source.recycle();
                if (quality == -1) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                }
            } else {
                stream.write(data, 0, data.length);
                bitmap = null;
            }
            stream.flush();
            stream.close();
            if (bitmap != null) {
                bitmap.recycle();
                System.gc();
                ExifHelper.writeGpsExif(locationHelper, path);
            }
            if (scan) {
                scanMediaFile(path);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int newWidth, int newHeight) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Software face tracking output: the size notifyPreviewSize reports, and boxes from
     * onPreviewFrame in unrotated 640x480 coordinates.
     */
    public interface DetectionListener {
        void onPreviewSizeChanged(int width, int height);

        void onFacesDetected(FaceBounds[] faces, Camera camera);
    }

    public interface PreviewSizeListener {
        void onPreviewSizeChanged(int width, int height);
    }

    public interface PreviewFrameListener {
        void onPreviewFrame(byte[] data, Camera camera);
    }

    /**
     * Told by startFaceDetectionIfSupported whether the open camera can detect faces.
     */
    public interface FaceStateListener {
        void onFaceDetectionChanged(boolean enabled);
    }

    /**
     * Gets each new zoom index after the camera has applied it.
     */
    public interface ZoomListener {
        void onZoomChanged(int zoomIndex);
    }

    public interface PanoramaListener {
        void onPanoramaPicture(byte[] data);
    }

    /**
     * Hardware face detection results, passed through unchanged.
     */
    public interface FaceListener {
        void onFacesDetected(Camera.Face[] faces, Camera camera);
    }

    /**
     * Encoder recording events, delivered on the UI thread: storage running out and encoder
     * errors.
     */
    public interface RecordingListener {
        void onStorageFull();

        void onError(MediaEncoder.ErrorCode code, String filePath);
    }

    /**
     * MediaRecorder and storage events: the file size limit reached, and recording stopped.
     */
    public interface RecordStatusListener {
        void onFileSizeLimit();

        void onRecordStopped();
    }

    /**
     * Capture results: picture JPEG bytes, each camera open or reopen, JPEGs made from preview
     * frames, and a saved video with its icon path.
     */
    public interface CaptureListener {
        void onPictureData(byte[] data);

        void onCameraReady(Camera camera);

        void onJpegPreview(byte[] jpegData);

        void onVideoSaved(String videoPath, String iconPath);
    }
}
