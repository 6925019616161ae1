/*
 * Runs hand detection on camera preview frames on a background thread and draws the found
 * rectangles on a gesture view. start3() hooks FramePreviewCallback onto the camera view and
 * starts a DetectLoop thread. The callback converts each preview buffer into the shared frame Mat
 * under lock and notifies; the loop takes that frame, calls processFrame() and clears it. stop()
 * sets stopped and wakes the loop, which releases the detector. The frame, detectionState and lock
 * fields are shared between the camera callback thread and the loop thread, and the frame field is
 * only touched while lock is held.
 */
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

public class GestureController {

    private        DetectionState    detectionState;
    Context          context;
    CameraView       cameraView;
    CountdownOverlay cameraHelper;

    CaptureController listener;

    /**
     * Monitor shared by DetectLoop and FramePreviewCallback; wait and notify on it hand each frame
     * from the camera thread to the loop thread.
     */
    private Object                lock;
    /**
     * Newest converted preview frame, or null once the loop has processed it. The callback
     * releases an unprocessed frame before replacing it, so when detection is slower than the
     * camera, frames are dropped rather than queued.
     */
    private Mat                   frame;
    private GestureRecognitionView gestureView;
    private CameraView.PreviewFrameListener previewCallback;
    private int                   previewWidth;
    private int                   previewHeight;
    TextView                textView;
    private boolean               running = false;
    boolean hintShown = false;
    /**
     * volatile because stop() writes it on the caller's thread while DetectLoop reads it in
     * finished().
     */
    private volatile boolean      stopped = false;

    static {
        NativeLibraryLoader.loadNativeLibrary("HvSob");
        NativeLibraryLoader.loadNativeLibrary("HvTracker");
        NativeLibraryLoader.loadNativeLibrary("opencv_java3");
    }

    GestureController(){

    }

    private static class SingletonHolder {
        public static GestureController instance = new GestureController();
    }
    public static GestureController getInstance() {
        return SingletonHolder.instance;
    }

    // Waits for each preview frame and detects on it, until stop() is called.
    private class DetectLoop implements Runnable {

        /**
         * Captured when start3() constructs the loop, after the new DetectionState is assigned.
         * Comparing it with the current field lets a loop from an earlier start3() call see that
         * it has been superseded.
         */
        private final DetectionState state = detectionState;

        private boolean finished() {
            return stopped || detectionState != state;
        }

        @Override
        public void run() {
            boolean done;
            // Each frame is detected once under the lock, then released and cleared, so the loop
            // waits for the next one and the lock is free between frames.
            do {
                synchronized (lock) {
                    while (frame == null && !finished()) {
                        try {
                            // An interrupt is only printed; the while condition is checked again,
                            // so the thread goes back to waiting.
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    done = finished();
                    if (done && (state != null)){
                        HandDetect detector = state.detector;
                        if (detector != null){
                            detector.release();
                        }
                        // Clears the field only while it still holds this loop's state, so the
                        // state of a newer start3() run is left in place.
                        if (detectionState == state) {
                            detectionState = null;
                        }
                    }
                    if(!done){
                        // Detection runs while the lock is held, so the camera callback blocks
                        // until it ends instead of replacing the frame mid-detection.
                        processFrame(frame);
                        frame.release();
                        frame = null;
                    }
                }
            } while (!done);
        }
    }

    /**
     * When no detector has been built yet, handRects stays empty, rects has length 0 and no hint
     * is posted. detectionState is non-null here when called from the loop, because start3()
     * assigns it before the thread starts and the loop only gets here while the field still equals
     * its state.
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
            // The rectangles are in preview-frame coordinates, so the view is given the preview
            // size that the callback last read.
            gestureView.setPreviewSize(previewWidth, previewHeight);
            gestureView.showRects(rects);
        }
        // hintShown stops further posts after the first detection with hands. Both runnables go to
        // the camera view's UI thread, and ClearFlagTask runs 5000 ms later.
        if(rects.length!=0 && textView != null && listener != null && !hintShown){
            cameraView.post(new CreateCameraTask(this));
            hintShown = true;
            cameraView.postDelayed(new ClearFlagTask(this), 5000);
        }
    }


    /**
     * Must be called before start3(), which returns without doing anything while cameraView is
     * null.
     */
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
     * fresh DetectionState and loop thread, creates the lock once, and clears stopped so the new
     * loop runs.
     */
    public void start3(){
        if ((this.cameraView == null) || (this.gestureView == null)) return;

        this.detectionState = new DetectionState();
        if ((cameraView != null) && (detectionState != null)) {
            // The callback is created once and reused by later starts.
            if(previewCallback == null){
                previewCallback = new FramePreviewCallback(this.context);
            }
            this.cameraView.setThirdFrameListener(previewCallback);
        }
        running = true;
        gestureView.setVisibility(View.VISIBLE);
        if (this.lock == null) {
            this.lock = new Object();
        }
        stopped = false;
        // A new thread is made on each start. A loop from an earlier start ends the next time it
        // checks finished(), because detectionState no longer matches its state, and it then
        // releases its own detector.
        Thread gtThread = new Thread(new DetectLoop());
        gtThread.start();
    }

    /**
     * Sets flags and wakes the loop thread, which notices stopped on its next pass, releases the
     * detector and exits.
     */
    public void stop() {
        running = false;
        stopped = true;
        if (lock != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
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
            // waiting for a frame.
            synchronized (lock) {
                // prepare mat object
                if (camera != null && detectionState != null) {
                    // Read on every frame so that a change in preview size is seen before the Mat
                    // is built.
                    previewHeight = camera.getParameters().getPreviewSize().height;
                    previewWidth = camera.getParameters().getPreviewSize().width;
                    DetectionState state = detectionState;
                    // recreate the detector only when the preview size changes
                    if ((state.height != previewHeight) || (state.width != previewWidth)) {
                        state.width = previewWidth;
                        state.height = previewHeight;
                        if (state.detector != null) {
                            state.detector.release();
                        }
                        state.detector = new HandDetect(context, previewWidth, previewHeight, 40);
                    }
                    // Single-channel buffer with height plus height/2 rows, the size of a 4:2:0
                    // YUV preview. For example, 640×480 gives 720 rows of 640 bytes, 460800 bytes
                    // in all.
                    Mat yuvMat = new Mat(previewHeight + previewHeight / 2, previewWidth, CvType.CV_8UC1);
                    if (frame != null) {
                        frame.release();
                    }
                    frame = new Mat();
                    yuvMat.put(0, 0, bytes);

                    // Converts into the fresh frame Mat; the temporary buffer is released right
                    // away because only frame is kept.
                    Imgproc.cvtColor(yuvMat, frame, 93);
                    yuvMat.release();

                    // When getCameraFacing() returns 1, the frame is mirrored around its vertical
                    // axis before detection.
                    if (cameraView.getCameraFacing() == 1){
                        Core.flip(frame, frame, 1);
                    }

                    // The notification takes effect only after this block exits and gives up the
                    // lock, so the loop wakes to a complete frame.
                    lock.notify();
                }
            }
        }
    }

}
