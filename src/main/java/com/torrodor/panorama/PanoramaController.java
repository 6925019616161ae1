/*
 * Runs a dock-driven panorama capture: each step sends a move command to the dock, takes a picture
 * once the next frame is ready, saves it, and at the end stitches the saved frames on a background
 * thread. setRotationMode() picks shot counts, dock commands and delays. startPanorama() waits
 * startDelay, then prepareCapture() resets state, configures the camera, wires FrameSaver and
 * StitchListenerProxy, and posts the first ShotTask or ShotCountTask. Three phases are tracked by
 * initialShots, shotCount and finalShots; captureShot() and onFrameReady() alternate through them
 * until StitchTask stitches the frames and stopCapture() resets the counters.
 */
package com.torrodor.panorama;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.RequiresApi;

import com.torrodor.camera.CameraView;

import app.bluetooth.CommandCodes;
import app.bluetooth.DockController;
import app.device.DeviceReport;
import app.device2.DeviceModelChecker;
import app.device2.ProductConfig;
import app.device2.TimestampFormatter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PanoramaController{
    CameraView cameraView;
    File cacheDir;
    Stitcher stitcher;
    private Activity activity;
    private StopListener stopListener;
    /**
     * True from startPanorama() until stopCapture(); captureShot() and onFrameReady() do nothing
     * while it is false.
     */
    private boolean capturing = false;
    /**
     * Main-phase pictures requested so far; it is incremented just before each
     * takePanoramaPicture(), so it equals targetShots once the last one is requested.
     */
    int shotCount = 0;
    /**
     * Defaults used until setRotationMode() replaces them: the wait before prepareCapture() and
     * the wait between a ready frame and the next picture.
     */
    private int startDelay = 2000;
    private int shotInterval = 1500;
    List<File> frameFiles = new ArrayList<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the controller, so
     * that thread must have one.
     */
    private Handler handler = new Handler();
    public int targetShots = 11;
    private int frameWidth = 640;
    /**
     * Saved frames taller than this are scaled down to it; the Stitcher is also given this size.
     */
    private int frameHeight = 480;
    private byte primaryMode = 33;
    private int primaryValue = 5;
    /**
     * Length of the initial phase: captureShot() sends initialMode moves until initialShots
     * reaches this, before any picture is taken.
     */
    private int primaryCount = 3;
    private byte initialMode = 33;
    private int initialValue = 5;
    private int initialShots = 0;
    /**
     * Number of finalMode moves after the last main-phase picture; the stitch thread starts on the
     * first of them, or at the very end when this is 0.
     */
    private int finalCount = 3;
    private byte finalMode = 35;
    private int finalValue = 5;
    private int finalShots = 0;
    private DockController cameraController;
    /**
     * Camera facing recorded by prepareCapture(); restoreCamera() switches back when the current
     * facing differs.
     */
    private int savedMode;
    private int rotationMode = 0;
    private boolean autoRestore = true;
    /**
     * 0 before stitching, 1 once a StitchTask thread is started, 9 after it finishes; the 0 check
     * keeps captureShot() from starting a second stitch in one run.
     */
    int threadState = 0;

    public interface StopListener {
        void onStop();
    }

    public PanoramaController(Activity activity, CameraView cameraView, DockController cameraController) {
        this.activity = activity;
        this.cameraView = cameraView;
        this.cameraController = cameraController;
        new TimestampFormatter();
        cacheDir = new File(activity.getExternalCacheDir() + File.separator + "pano");
    }

    /**
     * Maps 33 to 35 and any other value to 33.
     */
    private byte toggleMode(byte mode) {
        return mode == 33 ? (byte) 35 : 33;
    }

    static void toggleModes(PanoramaController controller) {
        // Only when the camera facing is 1 are all three phase modes swapped; two calls restore
        // the original modes.
        if (controller.cameraView.getCameraFacing() == 1) {
            controller.initialMode = controller.toggleMode(controller.initialMode);
            controller.primaryMode = controller.toggleMode(controller.primaryMode);
            controller.finalMode = controller.toggleMode(controller.finalMode);
        }
    }

    // Writes the frame to path, scaled down to frameHeight when it is taller
    static File saveScaledFrame(PanoramaController controller, byte[] data, String path) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        File file = new File(path);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int maxHeight = controller.frameHeight;

        // Example with frameHeight 480: a 1280x720 frame scales by 0.667 to about 853x480 and is
        // re-encoded as JPEG quality 90, while a 640x480 frame is not taller and its original
        // bytes are written unchanged.
        if (height > maxHeight) {
            float scale = (float) maxHeight / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            scaled.recycle();
        } else {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data, 0, data.length);
            out.flush();
            out.close();
        }

        bitmap.recycle();
        return file;
    }

    private void applyMode(byte mode, int value) {
        // A value of -1, as setRotationMode() sets for some docks, sends the mode without a value.
        if (value > -1) {
            cameraController.getDockConnection().sendDelayValueCommand(mode, value);
        } else {
            cameraController.getDockConnection().sendDelayCommand(mode);
        }
    }

    /**
     * One dock move per call, by phase: initial moves until initialShots reaches primaryCount,
     * main-phase moves while shotCount is below targetShots, final moves until finalShots reaches
     * finalCount, then resetFocus().
     */
    final void captureShot() {
        if (capturing) {
            if (initialShots < primaryCount) {
                initialShots += 1;
                this.applyMode(initialMode, initialValue);
            } else if (shotCount < targetShots) {
                this.applyMode(primaryMode, primaryValue);
            } else if (finalShots < finalCount) {
                // FrameSaver calls this after adding the last frame, so the stitch thread sees
                // every saved frame while the dock makes its final moves.
                if (finalShots == 0 && threadState == 0) {
                    threadState = 1;
                    new Thread(new StitchTask(this)).start();
                }

                finalShots += 1;
                this.applyMode(finalMode, finalValue);
            } else {
                // With no final phase the stitch starts here instead.
                if (finalCount == 0 && threadState == 0) {
                    threadState = 1;
                    new Thread(new StitchTask(this)).start();
                }

                resetFocus();
            }
        }
    }

    /**
     * If the dock is connected, sends its R command, then 60 ms later, if it is still connected
     * and the product is the current gimbal, writes a second command.
     */
    private void resetFocus() {
        if (cameraController.isDockConnected()) {
            cameraController.sendDockCommandR();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cameraController.isDockConnected() && ProductConfig.isCurrentGimbal(activity)) {
                        cameraController.getDockConnection().writeCommand(CommandCodes.commandCode47Variant1);
                    }
                }
            }, 60L);
        }
    }

    /**
     * Call before startPanorama(): the initial and final phases are zeroed first, so a
     * rotationMode or orientation not matched below keeps only the main phase, with targetShots
     * and the primary settings left from before.
     */
    public void setRotationMode(int rotationMode) {
        this.rotationMode = rotationMode;
        this.primaryCount = 0;
        this.finalCount = 0;

        // The named dock at version 16 or lower, and gimbal docks, get value -1 so applyMode()
        // sends commands without a value; other docks get explicit values.
        if (("FieBot-Dock".equals(this.cameraController.getDockConnection().getSelectedName()) && this.cameraController.dockVersion <= 16)
                || DeviceModelChecker.isGimbalDockDevice(this.cameraController.getDockConnection())) {
            if (this.cameraView.getOrientationDegrees() == 0) {
                if (rotationMode == 10) {
                    this.targetShots = 5;
                    this.primaryMode = 33;
                    this.primaryValue = -1;
                } else if (rotationMode == 20) {
                    this.targetShots = 12;
                    this.primaryMode = 33;
                    this.primaryValue = -1;
                    this.finalCount = 0;
                    this.finalMode = 33;
                    this.finalValue = -1;
                } else if (rotationMode == 40){
                    this.primaryCount = 3;
                    this.initialMode = 35;
                    this.initialValue = -1;

                    this.targetShots = 7;
                    this.primaryMode = 33;
                    this.primaryValue = -1;

                    this.finalCount = 3;
                    this.finalMode = 35;
                    this.finalValue = -1;
                }
            } else if (this.cameraView.getOrientationDegrees() == 90 || this.cameraView.getOrientationDegrees() == 270) {
                this.targetShots = 7;
                this.primaryMode = 33;
                this.primaryValue = -1;
                if (rotationMode == 40) {
                    this.primaryCount = 3;
                    this.initialMode = 35;
                    this.initialValue = -1;
                    this.finalCount = 3;
                    this.finalMode = 35;
                    this.finalValue = -1;
                }
            }

        }else {
            if (this.cameraView.getOrientationDegrees() == 0) {
                if (rotationMode == 10) {
                    this.targetShots = 7;
                    this.primaryMode = 33;
                    this.primaryValue = 5;
                } else if (rotationMode == 20) {
                    this.targetShots = 15;
                    this.primaryMode = 33;
                    this.primaryValue = 4;
                    this.finalCount = 1;
                    this.finalMode = 33;
                    this.finalValue = 4;
                } else if (rotationMode == 40){
                    this.primaryCount = 3;
                    this.initialMode = 35;
                    this.initialValue = 5;

                    this.targetShots = 7;
                    this.primaryMode = 33;
                    this.primaryValue = 5;

                    this.finalCount = 3;
                    this.finalMode = 35;
                    this.finalValue = 5;
                }
            } else if (this.cameraView.getOrientationDegrees() == 90 || this.cameraView.getOrientationDegrees() == 270) {
                // Orientations 90 and 270 take 6 pictures for any mode; mode 40 adds 2 initial and
                // 3 final moves.
                this.targetShots = 6;
                this.primaryMode = 33;
                this.primaryValue = 4;
                if (rotationMode == 40) {
                    this.primaryCount = 2;
                    this.initialMode = 35;
                    this.initialValue = 4;
                    this.finalCount = 3;
                    this.finalMode = 35;
                    this.finalValue = 4;
                }
            }
        }

        // Gimbal docks use 100 ms for both delays; other devices wait 2000 ms before starting and
        // 800 ms between pictures.
        if(DeviceModelChecker.isGimbalFullDockDevice(this.cameraController.getDockConnection())){
            this.startDelay = 100;
            this.shotInterval = 100;
        }else if(DeviceModelChecker.isGimbalDockDevice(this.cameraController.getDockConnection())){
            this.startDelay = 100;
            this.shotInterval = 100;
        }else {
            this.startDelay = 2000;
            this.shotInterval = 800;
        }
    }

    public void setStopListener(StopListener listener) {
        stopListener = listener;
    }

    public void setAutoRestore(boolean isAuto) {
        autoRestore = isAuto;
    }

    /**
     * capturing is set at once, so cancel() or abort() during the startDelay wait also drops the
     * pending prepareCapture().
     */
    public void startPanorama(final Stitcher.StitchListener listener) {
        capturing = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                prepareCapture(PanoramaController.this, listener);
            }
        }, startDelay);
    }

    static void prepareCapture(PanoramaController controller, Stitcher.StitchListener listener) {
        // Per-run counters are cleared here; shotCount is reset only by stopCapture(), and the
        // first shot is scheduled only when it is 0.
        controller.initialShots = 0;
        controller.finalShots = 0;
        controller.threadState = 0;

        // Recorded before any switch so restoreCamera() can return to it.
        controller.savedMode = controller.cameraView.getCameraFacing();
        if (controller.cameraView.getCameraFacing() == 1) controller.cameraView.switchCamera();

        // One manufacturer matched by name is forced to 640x480; otherwise the first supported
        // size from 1280x720 downward is used, with 640x480 as the last fallback.
        if (DeviceReport.manufacturer.equalsIgnoreCase("Asus")) {
            controller.cameraView.setPictureSize(640, 480);
        } else if (controller.cameraView.isPictureSizeSupported(1280, 720)) {
            controller.cameraView.setPictureSize(1280, 720);
        } else if (controller.cameraView.isPictureSizeSupported(1280, 960)) {
            controller.cameraView.setPictureSize(1280, 960);
        } else if (controller.cameraView.isPictureSizeSupported(1280, 768)) {
            controller.cameraView.setPictureSize(1280, 768);
        } else if (controller.cameraView.isPictureSizeSupported(1024, 768)) {
            controller.cameraView.setPictureSize(1024, 768);
        } else if (controller.cameraView.isPictureSizeSupported(960, 720)) {
            controller.cameraView.setPictureSize(960, 720);
        } else if (controller.cameraView.isPictureSizeSupported(800, 600)) {
            controller.cameraView.setPictureSize(800, 600);
        } else if (controller.cameraView.isPictureSizeSupported(800, 480)) {
            controller.cameraView.setPictureSize(800, 480);
        } else if (controller.cameraView.isPictureSizeSupported(720, 480)) {
            controller.cameraView.setPictureSize(720, 480);
        } else {
            controller.cameraView.setPictureSize(640, 480);
        }

        controller.cameraView.stopFaceDetection();
        controller.cameraView.resetZoom();
        controller.cameraView.setFlashMode(3);

        // Frames from a previous run are deleted and the list cleared, so the im<N>.jpg numbering
        // restarts at 0.
        for (File cachedFile : controller.frameFiles) {
            if (cachedFile.isFile()) cachedFile.delete();
        }

        controller.frameFiles.clear();
        // A fresh Stitcher per run; the proxy restores the camera once the stitch reports a result
        // or failure.
        controller.stitcher = new Stitcher(controller.activity, controller.frameWidth, controller.frameHeight);
        controller.cameraView.setPanoramaListener(new FrameSaver(controller));
        controller.stitcher.setListener(new StitchListenerProxy(controller, listener));

        if (controller.shotCount == 0) {
            if (controller.cameraController.isDockConnected() && ProductConfig.isCurrentGimbal(controller.activity)) {
                controller.cameraController.getDockConnection().writeCommand(CommandCodes.commandCode53);
            }

            // Exposure is locked 1500 ms in; with an initial phase the first dock move goes out at
            // 500 ms, otherwise the first picture is taken at 2000 ms.
            controller.handler.postDelayed(new PreviewStartTask(controller), 1500L);

            if (controller.primaryCount > 0) {
                controller.handler.postDelayed(new ShotTask(controller), 500L);
            } else {
                controller.handler.postDelayed(new ShotCountTask(controller), 2000L);
            }
        }
    }

    final void stopCapture() {
        // Drops every pending delayed task on this handler, including a scheduled picture or
        // prepareCapture().
        handler.removeCallbacksAndMessages(null);

        // Fires only for a run stopped before all targetShots were requested; StitchTask's call
        // after a full run finds shotCount equal to targetShots and stays silent.
        if (shotCount != targetShots && stopListener != null) {
            stopListener.onStop();
        }

        capturing = false;
        shotCount = 0;
        initialShots = 0;
        finalShots = 0;
    }

    /**
     * Restores camera settings but keeps the current facing; abort() also switches back to the
     * facing saved by prepareCapture() when autoRestore is set.
     */
    public void cancel() {
        if (capturing) {
            stopCapture();
            cameraView.restoreCameraSettings();
        }
    }

    public void abort() {
        if (capturing) {
            stopCapture();
            restoreCamera();
        }
    }

    final void restoreCamera() {
        cameraView.restoreCameraSettings();
        if (autoRestore && savedMode != cameraView.getCameraFacing()) {
            cameraView.switchCamera();
        }
    }

    /**
     * Next step after a dock move: initial and final moves go through captureShot(); in the main
     * phase a picture is taken after shotInterval and FrameSaver then calls captureShot(); after
     * the final phase it runs resetFocus().
     */
    public void onFrameReady() {
        if (!capturing) return;

        if (initialShots < primaryCount) {
            captureShot();
        } else if (shotCount < targetShots) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shotCount += 1;
                    cameraView.takePanoramaPicture();
                }
            }, shotInterval);
        } else if (finalShots < finalCount) {
            captureShot();
        } else {
            resetFocus();
        }
    }

    /**
     * Stitches the current frames on a new thread in align mode, which Stitcher does not split;
     * the listener is set directly, so the camera is not restored afterwards.
     */
    public void stitchFrames(Stitcher.StitchListener listener) {
        stitcher = new Stitcher(activity, frameWidth, frameHeight);
        stitcher.setListener(listener);

        new Thread(new Runnable() {
            @Override
            public void run() {
                stitcher.startStitch(frameFiles, true);
            }
        }).start();
    }

    public boolean isReadyToCapture() {
        return cameraController.getDockConnection() != null && cameraController.getDockConnection().connected;
    }

    public int getRotationMode() {
        return rotationMode;
    }

    public boolean isCapturing() {
        return capturing;
    }

    /**
     * Returns true only when a connected dock connection exists and the command has been written.
     */
    public boolean requestShutter() {
        if (cameraController.getDockConnection() != null && cameraController.getDockConnection().connected) {
            cameraController.getDockConnection().writeCommand(CommandCodes.commandCode13);
            return true;
        }
        return false;
    }
}
