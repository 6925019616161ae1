/*
 * Runs a dock-driven panorama capture. The back camera streams preview frames into a GL surface
 * texture, and each frame is either drawn plainly or drawn into a mosaic and fed to a mosaic frame
 * processor, while the connected dock is turned through a planned sequence of small moves.
 * configureSteps fills the move plan from the mode extra, the dock type and the camera view angle:
 * optional pre-moves, main steps and optional post-moves. advanceCapture consumes that plan one
 * move per call. When the main steps end, finishStitch builds a preview mosaic on a worker thread,
 * and the main-thread handler shows it and calls saveCapture, which builds the final mosaic,
 * encodes it as JPEG and stores it in the media store. The flags paused, saving, pendingSave,
 * isCreatingMosaic and finishing decide which of these steps may run, and completeCapture ends the
 * activity once no save is outstanding.
 */
package com.torrodor.gui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.device2.ConfigNotFoundException;
import app.device2.DeviceModelChecker;
import app.device2.ProductConfig;
import app.device2.SoundPlayer;
import app.dialog.RotationController;
import app.bluetooth.BluetoothController;
import app.bluetooth.CommandCodes;
import app.bluetooth.DockController;

import com.android.camera.panorama.MosaicRendererSurfaceView;
import com.android.camera.panorama.CameraDisabledException;
import com.android.camera.panorama.CameraOpenException;
import com.android.camera.panorama.CameraHolder;
import com.android.camera.panorama.MosaicFrameProcessor;
import com.android.camera.panorama.MosaicRenderer;
import com.android.camera.panorama.StorageHelper;
import com.blankj.utilcode.util.DeviceHelper;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.AppSettings;
import com.torrodor.rotate.ui.RotateLayout;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.ProgressControl;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.photo.PhotoMediaUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PanoramaActivity extends Activity implements MosaicRenderer.Listener, SurfaceTexture.OnFrameAvailableListener, ProgressControl {
    /**
     * Handler message that only clears the keep-screen-on window flag set in onCreate.
     */
    private static final int MSG_FLASH_VISIBILITY = 5;

    /**
     * 0 when no preview is running and 1 after startCameraPreview succeeds; stopPreview is called
     * only while it is non-zero.
     */
    private int previewState;
    /**
     * Set by chooseBestPreviewSize and used both for the camera preview size and for sizing the
     * mosaic processor buffer in startStitcher.
     */
    private int previewWidth;
    private int previewHeight;

    ProgressBar saveProgressBar;
    private ProgressBar progressBar;
    private RelativeLayout reviewLayout;
    private ImageView reviewImage;
    private MosaicRendererSurfaceView previewView;
    private RelativeLayout captureLayout;

    private SurfaceTexture surfaceTexture;
    /**
     * 4x4 texture transform, filled on the renderer thread by getTransformMatrix and handed to the
     * preview view on every frame.
     */
    private float[] transformMatrix;

    /**
     * Equals (360 - displayOrientation) % 360; the values 0 and 180 make configureSteps use the
     * horizontal view angle, and any other value makes it use the vertical one.
     */
    int inverseRotation;

    /**
     * Sum of the tracked device orientation and the display rotation, used to turn the rotate
     * layout and the retry dialog.
     */
    int displayOrientation;

    private static final int MSG_MOSAICED = 1;
    private static final int MSG_MOSAIC_ERROR = 3;
    public static final int MSG_RESTART_PANORAMA = 4;

    private static final int MSG_STITCHING_DONE = 6;

    protected Camera camera;

    private OrientationTracker orientationListener;

    /**
     * 0 while only previewing and 1 while frames are being stitched; it becomes 1 at the first
     * main step and returns to 0 in finishStitch or resetCaptureState.
     */
    protected int captureState;
    protected int stepIndex;
    protected int stepCount;
    /**
     * Value passed to rotateDevice for every main step; its size depends on the dock branch taken
     * in configureSteps.
     */
    protected int stepDegrees;

    protected int preStepIndex;
    /**
     * Signed moves sent before and after the main steps, with null meaning none; each index counts
     * how many entries of its array have already been sent.
     */
    protected int[] preSteps;

    protected int postStepIndex;
    protected int[] postSteps;

    /**
     * True only in the gimbal branch of configureSteps; it turns on the direction-change wait in
     * rotateDevice.
     */
    protected boolean gimbal = false;

    /**
     * Milliseconds per unit of move size that rotateDevice waits before posting the next
     * advanceCapture; with 0, rotateDevice schedules nothing.
     */
    protected long stepDelay = 0;

    /**
     * Last rounded device orientation (0, 90, 180 or 270) from OrientationTracker; the first main
     * step copies it into captureOrientation, so the saved file keeps the orientation held when
     * stitching began.
     */
    private int orientation;
    private int captureOrientation;
    private int cameraOrientation;

    protected int mode;

    MosaicFrameProcessor mosaicFrameProcessor;
    private long captureStartTime;


    /**
     * isAborting is set by onDestroy while a mosaic is still being built; isCreatingMosaic is true
     * only while saveCapture's worker runs encodeFrame.
     */
    boolean isAborting;
    private boolean isCreatingMosaic;

    Handler handler;

    /**
     * Set by configureSteps and cleared in onPause; advanceCapture does nothing while it is false.
     */
    protected boolean capturing = false;

    protected DockController device;
    private SoundPlayer soundPlayer;

    private RotateLayout rotateLayout;

    RotationController retryDialog;

    private boolean paused;
    /**
     * saving is true while a mosaic worker runs and blocks startStitcher, onSurfaceReady and a
     * second stitch in finishStitch. pendingSave is set by finishStitch until the save worker
     * starts. finishing lets completeCapture act once per capture.
     */
    boolean saving;
    private boolean pendingSave = false;
    private boolean finishing = false;

    private float horizontalAngle;
    private float verticalAngle;

    /**
     * Last move size sent to the dock; for a gimbal, a move of the opposite sign waits in
     * rotateDevice until the dock reports ready.
     */
    int lastStep = 0;

    /**
     * Posted by rotateDevice after a move and removed at the start of advanceCapture, so a direct
     * call to advanceCapture cancels the pending timed advance.
     */
    private Runnable stepRunnable;
    /**
     * Set by the first onFrameAvailable and never cleared in this class, so beginCapture is
     * scheduled only once per activity instance.
     */
    private boolean startScheduled;

    public PanoramaActivity() {
        gimbal = false;
        stepDelay = 0;

        capturing = false;
        pendingSave = false;
        finishing = false;

        lastStep = 0;

        stepRunnable = new Runnable() {
            public void run() {
                advanceCapture();
            }
        };
        startScheduled = false;
    }

    /**
     * Result of encodeFrame. A valid result carries JPEG bytes and the mosaic size; an invalid one
     * has null data and zero size and means the mosaic could not be built or encoded. A null
     * reference instead of an instance means the processor returned -2.
     */
    private class FrameResult {
        public final boolean valid;
        public final byte[] jpegData;
        public final int width, height;

        public FrameResult(byte[] jpegData, int width, int height) {
            this.jpegData = jpegData;
            this.width = width;
            this.height = height;
            this.valid = true;
        }

        public FrameResult() {
            this.jpegData = null;
            this.width = 0;
            this.height = 0;
            this.valid = false;
        }
    }

    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * Keeps the orientation field at a multiple of 90 with 50 degrees of hysteresis and calls
     * updateOrientation only when the rounded value actually changes.
     */
    private class OrientationTracker extends OrientationEventListener {
        public OrientationTracker(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device lies
            // flat; such readings are ignored.
            if (orientation == -1) return;
            boolean update = false;
            if (PanoramaActivity.this.orientation == -1) {
                update = true;
            } else {
                // The distance is measured the short way round the circle: a stored value of 0 and
                // a reading of 350 give diff 350, and min(350, 10) = 10, so nothing changes; a
                // reading of 60 gives 60 and passes the 50-degree threshold.
                int diff = Math.abs(orientation - PanoramaActivity.this.orientation);
                if (Math.min(diff, 360 - diff) >= 50) {
                    update = true;
                }
            }
            if (update) {
                // Rounds to the nearest quarter turn: 60 gives 105 / 90 * 90 = 90, and 320 gives
                // 365 / 90 * 90 = 360, which the modulo turns into 0.
                int rounded = (orientation + 45) / 90 * 90;
                int next = rounded % 360;
                if (PanoramaActivity.this.orientation != next) {
                    PanoramaActivity.this.orientation = next;
                    PanoramaActivity.this.updateOrientation();
                }
            }
        }
    }

    /**
     * Creates the mosaic processor once per activity and re-initialises it on every call; it is
     * skipped while paused or while a mosaic worker is still using the processor.
     */
    private void startStitcher() {
        if (paused || saving) return;

        if (mosaicFrameProcessor == null) {
            int previewFormat = camera.getParameters().getPreviewFormat();
            PixelFormat info = new PixelFormat();
            PixelFormat.getPixelFormatInfo(previewFormat, info);
            // Room for one preview frame plus 32 spare bytes: a 640x480 frame at 12 bits per pixel
            // needs 640 * 480 * 12 / 8 + 32 = 460832 bytes.
            int bufferSize = previewWidth * previewHeight * info.bitsPerPixel / 8 + 32;
            mosaicFrameProcessor = new MosaicFrameProcessor(previewWidth, previewHeight, bufferSize);
        }
        mosaicFrameProcessor.initialize();
    }

    /**
     * Scans every size for the pixel area closest to 691200 and stores the best one in
     * previewWidth and previewHeight, returning whether any size was taken. match4M drops sizes
     * larger than that area, and match43 drops sizes where height * 4 differs from width * 3. A
     * 640x480 size passes both checks (1920 == 1920) with diff 384000. Because bestDiff starts at
     * 691200, a size must come strictly closer than that; when nothing matches, the fields keep
     * their earlier values.
     */
    private boolean chooseBestPreviewSize(List<Camera.Size> sizes, boolean match43, boolean match4M) {
        boolean chosen = false;
        int bestDiff = 691200;
        for (Camera.Size size : sizes) {
            int h = size.height;
            int w = size.width;
            int diff = 691200 - w * h;

            if (match4M && diff < 0) continue;
            if (match43 && h * 4 != w * 3) continue;

            diff = Math.abs(diff);
            if (diff < bestDiff) {
                previewWidth = w;
                previewHeight = h;
                bestDiff = diff;
                chosen = true;
            }
        }
        return chosen;
    }

    /**
     * Builds one area spanning -200 to 200 on both axes of the camera's -1000..1000 area space,
     * with the maximum weight of 1000; clamp leaves these values unchanged.
     */
    private List<Camera.Area> buildCenterFocusAreas() {
        Rect rect = new Rect();
        int cx = (int) -200f;
        rect.left = clamp(cx, -1000, 1000);
        rect.top = clamp(cx, -1000, 1000);
        cx = (int) 200f;
        rect.right = clamp(cx, -1000, 1000);
        rect.bottom = clamp(cx, -1000, 1000);
        List<Camera.Area> areas = new ArrayList<Camera.Area>();
        areas.add(new Camera.Area(rect, 1000));
        return areas;
    }

    /**
     * Returns true only when the camera reports focus-area support and its current focus mode is
     * auto or macro. The areas are set on a Parameters object fetched here and not passed to
     * setParameters, so openCamera acts only on the returned flag.
     */
    private boolean applyFocusAreas(List<Camera.Area> areas) {
        boolean supported = false;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumFocusAreas() != 0) {
                String focusMode;
                if (camera != null
                        && (focusMode = camera.getParameters().getFocusMode()) != null
                        && (focusMode.equals("auto") || focusMode.equals("macro"))) {
                    supported = true;
                } else {
                    supported = false;
                }
            }
            if (supported) {
                params.setFocusAreas(areas);
                if (params.getMaxNumMeteringAreas() != 0) {
                    params.setMeteringAreas(areas);
                }
                return true;
            }
            if (params.getMaxNumMeteringAreas() != 0) {
                params.setMeteringAreas(areas);
            }
        }
        return false;
    }

    /**
     * Throws CameraDisabledException when device policy disables the camera and CameraOpenException when opening fails; on eng builds
     * the failure becomes a RuntimeException. It also records the sensor orientation and view
     * angles.
     */
    private void openCamera() throws CameraDisabledException, CameraOpenException {
        // The device-policy check runs first, so a camera disabled by policy is never opened
        // through CameraHolder.
        int cameraId = CameraHolder.instance().getBackCameraId();
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService("device_policy");
        if (dpm.getCameraDisabled(null)) {
            throw new CameraDisabledException();
        }
        try {
            camera = CameraHolder.instance().open(cameraId);
        } catch (CameraOpenException ex) {
            if ("eng".equals(Build.TYPE)) {
                throw new RuntimeException("openCamera failed", ex);
            }
            throw ex;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraOrientation = info.orientation;
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // Tries three passes in order: 4:3 sizes at or below the target area, then any ratio at or
        // below it, then any size. A later pass runs only when the earlier one found nothing.
        if (!chooseBestPreviewSize(sizes, true, true)) {
            if (!chooseBestPreviewSize(sizes, false, true)) {
                chooseBestPreviewSize(sizes, false, false);
            }
        }
        params.setPreviewSize(previewWidth, previewHeight);

        List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
        // Uses the last entry of the supported fps ranges for both the minimum and the maximum of
        // the preview range.
        int last = fpsRanges.size() - 1;
        params.setPreviewFpsRange(fpsRanges.get(last)[0], fpsRanges.get(last)[1]);

        List<String> modes = params.getSupportedFocusModes();
        // continuous-video is preferred. The other modes set the mode and copy the centre areas
        // that applyFocusAreas accepts into params.
        if (modes.contains("continuous-video")) {
            params.setFocusMode("continuous-video");
        } else if (modes.contains("continuous-picture")) {
            params.setFocusMode("continuous-picture");
            List<Camera.Area> areas = buildCenterFocusAreas();
            if (applyFocusAreas(areas)) {
                params.setFocusAreas(areas);
            }
            if (params.getMaxNumMeteringAreas() != 0) {
                params.setMeteringAreas(areas);
            }
        } else if (modes.contains("auto")) {
            params.setFocusMode("auto");
            List<Camera.Area> areas = buildCenterFocusAreas();
            if (!applyFocusAreas(areas)) {
                params.setFocusMode("auto");
            } else {
                params.setFocusAreas(areas);
            }
            if (params.getMaxNumMeteringAreas() != 0) {
                params.setMeteringAreas(areas);
            }
        }

        params.setRecordingHint(false);

        // configureSteps reads these view angles and treats a reported 0 as 60.
        horizontalAngle = params.getHorizontalViewAngle();
        verticalAngle = params.getVerticalViewAngle();

        // None of the parameter changes above reach the camera until this call.
        camera.setParameters(params);
    }

    @Override
    public void finish() {
        // Passing 0 and 0 turns off the exit animation; the activity leaves ActivityStack after
        // super.finish.
        overridePendingTransition(0, 0);
        super.finish();
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Registered with ActivityStack before super.onCreate; finish removes it again.
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(bundle);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.gw_activity_pano);

        // Defaults to 0; configureSteps sets step counts only for 10, 20 and 40, and the retry
        // dialog title is taken from this value.
        mode = getIntent().getIntExtra("mode", 0);

        orientationListener = new OrientationTracker(this);

        transformMatrix = new float[16];

        int colorRes = getResources().getColor(R.color.pano_progress_indication);
        int colorResFast = getResources().getColor(R.color.pano_progress_indication_fast);

        captureLayout = (RelativeLayout) findViewById(R.id.capture_layout);

        previewView = (MosaicRendererSurfaceView) findViewById(R.id.camera_preview);
        previewView.getRenderer().setListener(this);

        rotateLayout = (RotateLayout) findViewById(R.id.rotate_layout);

        progressBar = (ProgressBar) findViewById(R.id.pano_progress_bar);
        reviewLayout = (RelativeLayout) findViewById(R.id.review_layout);
        reviewImage = (ImageView) findViewById(R.id.iv_review);
        saveProgressBar = (ProgressBar) findViewById(R.id.save_progress_bar);
        saveProgressBar.setMax(100);
        // Runs after the views are bound so that rotateLayout exists.
        updateOrientation();
        device = new DockController(this);
        // A connected dock is told to stop as soon as the screen opens.
        if (device.isDockConnected()) {
            device.getDockConnection().sendStop();
        }
        soundPlayer = new SoundPlayer(this);
        // Sound 6 plays at the first main step and sound 7 when stitching is done, in both cases
        // only when AppSettings.isShutterSound is false.
        soundPlayer.loadSound(6, R.raw.gw_panorama_start);
        soundPlayer.loadSound(7, R.raw.gw_panorama_end);
        // Created in onCreate, so it runs on the main looper; worker threads report through it.
        // Every message, whichever case handles it, ends with pauseStitcher.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Preview mosaic from finishStitch: show it, then build and save the final
                    // mosaic. saving is cleared first because saveCapture sets it again for its
                    // own worker.
                    case MSG_MOSAICED:
                        saving = false;
                        showReview(PanoramaActivity.this, (Bitmap) msg.obj);
                        saveCapture();
                        break;

                    // A failed build drops the pending save, returns to live preview and offers a
                    // retry.
                    case MSG_MOSAIC_ERROR:
                        pendingSave = false;
                        saving = false;
                        restartPreview(PanoramaActivity.this);
                        showRetryDialog(PanoramaActivity.this);
                        break;

                    case MSG_RESTART_PANORAMA:
                        saving = false;
                        restartPreview(PanoramaActivity.this);
                        break;

                    // Sent by completeCapture or by the save worker. It closes the activity only
                    // once completeCapture has set finishing; a save that ends earlier is ignored
                    // here, and completeCapture sends the message itself later.
                    case MSG_STITCHING_DONE:
                        if (finishing) {
                            if (soundPlayer != null && !AppSettings.isShutterSound(PanoramaActivity.this)) {
                                soundPlayer.playSound(7);
                            }
                            saving = false;
                            if (mosaicFrameProcessor != null) {
                                mosaicFrameProcessor.reset();
                            }
                            finish();
                            break;
                        }
                        break;

                    case MSG_FLASH_VISIBILITY:
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                }
                // pauseStitcher acts only while paused, so a message that arrives after onPause
                // also clears the idle processor.
                pauseStitcher(PanoramaActivity.this);
            }

        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isCreatingMosaic) {
            isAborting = true;
        }
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture texture) {
        if (paused) return;

        // updateTexImage must run on the thread that owns the GL context, so the work is queued to
        // the preview view; paused is checked again there because the event may run after onPause.
        previewView.queueEvent(new Runnable() {
            public void run() {
                if (!paused) {
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(transformMatrix);
                }
            }
        });

        // While stitching, the frame is warped into the mosaic and handed to the processor once
        // awaitPreviewFrame returns; otherwise it is only drawn as a plain preview.
        boolean mosaicerActive = captureState != 0;

        if (mosaicerActive) {
            previewView.setWarping(true);
            previewView.setTextureTransform(transformMatrix);
            previewView.setReady();
            previewView.awaitPreviewFrame();
            previewView.drawMosaic();
            mosaicFrameProcessor.processFrame();
        } else {
            previewView.setWarping(false);
            previewView.setTextureTransform(transformMatrix);
            previewView.showPreviewFrame();
            previewView.requestRender();
        }

        // One second after the first frame, beginCapture starts the sequence, unless the activity
        // is finishing by then.
        if (!startScheduled) {
            startScheduled = true;
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        beginCapture(PanoramaActivity.this);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Clears the processor only when the activity is paused and no mosaic worker is using it.
     */
    static void pauseStitcher(PanoramaActivity activity) {
        if (!activity.paused) {
            return;
        }
        if (!activity.saving && activity.mosaicFrameProcessor != null) {
            activity.mosaicFrameProcessor.clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;

        // A stitch in progress is stopped without building a mosaic: finishStitch(true) only stops
        // the preview and clears pendingSave, and resetCaptureState returns the views and
        // processor to idle.
        if (captureState == 1) {
            finishStitch(true);
            resetCaptureState();
        }
        // completeCapture then posts MSG_STITCHING_DONE when no save is outstanding, so pausing
        // mid-capture ends the activity.
        completeCapture();
        releaseCamera();

        previewView.onPause();

        pauseStitcher(this);

        orientationListener.disable();
        capturing = false;
        System.gc();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (device != null) {
            device.cancelTasks();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        paused = false;

        if (device != null) {
            // The dock listeners are rebuilt around this activity on every resume.
            device.setDockPacketListener(new PanoramaCommandListener(this));
            device.setDockConnectListener(new PanoramaFinishListener(this));
            device.setRemotePacketListener(new PanoramaExitListener(this));
        }
        if (device != null) {
            device.sendRemoteCommandQ();
        }

        orientationListener.enable();
        // Every resume starts in the preview-only state.
        captureState = 0;

        // Both camera exceptions are caught with no action, which leaves the stitcher and the
        // preview view unstarted.
        try {
            openCamera();
            startStitcher();
            previewView.onResume();
        } catch (CameraOpenException ex) {
        } catch (CameraDisabledException ex) {
        }
    }

    /**
     * Converts the display rotation constant to degrees and adds the tracked orientation. For
     * example, an orientation of 90 with rotation 1 gives a display orientation of 180 and an
     * inverse of (360 - 180) % 360 = 180. The layout angle changes only when the inverse is 0 or
     * 270, that is, for a display orientation of 0 or 90; an existing retry dialog follows every
     * change.
     */
    private void updateOrientation() {
        int displayRotation = 0;
        int rot = getWindowManager().getDefaultDisplay().getRotation();
        if (rot == 0) {
            displayRotation = 0;
        } else if (rot == 1) {
            displayRotation = 90;
        } else if (rot == 2) {
            displayRotation = 180;
        } else if (rot == 3) {
            displayRotation = 270;
        }

        int displayOrientation = (orientation + displayRotation) % 360;
        this.displayOrientation = displayOrientation;
        int inverseRotation = (360 - displayOrientation) % 360;
        this.inverseRotation = inverseRotation;
        if (inverseRotation == 270) {
            RotateLayout rotateLayout = this.rotateLayout;
            if (rotateLayout != null) {
                rotateLayout.setAngle(displayOrientation);
            }
        } else if (inverseRotation == 0) {
            RotateLayout rotateLayout = this.rotateLayout;
            if (rotateLayout != null) {
                rotateLayout.setAngle(displayOrientation);
            }
        }
        RotationController retryDialog = this.retryDialog;
        if (retryDialog != null) {
            retryDialog.setRotation(this.displayOrientation);
        }
    }

    /**
     * Returns to the idle preview state: hides the review and progress views, resets the processor
     * and reattaches the frame listener that finishStitch removed. It needs mosaicFrameProcessor
     * and surfaceTexture to exist.
     */
    private void resetCaptureState() {
        captureState = 0;
        reviewLayout.setVisibility(View.GONE);
        saveProgressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        mosaicFrameProcessor.reset();
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    /**
     * The buffered preview callback is removed before CameraHolder releases the camera, and
     * previewState drops to 0 so that no stopPreview is attempted on the released camera.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            CameraHolder.instance().release();
            camera = null;
            previewState = 0;
        }
    }

    /**
     * Starts the preview on the current surfaceTexture and needs a non-null camera. It is called
     * on the UI thread from onSurfaceReady and restartPreview. A failure releases the camera and
     * is rethrown as a RuntimeException; previewState becomes 1 only after startPreview succeeds.
     */
    private void startCameraPreview() {

        if (previewState != 0
                && camera != null
                && previewState != 0) {
            camera.stopPreview();
        }
        previewState = 0;
        camera.setDisplayOrientation(0);
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (Throwable t) {
            releaseCamera();
            throw new RuntimeException("setPreviewTexture failed", t);
        }
        try {
            camera.startPreview();
        } catch (Throwable t) {
            releaseCamera();
            throw new RuntimeException("startPreview failed", t);
        }
        previewState = 1;
    }

    /**
     * Clears finishing for a new capture, sends commandCode53 when a connected dock is the current
     * gimbal product, and runs PanoramaCameraLockRunnable on a new thread.
     */
    static void beginCapture(PanoramaActivity activity) {
        activity.finishing = false;
        if (activity.device.isDockConnected() && ProductConfig.isCurrentGimbal(activity)) {
            activity.device.getDockConnection().writeCommand(CommandCodes.commandCode53);
        }
        Thread thread = new Thread(new PanoramaCameraLockRunnable(activity));
        thread.start();
    }

    /**
     * Redraws the live preview and moves the step bar to stepIndex; advanceCapture sets the bar
     * maximum to stepCount.
     */
    static void refreshProgress(PanoramaActivity activity) {
        activity.previewView.showPreviewFrame();
        activity.previewView.requestRender();
        activity.progressBar.setProgress(activity.stepIndex);
    }

    /**
     * Shows the review overlay with the save progress bar in place of the step bar; a null bitmap
     * keeps whatever image was shown before.
     */
    static void showReview(PanoramaActivity activity, Bitmap optionalBitmap) {
        if (optionalBitmap != null) {
            activity.reviewImage.setImageBitmap(optionalBitmap);
        }
        activity.reviewLayout.setVisibility(View.VISIBLE);
        activity.saveProgressBar.setVisibility(View.VISIBLE);
        activity.progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds the final mosaic with encodeFrame(true) on a new thread while PanoramaProgressThread
     * runs alongside. isCreatingMosaic surrounds the build, so completeCapture leaves
     * MSG_STITCHING_DONE to this thread. A null result sends MSG_RESTART_PANORAMA and an invalid
     * one sends MSG_MOSAIC_ERROR; otherwise the JPEG is saved and MSG_STITCHING_DONE follows.
     */
    public void saveCapture() {
        Thread thread = new Thread() {
            public void run() {
                FrameResult capture = null;
                isCreatingMosaic = true;
                pendingSave = false;
                try {
                    capture = encodeFrame(true);
                } finally {
                    isCreatingMosaic = false;
                }

                if (capture == null) {
                    handler.sendEmptyMessage(PanoramaActivity.MSG_RESTART_PANORAMA);
                    return;
                }

                if (!capture.valid) {
                    handler.sendEmptyMessage(PanoramaActivity.MSG_MOSAIC_ERROR);
                    return;
                }

                // For example, a capture held at 90 with a sensor orientation of 90 is saved with
                // (90 + 90) % 360 = 180.
                int saveOrientation = (captureOrientation + cameraOrientation) % 360;
                saveJpegToMediaStore(PanoramaActivity.this, capture.jpegData, capture.width, capture.height, saveOrientation);
                handler.sendEmptyMessage(MSG_STITCHING_DONE);
            }
        };

        // saving is set on the calling thread before the worker starts, so startStitcher and
        // onSurfaceReady see it at once.
        saving = true;
        thread.start();
        saveProgressBar.setProgress(0);
        new PanoramaProgressThread(this).start();
    }

    /**
     * Renderer callback; the preview is started on the UI thread unless the activity is paused or
     * a mosaic is being built.
     */
    public void onSurfaceReady() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (paused || saving) {
                    return;
                }
                startCameraPreview();
            }
        });
    }

    /**
     * Renderer callback with a new GL texture id: any earlier SurfaceTexture is released and
     * replaced, and the frame listener is attached only when not paused.
     */
    public void onTextureCreated(final int textureId) {

        runOnUiThread(new Runnable() {
            public void run() {
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                }
                surfaceTexture = new SurfaceTexture(textureId);

                if (!paused) {
                    surfaceTexture.setOnFrameAvailableListener(PanoramaActivity.this);
                }
            }
        });
    }

    /**
     * Each call performs one step of the move plan: first the preSteps, then stepCount main steps
     * of stepDegrees, then the postSteps, and finally finishStitch (if still stitching) and
     * completeCapture. Each branch sends one move and returns. The next call comes from
     * stepRunnable posted by rotateDevice or from the delayed runnables below.
     */
    protected void advanceCapture() {
        handler.removeCallbacks(stepRunnable);

        if (!capturing) return;

        if (preSteps != null && preStepIndex < preSteps.length) {
            // For the dock type detected here, the remaining pre-moves are replaced by one
            // sendZAxis command. Nulling preSteps skips this branch on the next call, and the
            // sequence continues 3000 ms later after checkReady.
            if (DeviceModelChecker.isPicbotDock(device.getDockConnection())) {
                preSteps = null;
                device.getDockConnection().sendZAxis(1, 0, 1);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        device.getDockConnection().checkReady();
                        advanceCapture();
                    }
                }, 3000);
                return;
            }
            rotateDevice(preSteps[preStepIndex]);
            preStepIndex += 1;
            return;
        }

        if (stepIndex < stepCount) {
            // The first main step starts stitching: captureState 1 switches onFrameAvailable to
            // the mosaic path, and the capture time and orientation used for the saved file are
            // fixed here.
            if (stepIndex == 0) {
                isAborting = false;
                captureStartTime = System.currentTimeMillis();
                captureState = 1;
                mosaicFrameProcessor.setProgressListener(new PanoramaExposureListener(this));
                progressBar.setProgress(0);
                progressBar.setMax(stepCount);
                progressBar.setVisibility(View.VISIBLE);
                captureOrientation = orientation;
                stepIndex = 0;
                if (soundPlayer != null && !AppSettings.isShutterSound(this)) {
                    soundPlayer.playSound(6);
                }
            }

            // stepIndex counts the moves already sent, so stepCount calls pass through this
            // branch.
            rotateDevice(stepDegrees);
            stepIndex += 1;

            return;
        }

        if (postSteps != null && postStepIndex < postSteps.length) {
            // When post-moves exist, stitching ends before the first of them, so frames taken
            // during the post-moves are not stitched.
            if (postStepIndex == 0 && captureState == 1) {
                finishStitch(false);
            }

            // Same dock-specific path as for the pre-moves, resuming after 2500 ms.
            if (DeviceModelChecker.isPicbotDock(device.getDockConnection())) {
                postSteps = null;
                device.getDockConnection().sendZAxis(1, 0, 1);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        device.getDockConnection().checkReady();
                        advanceCapture();
                    }
                }, 2500);
                return;
            }
            rotateDevice(postSteps[postStepIndex]);
            postStepIndex += 1;
            return;
        }

        // Without post-moves, stitching ends here, and completeCapture follows in either case.
        if (postSteps == null && captureState == 1) {
            finishStitch(false);
        }
        completeCapture();
    }

    /**
     * Sends one signed move to a connected dock. When stepDelay > 0 it schedules the next
     * advanceCapture after stepDelay * |degrees| ms, for example 720 * 5 = 3600 ms. Nothing is
     * sent while no dock is connected, and a size of 0 sends no command.
     */
    protected void rotateDevice(int degrees) {
        synchronized (this) {
            if (device.isDockConnected()) {

                // A gimbal changing direction waits until the dock is ready again.
                if (gimbal && (lastStep * degrees) < 0) {

                    // For example, lastStep 5 followed by -5 gives -25 < 0. The dock is polled
                    // every 60 ms; once checkReady reports true, lastStep takes the new value, so
                    // the repeated call goes straight to the send branch.
                    if (device.getDockConnection().checkReady()) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                lastStep = degrees;
                                rotateDevice(degrees);
                            }
                        }, 60);
                    } else {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                rotateDevice(degrees);
                            }
                        }, 60);
                    }
                } else {
                    lastStep = degrees;

                    // Moves of exactly 9 or -9 use the plain delay command; other sizes send their
                    // absolute value with the command byte chosen by their sign.
                    if (degrees == 9) {
                        device.getDockConnection().sendDelayCommand((byte) 0x21);
                    } else if (degrees == -9) {
                        device.getDockConnection().sendDelayCommand((byte) 0x23);
                    } else if (degrees > 0) {
                        device.getDockConnection().sendDelayValueCommand((byte) 0x21, degrees);
                    } else if (degrees < 0) {
                        device.getDockConnection().sendDelayValueCommand((byte) 0x23, -degrees);
                    }

                    if (stepDelay > 0) {
                        handler.postDelayed(stepRunnable, stepDelay * Math.abs(degrees));
                    }
                }
            }
        }
    }

    /**
     * Acts once until beginCapture clears finishing. It calls sendDockCommandR, sends
     * commandCode47Variant1 to a gimbal product 60 ms later, and posts MSG_STITCHING_DONE unless a
     * save is pending or running; in that case the save worker posts the message.
     */
    protected void completeCapture() {
        if (finishing) {
            return;
        }
        finishing = true;

        if (device.isDockConnected()) {
            device.sendDockCommandR();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (device.isDockConnected() && ProductConfig.isCurrentGimbal(PanoramaActivity.this)) {
                        device.getDockConnection().writeCommand(CommandCodes.commandCode47Variant1);
                    }
                }
            }, 60);
        }

        if (pendingSave || isCreatingMosaic) return;
        handler.sendEmptyMessage(MSG_STITCHING_DONE);
    }

    /**
     * Stops stitching: clears the progress listener, stops the preview and detaches the frame
     * listener. With stop false and no worker running, encodeFrame(false) builds a preview mosaic
     * on a new thread, which is decoded to a Bitmap and reported as MSG_MOSAICED, or else as
     * MSG_MOSAIC_ERROR. In every other case pendingSave is dropped at once.
     */
    protected void finishStitch(boolean stop) {
        // Stays true until saveCapture's worker starts, so completeCapture does not end the
        // activity in the meantime.
        pendingSave = true;
        captureState = 0;
        mosaicFrameProcessor.setProgressListener(null);
        if (camera != null && previewState != 0) {
            camera.stopPreview();
        }
        previewState = 0;
        surfaceTexture.setOnFrameAvailableListener(null);
        if (!stop && !saving) {
            Thread thread = new Thread() {
                public void run() {
                    FrameResult capture = encodeFrame(false);
                    if (capture != null && capture.valid) {
                        byte[] data = capture.jpegData;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        handler.sendMessage(handler.obtainMessage(MSG_MOSAICED, bitmap));
                    } else {
                        handler.sendMessage(handler.obtainMessage(MSG_MOSAIC_ERROR));
                    }
                }
            };
            saving = true;
            thread.start();
        } else {
            pendingSave = false;
        }
    }

    /**
     * The dialog is created only once; while the field stays set, later failures show no new
     * dialog. Yes runs PanoramaResetRunnable and Cancel runs PanoramaFinishRunnable.
     */
    static void showRetryDialog(PanoramaActivity activity) {
        if (activity.retryDialog == null) {
            activity.retryDialog = new RotationController(activity, R.layout.custom_rotate_dialog);
            activity.retryDialog.setRotation(activity.displayOrientation);
            String title = DeviceHelper.getPanoramaModeTitle(activity, activity.mode);
            String message = activity.getString(com.torrodor.ui.R.string.Stitch_fail_retry);
            String positiveText = activity.getString(android.R.string.yes);
            String negativeText = activity.getString(com.torrodor.ui.R.string.Cancel);
            activity.retryDialog.show(title, message, positiveText, new PanoramaResetRunnable(activity), negativeText, new PanoramaFinishRunnable(activity));
        }
    }

    static void clearSaving(PanoramaActivity activity) {
        activity.saving = false;
    }

    /**
     * Returns to idle; the preview restarts only when the activity is not paused.
     */
    static void restartPreview(PanoramaActivity activity) {
        activity.resetCaptureState();
        if (!activity.paused) {
            activity.startCameraPreview();
        }
    }

    /**
     * Resets all indexes and flags, then picks a move plan. The view angle across the sweep is the
     * horizontal angle when the inverse rotation is 0 or 180 and the vertical angle otherwise,
     * with 0 replaced by 60.
     */
    static void configureSteps(PanoramaActivity activity) {
        activity.stepIndex = 0;

        activity.preStepIndex = 0;
        activity.preSteps = null;

        activity.postStepIndex = 0;
        activity.postSteps = null;

        activity.capturing = true;
        activity.gimbal = false;
        activity.stepDelay = 0;

        float angle;
        if (activity.inverseRotation == 0 || activity.inverseRotation == 180) {
            angle = activity.horizontalAngle;
        } else {
            angle = activity.verticalAngle;
        }

        if (angle == 0f) {
            angle = 60f;
        }

        // && binds tighter than ||, so this branch is taken for the named dock at dockVersion 16
        // or lower, or for any device that isGimbalDockDevice accepts.
        if ("FieBot-Dock".equals(activity.device.getDockConnection().getSelectedName()) && activity.device.dockVersion <= 16 || DeviceModelChecker.isGimbalDockDevice(activity.device.getDockConnection())) {
            if ("GIMBAL_22".equalsIgnoreCase(activity.device.getDockConnection().getSelectedName())) {

                // The gimbal flag turns on the direction-change wait, and 720 ms per unit makes
                // rotateDevice pace the sequence itself.
                activity.gimbal = true;
                activity.stepDelay = 720;

                if (activity.mode == 10) {

                    activity.stepDegrees = 5;
                    // Angle 60 gives (180 - 60) / 30 = 4 with no remainder: 4 main steps and 6 - 4
                    // = 2 post-moves. Angle 50 gives 4 plus 1 for the remainder of 10: 5 main
                    // steps and 1 post-move. Main steps and post-moves always add up to 6.
                    activity.stepCount = (int) ((180f - angle) / 30f);
                    if ((180f - angle) % 30f > 0) {
                        activity.stepCount += 1;
                    }

                    activity.postSteps = new int[6 - activity.stepCount];
                    for (int i = 0; i < activity.postSteps.length; i++) {
                        activity.postSteps[i] = 5;
                    }

                } else if (activity.mode == 40) {
                    // The three backward pre-moves and three backward post-moves cancel the six
                    // forward steps: -15 + 30 - 15 = 0.
                    activity.preSteps = new int[]{-5, -5, -5};

                    activity.stepDegrees = 5;
                    activity.stepCount = 6;

                    activity.postSteps = new int[]{-5, -5, -5};
                } else if (activity.mode == 20) {

                    activity.stepDegrees = 5;
                    // Rounds up only when the remainder exceeds 10. Angle 45 gives 315 / 30 = 10
                    // with remainder 15, so 11 steps and 1 post-move. Angle 50 gives 10 with
                    // remainder 10, so 10 steps and 2 post-moves. The two counts always total 12.
                    activity.stepCount = (int) ((360f - angle) / 30f);
                    if ((360f - angle) % 30f != 0 && (360f - angle) % 30f > 10) {
                        activity.stepCount += 1;
                    }

                    activity.postSteps = new int[12 - activity.stepCount];
                    for (int i = 0; i < activity.postSteps.length; i++) {
                        activity.postSteps[i] = 5;
                    }
                }
            } else {
                if (activity.mode == 10) {

                    // Same counts as the gimbal branch, with moves of 9; stepDelay stays 0 here,
                    // so rotateDevice posts no timed advance.
                    activity.stepDegrees = 9;
                    activity.stepCount = (int) ((180f - angle) / 30f);
                    if ((180f - angle) % 30f > 0) {
                        activity.stepCount += 1;
                    }

                    activity.postSteps = new int[6 - activity.stepCount];
                    for (int i = 0; i < activity.postSteps.length; i++) {
                        activity.postSteps[i] = 9;
                    }

                } else if (activity.mode == 40) {
                    // The moves cancel out here too: -27 + 54 - 27 = 0.
                    activity.preSteps = new int[]{-9, -9, -9};

                    activity.stepDegrees = 9;
                    activity.stepCount = 6;

                    activity.postSteps = new int[]{-9, -9, -9};
                } else if (activity.mode == 20) {

                    activity.stepDegrees = 9;
                    activity.stepCount = (int) ((360f - angle) / 30f);
                    if ((360f - angle) % 30f != 0 && (360f - angle) % 30f > 10) {
                        activity.stepCount += 1;
                    }

                    activity.postSteps = new int[12 - activity.stepCount];
                    for (int i = 0; i < activity.postSteps.length; i++) {
                        activity.postSteps[i] = 9;
                    }
                }
            }
        } else {
            boolean isDcMotor = false;

            BluetoothController dockConnection = activity.device.getDockConnection();
            if (dockConnection != null) {
                String nameString = dockConnection.getSelectedName();
                try {
                    // The capability flag comes from the config lookup, and the fixed name list
                    // below decides only when no entry exists; without a dock connection it stays
                    // false.
                    isDcMotor = DeviceModelChecker.lookupFlag(nameString, "isDcMotor");
                } catch (ConfigNotFoundException ex) {
                    isDcMotor =
                        "Genie-Dock".equalsIgnoreCase(nameString)
                            || "GenieIR-Dock".equalsIgnoreCase(nameString)
                            || "Genie-Dock3".equalsIgnoreCase(nameString)
                            || "X Selfie-Dock".equalsIgnoreCase(nameString)
                            || "Genie-Dock2".equalsIgnoreCase(nameString)
                            || "Picbot-Dock".equalsIgnoreCase(nameString)
                            || "Picbot-Dock-BLE".equalsIgnoreCase(nameString)
                            || " Picbot-Dock-BLE".equals(nameString)
                            || "FM360-Dock".equalsIgnoreCase(nameString)
                            || "S-photo-S".equalsIgnoreCase(nameString);
                }
            }

            if (!isDcMotor) {
                if (activity.mode == 10) {

                    activity.stepDegrees = 1;
                    activity.stepCount = 30;

                } else if (activity.mode == 40) {
                    // Backward pre-moves and post-moves cancel the thirty forward steps: -15 + 30
                    // - 15 = 0.
                    activity.preSteps = new int[]{-5, -5, -5};
                    activity.stepDegrees = 1;
                    activity.stepCount = 30;

                    activity.postSteps = new int[]{-5, -5, -5};
                } else if (activity.mode == 20) {
                    activity.stepDegrees = 1;
                    // Angle 60 gives 300 / 6 = 50 steps of 1; rem = 10 gives two post-moves of 5.
                    // Angle 62.5 gives 297.5 / 6, truncated to 49; rem = 11 gives two full moves
                    // and a last move of 1, so postSteps is {5, 5, 1}. Steps and post-moves add up
                    // to 60 units.
                    activity.stepCount = (int) ((360f - angle) / 6f);

                    int rem = 60 - activity.stepCount;
                    int total = rem / 5;
                    int last = rem % 5;
                    if (last > 0) total += 1;
                    activity.postSteps = new int[total];
                    int count = activity.postSteps.length;
                    for (int i = 0; i < count; i++) {
                        if (i == count - 1 && last > 0) {
                            activity.postSteps[i] = last;
                        } else {
                            activity.postSteps[i] = 5;
                        }
                    }
                }

            } else {
                if (activity.mode == 10) {

                    activity.stepDegrees = 1;
                    activity.stepCount = 16;

                } else if (activity.mode == 40) {
                    activity.preSteps = new int[]{-5, -5};
                    activity.stepDegrees = 1;
                    activity.stepCount = 16;
                    activity.postSteps = new int[]{-5, -5};
                } else if (activity.mode == 20) {
                    activity.stepDegrees = 1;
                    // Fixed at 34 steps with no post-moves, so stitching ends in the postSteps ==
                    // null branch of advanceCapture.
                    activity.stepCount = 34;
                }
            }

        }
    }

    /**
     * Asks the processor for the mosaic and converts it to JPEG. A result of -2 returns null,
     * which makes saveCapture restart the preview. A result of -1, a null buffer, a non-positive
     * size or a failed close all give an invalid result. The buffer is read as NV21 pixels
     * followed by an 8-byte size trailer and compressed at quality 100 over the full width by
     * height.
     */
    public FrameResult encodeFrame(boolean abort) {
        int result = mosaicFrameProcessor.createMosaic(abort);
        if (result == -2) {
            return null;
        }
        if (result == -1) {
            return new FrameResult();
        }

        byte[] mosaic = mosaicFrameProcessor.getMosaic();

        if (mosaic == null) {
            return new FrameResult();
        }

        // The last 8 bytes hold the mosaic's width and height, big-endian.
        int size = mosaic.length - 8;

        int width;

        {
            int value = 0;
            // The top byte needs no mask because shifting by 24 drops its sign-extended bits. The
            // lower bytes are masked because a byte such as 0x80 widens to 0xFFFFFF80 and would
            // fill the upper bits. For example, bytes 00 00 01 00 give 256.
            value |= (mosaic[size] << 24);
            value |= ((mosaic[size + 1] & 0xFF) << 16);
            value |= ((mosaic[size + 2] & 0xFF) << 8);
            value |= (mosaic[size + 3] & 0xFF);
            width = value;
        }

        int height;

        {
            int value = 0;
            value |= (mosaic[size + 4] << 24);
            value |= ((mosaic[size + 5] & 0xFF) << 16);
            value |= ((mosaic[size + 6] & 0xFF) << 8);
            value |= (mosaic[size + 7] & 0xFF);
            height = value;
        }

        // Zero or negative dimensions from the trailer mean no usable mosaic.
        if (width <= 0 || height <= 0) {
            return new FrameResult();
        }

        YuvImage yuv = new YuvImage(mosaic, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuv.compressToJpeg(new Rect(0, 0, width, height), 100, out);

        try {
            out.close();
        } catch (Exception ex) {
            return new FrameResult();
        }

        return new FrameResult(out.toByteArray(), width, height);
    }

    @Override
    public void setLoading(boolean loading){}

    @Override
    public void clear(){}


    /**
     * Writes the JPEG to a file in the camera directory, named after the capture start time, then
     * inserts a media-store row holding the title, name, date, type, orientation, path, size and
     * dimensions. The EXIF orientation tag (for a non-zero orientation), the media scan and the
     * change notification happen only when the insert returns a Uri. The method returns that Uri,
     * or null when bytes is null, the write fails or the insert fails.
     */
    static Uri saveJpegToMediaStore(PanoramaActivity host, byte[] bytes, int width, int height, int orientation) {
        Uri uri = null;
        if (bytes != null) {
            String newFileName = "fiebot_" + host.captureStartTime + "_pano";
            ContentResolver cr = host.getContentResolver();
            String dir = FileStorage.cameraDir();
            long date = host.captureStartTime;
            String fullPath = StorageHelper.generateFilepath(dir, newFileName);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(fullPath);
                out.write(bytes);
            } catch (Exception ex) {
                // Nothing is added to the media store when the file could not be written.
                return uri;
            } finally {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
            // The initial capacity of 9 matches the nine values put below.
            ContentValues values = new ContentValues(9);
            values.put("title", newFileName);
            values.put("_display_name", newFileName + ".jpg");
            values.put("datetaken", date);
            values.put("mime_type", "image/jpeg");
            values.put("orientation", orientation);
            values.put("_data", fullPath);
            values.put("_size", bytes.length);
            values.put("width", width);
            values.put("height", height);
            try {
                // Any failure of the insert leaves uri null, which skips the EXIF, scan and
                // notification steps.
                uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Throwable t) {
            }
            if (uri != null) {
                String path = StorageHelper.generateFilepath(FileStorage.cameraDir(), newFileName);
                if (orientation != 0) {
                    try {
                        ExifInterface exif = new ExifInterface(path);
                        String nStr;
                        switch (orientation) {
                            case 0:
                                nStr = String.valueOf(ExifInterface.ORIENTATION_NORMAL);
                                break;
                            case 90:
                                nStr = String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
                                break;
                            case 180:
                                nStr = String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
                                break;
                            case 270:
                                nStr = String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
                                break;
                            // An orientation other than the four quarter turns throws
                            // AssertionError, which the IOException handler below does not catch.
                            default:
                                throw new AssertionError("invalid: " + orientation);
                        }
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, nStr);
                        // saveAttributes rewrites the file in place at path.
                        exif.saveAttributes();
                    } catch (IOException ex) {
                    }
                }
                // The media scan and the photo-change notification run only after a successful
                // insert.
                JsonUtils.scanMedia(WFApp.getInstance(), new String[]{path}, true);
                PhotoMediaUtils.notifyPhotoChanged();
            }
            return uri;
        } else {
            return null;
        }
    }
}
