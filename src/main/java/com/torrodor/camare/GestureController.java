package com.torrodor.camare;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import app.capture.CaptureController;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.CountdownOverlay;
import com.galnovio.common.nativeloader.NativeLibraryLoader;
import com.galnovio.objectdetect.HandDetect;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Process-wide singleton that runs hand detection on camera preview frames in its own thread and
 * shows the found rectangles on the gesture view.
 */
public class GestureController {

    private        DetectionState    detectionState;
    Context          context;
    CameraView       cameraView;
    CountdownOverlay cameraHelper;

    CaptureController listener;

    private Object                lock;
    private Mat                   frame;
    private GestureRecognitionView gestureView;
    private CameraView.PreviewFrameListener previewCallback;
    private int                   previewWidth;
    private int                   previewHeight;
    TextView                textView;
    private boolean               running = false;
    boolean hintShown = false;
    private volatile boolean      stopped = false;

    static {
        NativeLibraryLoader.loadNativeLibrary("HvSob");
        NativeLibraryLoader.loadNativeLibrary("HvTracker");
        NativeLibraryLoader.loadNativeLibrary("opencv_java3");
    }

    GestureController(){

    }

    /**
     * Holder idiom: the instance is built on first getInstance() call, and JVM class
     * initialization makes that thread-safe without locking.
     */
    private static class SingletonHolder {
        public static GestureController instance = new GestureController();
    }
    public static GestureController getInstance() {
        return SingletonHolder.instance;
    }

    // Waits for the first preview frame, then keeps detecting until stop() is called.
    private class DetectLoop implements Runnable {

        @Override
        public void run() {
            // frame is never reset to null, so after the first frame the loop reprocesses the
            // latest frame without waiting again.
            do {
                synchronized (lock) {
                    while (frame == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The detector is released by the loop thread itself, under the lock, so the
                    // frame callback cannot swap it out mid-release.
                    if (stopped && (detectionState != null)){
                        HandDetect detector = detectionState.detector;
                        if (detector != null){
                            detector.release();
                        }
                        detectionState = null;
                    }
                }
                if(!stopped){
                    processFrame(frame);
                }
            } while (!stopped);
        }
    }

    /**
     * Requires detectionState to be non-null; the loop only calls this while not stopped.
     */
    public void processFrame(Mat frame) {
        MatOfRect handRects = new MatOfRect();
        HandDetect detector = detectionState.detector;
        if (detector != null){
            detector.detect(frame, handRects);
        }
        Rect[] rects = handRects.toArray();

        if (gestureView != null ) {
            cameraView.getCameraFacing();
            gestureView.setPreviewSize(previewWidth, previewHeight);
            gestureView.showRects(rects);
        }
        // hintShown makes the hint post once per detection burst; ClearFlagTask is scheduled 5000
        // ms later on the view's thread.
        if(rects.length!=0 && textView != null && listener != null && !hintShown){
            cameraView.post(new CreateCameraTask(this));
            hintShown = true;
            cameraView.postDelayed(new ClearFlagTask(this), 5000);
        }
    }


    public void setup(Context c, CameraView cameraView, TextView textView, CaptureController listener) {
        this.context = c;
        this.cameraView = cameraView;
        this.textView = textView;
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    public void setGestureView(GestureRecognitionView gestureView) {
        this.gestureView = gestureView;
    }


    /**
     * Does nothing unless setup() and setGestureView() supplied both views. Each call makes a
     * fresh DetectionState, lock and loop thread, and clears stopped so the new loop runs.
     */
    public void start3(){
        if ((this.cameraView == null) || (this.gestureView == null)) return;

        this.detectionState = new DetectionState();
        if ((cameraView != null) && (detectionState != null)) {
            if(previewCallback == null){
                previewCallback = new FramePreviewCallback(this.context);
            }
            this.cameraView.setThirdFrameListener(previewCallback);
        }
        running = true;
        gestureView.setVisibility(View.VISIBLE);
        this.lock = new Object();
        stopped = false;
        Thread gtThread = new Thread(new DetectLoop());
        gtThread.start();
    }

    /**
     * Only sets flags; the loop thread notices stopped on its next pass, releases the detector and
     * exits.
     */
    public void stop() {
        running = false;
        stopped = true;
        if (gestureView != null) {
            gestureView.setVisibility(View.GONE);
        }
    }

    public class FramePreviewCallback implements CameraView.PreviewFrameListener {

        Context context;

        FramePreviewCallback(Context c){
            context = c;
        }

        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            // Runs under the lock shared with DetectLoop; notify() at the end wakes the loop
            // waiting for its first frame.
            synchronized (lock) {
                // prepare mat object
                if (camera != null && detectionState != null) {
                    previewHeight = camera.getParameters().getPreviewSize().height;
                    previewWidth = camera.getParameters().getPreviewSize().width;
                    DetectionState state = detectionState;
                    // recreate the detector only when the preview size changes
                    if ((state.height != previewHeight) || (state.width != previewWidth)) {
                        state.width = previewWidth;
                        state.height = previewHeight;
                        state.detector = new HandDetect(context, previewWidth, previewHeight, 40);
                    }
                    // The preview buffer is read as height * 3/2 rows of width bytes, e.g. 640x480
                    // gives 720 rows, 460800 bytes.
                    Mat yuvMat = new Mat(previewHeight + previewHeight / 2, previewWidth, CvType.CV_8UC1);
                    frame = new Mat();
                    yuvMat.put(0, 0, bytes);

                    Imgproc.cvtColor(yuvMat, frame, 93);

                    // When getCameraFacing() returns 1 the frame is mirrored horizontally (flip
                    // code 1) before detection.
                    if (cameraView.getCameraFacing() == 1){
                        Core.flip(frame, frame, 1);
                    }

                    lock.notify();
                }
            }
        }
    }

}
