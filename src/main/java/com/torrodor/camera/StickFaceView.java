/*
 * Draws detected camera faces over the preview and, depending on the mode, either steers a dock
 * toward a guide rectangle or starts a timed capture once the target sits close enough to that
 * guide. setFaces stores each detection batch and invalidates, and onDraw does the work: it maps
 * faces from the camera's -1000..1000 space to view pixels, picks a target rectangle per mode,
 * measures its offset from guideRect, and then either sends a direction through dispatchState or
 * calls tryStartCountdown. The countdown runs in stages: countdownRunnable is posted after a
 * delay, it builds a CountDownTimer that updates the label, and on finish it posts the capture.
 * The fields state, ready and countdownActive are shared by every path, and setCameraView and
 * setCountdownText must be called before faces arrive because drawing and the countdown use them
 * without null checks.
 */
package com.torrodor.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.anim.ViewAnimations;
import app.capture.CaptureController;
import app.device.DeviceReport;
import app.bluetooth.DockController;
import com.torrodor.camera.face.CameraRects;
import com.torrodor.camera.face.FocusCallback;
import com.torrodor.camera.face.FocusParams;
import com.torrodor.lib.AppSettings;
import com.torrodor.lib.FpsCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StickFaceView
extends View {
    private View overlayView;
    private int topMargin;
    private Camera.Face[] faces;
    private ArrayList<Camera.Face> faceList;
    private Paint paint;
    private RectF faceRect;
    private RectF guideRect;
    private boolean hasFaces;
    /**
     * Alignment tolerance: a fifth of the short screen side, and alignLevel compares against half
     * of it.
     */
    private int sideTolerance;
    private CameraView cameraView;
    private int longSide;
    private int shortSide;
    private FocusCallback callback;
    private int mode = -1;
    private int missCount = 0;
    private DisplayMetrics metrics;
    /**
     * Horizontal limits in view pixels; a face rectangle touching or crossing either one is not
     * drawn in modes 1, 2 and 4, or in modes outside the handled set.
     */
    private int leftBound;
    private int rightBound;
    private TextView countdownText;
    private DockController controller;
    private boolean pairClose = false;
    private boolean countdownActive = false;
    private ImageView hintImage;
    /**
     * Set by dispatchState after a non-zero direction and cleared after each capture, so outside
     * mode 3 a countdown can start only after the dock has been given at least one direction.
     */
    private boolean ready = false;
    private int delaySeconds = 0;
    private RectF currentRect;
    private Handler handler = new Handler();
    private boolean enabled = false;
    private int displayRotation = 0;
    private Handler dismissHandler = new Handler();
    /**
     * Stops an empty-face run from posting hideRunnable more than once; resetRunnable clears it
     * again.
     */
    private boolean dismissScheduled;
    private int orientation = 0;
    private FpsCounter motionTracker = new FpsCounter();
    private FocusParams guideTransform;
    private CountDownTimer countDownTimer;
    private CaptureController listener;
    /**
     * Last tracked face centre and the time it was taken, used by selectFace. A time of 0 means no
     * face is being tracked yet.
     */
    private int lastFaceX;
    private long lastFaceTime;
    private int lastFaceY;
    // Posted once no face has been seen for a while; it takes no action.
    private Runnable hideRunnable = new Runnable(){

        @Override
        public void run() {
            if (StickFaceView.this.mode == 11 || StickFaceView.this.mode == 12 || StickFaceView.this.mode == 13) return;
        }
    };

    /**
     * Posted when faces come back or on reset; it drops any hideRunnable still waiting on
     * dismissHandler so the next empty run can schedule a new one.
     */
    private Runnable resetRunnable = new Runnable(){

        @Override
        public void run() {
            StickFaceView.this.dismissScheduled = false;
            StickFaceView.this.dismissHandler.removeCallbacksAndMessages(null);
        }
    };

    public void setListener(CaptureController l) {
        this.listener = l;
    }

    public void setController(DockController controller) {
        this.controller = controller;
    }

    /**
     * Sets the active flag at once, but the timer only begins after a delay: 2.5 s in mode 3 with
     * enough faces, otherwise 1 s. The earlier post is removed first, so repeated calls restart
     * the delay instead of stacking runs.
     */
    private void startCountdown() {
        this.countdownActive = true;
        this.countdownText.setVisibility(View.VISIBLE);
        this.handler.removeCallbacks(this.countdownRunnable);
        if (this.mode == 3 && this.hasEnoughFaces()) {
            this.handler.postDelayed(this.countdownRunnable, 2500L);
        } else {
            this.handler.postDelayed(this.countdownRunnable, 1000L);
        }
    }

    /**
     * Does nothing unless a countdown is active. It hides the label and hint, drops any delayed
     * start, and cancels and nulls the timer; nulling it stops a capture that onFinish has already
     * posted.
     */
    private void stopCountdown() {
        if (this.countdownActive) {
            this.countdownText.setText((CharSequence)"");
            this.countdownText.setVisibility(View.GONE);
            if (this.hintImage != null) {
                this.hintImage.setVisibility(View.GONE);
            }
            this.countdownActive = false;
            this.handler.removeCallbacks(this.countdownRunnable);
            if (this.countDownTimer != null) {
                this.countDownTimer.cancel();
                this.countDownTimer = null;
            }
        }
    }

    /**
     * Returns 2 when the deviation is above half the tolerance and 0 otherwise. For example, with
     * a 1080-pixel short side the tolerance is 216, so an offset of 109 gives 2 and 108 gives 0.
     */
    private int alignLevel(float deviation) {
        int level = 0;
        if (deviation > (double)this.sideTolerance * 0.5) {
            level = 2;
        }
        if (deviation <= (double)this.sideTolerance * 0.5) {
            level = 0;
        }
        return level;
    }

    /**
     * State 0 means the target is in place and goes to clear. Any other direction stops a running
     * countdown, reaches the dock only when it differs from the last one sent and a connection
     * reports connected, and marks the view ready.
     */
    private void dispatchState(byte state, int desc, int part, int align) {
        if (state == 0) {
            this.clear();
        } else {
            this.stopCountdown();
            if (this.state != state) {
                this.state = state;
                if (this.controller != null && this.controller.getDockConnection() != null && this.controller.getDockConnection().connected) {
                    this.controller.getDockConnection().sendMotorCommandA(state, desc, part, align);
                }
            }
            this.ready = true;
        }
    }

    /**
     * Last direction sent: 0 after clear and -1 after reset, so the first direction after a reset
     * is always sent.
     */
    private byte state = -1;
    /**
     * Each start reads delaySeconds and runs the timer for delaySeconds*1050 ms with 100 ms ticks.
     * With 3 s that gives 3150 ms, and the label shows 3, 2, 1 as the rounded remaining seconds
     * move to 2, 1, 0.
     */
    private Runnable countdownRunnable = new Runnable(){
        private int lastSecond;

        @Override
        public void run() {
            this.lastSecond = StickFaceView.this.delaySeconds;
            int base = StickFaceView.this.delaySeconds * 1000;
            int buffer = 50 * StickFaceView.this.delaySeconds;
            StickFaceView.this.countDownTimer = new CountDownTimer(base + buffer, 100L){

                @Override
                public void onFinish() {
                    // The capture is posted 250 ms later. The task checks that this same timer is
                    // still current and the countdown still active, so a stop or restart in that
                    // gap cancels the shot.
                    final CountDownTimer finishedTimer = this;
                    if (!StickFaceView.this.countdownActive) {
                        return;
                    }
                    Handler handler = StickFaceView.this.handler;
                    Runnable task = new Runnable(){

                        @Override
                        public void run() {
                            if (!StickFaceView.this.countdownActive || StickFaceView.this.countDownTimer != finishedTimer) {
                                return;
                            }
                            // After the picture, the callback for the current mode runs, ready is
                            // cleared so the next countdown needs a new direction first, and the
                            // countdown UI is torn down.
                            StickFaceView.this.cameraView.takePictureWithLocation();
                            if (StickFaceView.this.callback != null) {
                                if (StickFaceView.this.mode == 1) {
                                    StickFaceView.this.callback.onFocusStart();
                                } else if (StickFaceView.this.mode == 2) {
                                    StickFaceView.this.callback.onFocusComplete();
                                } else if (StickFaceView.this.mode == 3) {
                                    StickFaceView.this.callback.onFocusCancel();
                                }
                            }
                            StickFaceView.this.ready = false;
                            StickFaceView.this.stopCountdown();
                        }
                    };
                    handler.postDelayed(task, 250L);
                }

                @Override
                public void onTick(long ms) {
                    // A stop between ticks cancels the timer from inside its own tick.
                    if (!StickFaceView.this.countdownActive) {
                        this.cancel();
                        return;
                    }
                    float seconds = (float)ms / 1000.0f;
                    // Only whole-second changes pass. lastSecond starts at delaySeconds, so the
                    // first rounded value equal to it is skipped and the label shows one more than
                    // the rounded remaining time.
                    if (Math.round(seconds) == lastSecond) return;
                    lastSecond = Math.round(seconds);
                    StickFaceView.notifyCountdown(StickFaceView.this, StickFaceView.this.countdownText, lastSecond + 1);
                    StickFaceView.this.countdownText.setText((CharSequence)("" + (lastSecond + 1)));
                }
            };
            StickFaceView.this.countDownTimer.start();
        }
    };
    private Matrix matrix;

    /**
     * Animates the label and reports the shown number to the capture listener, if one is set.
     */
    static void notifyCountdown(StickFaceView view, TextView count, int countdownValue) {
        ViewAnimations.playScaleFade(count);
        if (view.listener != null) {
            view.listener.captureOnce(countdownValue);
        }
    }

    /**
     * Sizes are fixed from the display metrics at construction. For 1080x1920: topMargin 213,
     * sideTolerance 216, aspect height 1436.4, (1920-1436.4) truncates to 483 and halves to 241,
     * so leftBound is 241 and rightBound is 1679.
     */
    public StickFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.metrics = com.blankj.utilcode.util.DeviceHelper.getDisplayMetrics(context);
        int hPixels = this.metrics.heightPixels;
        int wPixels = this.metrics.widthPixels;
        if (hPixels > wPixels) {
            this.shortSide = wPixels;
            this.longSide = hPixels;
        } else {
            this.shortSide = hPixels;
            this.longSide = wPixels;
        }
        this.hasFaces = false;
        this.paint = com.blankj.utilcode.util.DeviceHelper.newStrokePaint(Color.RED, 10);
        this.faceRect = new RectF();
        this.guideRect = new RectF();
        this.currentRect = new RectF();
        this.topMargin = this.longSide / 9;
        this.sideTolerance = this.shortSide / 5;
        this.guideTransform = new FocusParams(this.metrics, this.displayRotation);
        this.guideTransform.setRotation(this.displayRotation);
        this.guideRect = CameraRects.getFaceRectMirrored(this.getContext(), this.orientation, this.guideTransform);
        float aspectHeight = (float)this.shortSide * 1.33f;
        int margin = (int)((float)(16 * this.shortSide / 9) - aspectHeight) / 2;
        this.leftBound = margin;
        this.rightBound = this.longSide - margin;
    }

    // Follows the face closest to the last tracked position; that position is
    // updated when it is stale or the chosen face is near it.
    private Camera.Face selectFace() {
        // When a face was tracked before, it picks the candidate with the smallest squared
        // distance to that point. For example, from (500,500) a face at (600,500) scores 10000 and
        // one at (100,100) scores 320000.
        long lastTime = this.lastFaceTime;
        Camera.Face face = null;
        double distance = Double.MAX_VALUE;
        if (lastTime > 0L) {
            for (Camera.Face candidate : this.faceList) {
                double dx = Math.pow(this.lastFaceX - candidate.rect.centerX(), 2.0);
                double d = Math.pow(this.lastFaceY - candidate.rect.centerY(), 2.0) + dx;
                if (d < distance) {
                    face = candidate;
                    distance = d;
                }
            }
        }
        // With nothing tracked it uses the first list entry; onDraw has already sorted the list by
        // width, so this is the widest face.
        if (face == null) {
            face = this.faceList.get(0);
            distance = 0.0;
        }
        // The tracked point moves when it is older than 2 s or the chosen face is within 200
        // pixels (squared distance under 40000), so a far face can replace it only after that
        // pause.
        if (System.currentTimeMillis() - this.lastFaceTime > 2000L || distance < 40000.0) {
            this.lastFaceX = face.rect.centerX();
            this.lastFaceY = face.rect.centerY();
            this.lastFaceTime = System.currentTimeMillis();
        }
        return face;
    }

    /**
     * Applies only for the manufacturers listed in the code or while the counter reports under 10
     * per second, and only when the target centre lies inside guideRect. Then mode 1 tries a
     * countdown and modes 4 and 11 clear. It returns true so the caller skips its offset test.
     */
    private boolean handleDeviceQuirk(int mode) {
        if (!(DeviceReport.manufacturer.equalsIgnoreCase("Lenovo") || DeviceReport.manufacturer.equalsIgnoreCase("Asus") || this.motionTracker.getFps() < 10.0)) {
            return false;
        }
        if (!this.guideRect.contains(this.currentRect.centerX(), this.currentRect.centerY())) return false;
        if (mode == 1) {
            this.tryStartCountdown();
        }
        if (mode != 4) {
            if (mode != 11) return true;
        }
        this.clear();
        return true;
    }

    /**
     * Offsets are absolute centre distances between target and guide, as {horizontal, vertical}
     * for orientation 0 or 180 and swapped for 90 or 270. Any other orientation leaves the zeros
     * of a new array, which alignLevel treats as aligned.
     */
    private float[] computeOffset(float[] offsets) {
        if (this.orientation != 0 && this.orientation != 180) {
            if (this.orientation == 270 || this.orientation == 90) {
                offsets[0] = Math.abs(this.currentRect.centerY() - this.guideRect.centerY());
                offsets[1] = Math.abs(this.currentRect.centerX() - this.guideRect.centerX());
            }
        } else {
            offsets[0] = Math.abs(this.currentRect.centerX() - this.guideRect.centerX());
            offsets[1] = Math.abs(this.currentRect.centerY() - this.guideRect.centerY());
        }
        return offsets;
    }

    /**
     * The direction code comes from comparing the target with guideRect for the current
     * orientation and camera facing. In mode 3 with enough faces it is ignored while a countdown
     * runs, because dispatchState would stop that countdown.
     */
    private void handleRect(RectF rect, int mode, int desc, int part, int align) {
        byte state = com.blankj.utilcode.util.DeviceHelper.getDirectionCode(rect, this.guideRect, this.orientation, this.cameraView.getCameraFacing());
        if (mode == 3 && this.hasEnoughFaces()) {
            if (this.countdownActive) return;
            this.dispatchState(state, desc, part, align);
            return;
        }
        this.dispatchState(state, desc, part, align);
    }

    /**
     * Sends the dock command only on the change into state 0, so repeated aligned frames send it
     * once.
     */
    private void clear() {
        if (this.state == 0) return;
        if (this.controller != null) {
            this.controller.sendDockCommandR();
        }
        this.state = 0;
    }

    /**
     * Clears the dock first. Mode 3 starts when the multi-limit setting is on and enough faces are
     * present, or when the setting is off and enough faces are present; other modes start only
     * when already ready. Either way nothing starts while a countdown is active.
     */
    private void tryStartCountdown() {
        this.clear();
        boolean multiLimit = AppSettings.isFaceTrackingMultiLimitTake(this.getContext());
        if (this.mode == 3 && (multiLimit || this.hasEnoughFaces())) {
            if (this.countdownActive == false) {
                if (multiLimit) {
                    if (!this.hasEnoughFaces()) return;
                }
                this.startCountdown();
            }
            return;
        }
        if (this.countdownActive != false) return;
        if (!this.ready) return;
        this.startCountdown();
    }

    /**
     * Draws only when the face-frame setting is on. An overlay view, if set, is laid out to the
     * rectangle's size and drawn at its corner, with save/restore undoing the translation;
     * otherwise the rectangle is stroked with the paint.
     */
    private void drawFaceRect(Canvas canvas, RectF rect, Paint paint) {
        if (!AppSettings.isFaceFrame(this.getContext())) return;
        RectF adjustedRect = new RectF(rect);
        int previewOffset = (this.cameraView.getWidth() - this.metrics.widthPixels) / 2;
        if (previewOffset > 0) {
            adjustedRect.left -= (float)previewOffset;
            adjustedRect.right -= (float)previewOffset;
        }
        if (this.overlayView != null) {
            float width = rect.right - rect.left;
            int w = (int)width;
            int h = (int)(rect.bottom - rect.top);
            this.overlayView.measure(w, h);
            this.overlayView.layout((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
            canvas.save();
            canvas.translate(rect.left, rect.top);
            this.overlayView.draw(canvas);
            canvas.restore();
            return;
        }
        canvas.drawRect(rect, paint);
    }

    @Override
    @SuppressLint(value={"DrawAllocation"})
    protected void onDraw(Canvas canvas) {
        // A disabled view only resets the counter, so the rate starts fresh when drawing resumes.
        if (this.enabled) {
            this.matrix = new Matrix();
            if (this.hasFaces) {
                // Updates on every draw with faces. Under 10 per second the guide scale is raised
                // to at least 0.15; at or above 10 it goes back to 0. The guide is rebuilt only
                // when the scale changes.
                this.motionTracker.update();
                if (this.motionTracker.getFps() < 10.0) {
                    if (this.guideTransform.getScale() < 0.15) {
                        this.guideTransform.setScale(0.15f);
                        this.guideRect = CameraRects.getFaceRectMirrored(this.getContext(), this.orientation, this.guideTransform);
                    }
                } else if (this.guideTransform.getScale() > 0.0f) {
                    this.guideTransform.setScale(0.0f);
                    this.guideRect = CameraRects.getFaceRectMirrored(this.getContext(), this.orientation, this.guideTransform);
                }
                Matrix faceToView = this.matrix;
                int width = this.getWidth();
                int height = this.getHeight();
                faceToView.postRotate(0);
                // Maps camera face coordinates to view pixels by scaling by size/2000 and then
                // shifting by half the size. For width 1080, x=-1000 lands on 0, x=0 on 540 and
                // x=1000 on 1080.
                float scaleX = (float)width / 2000.0f;
                float scaleY = (float)height / 2000.0f;
                faceToView.postScale(scaleX, scaleY);
                float translateX = (float)width / 2.0f;
                float translateY = (float)height / 2.0f;
                faceToView.postTranslate(translateX, translateY);
                // The list is rebuilt from the current array each frame. Mode 2 draws every face
                // inside the bounds unless the pair is already close. Modes 1, 4, 11, 12 and 13
                // draw nothing here, and any other mode draws every face inside the bounds.
                this.faceList = new ArrayList();
                int i = 0;
                while (i < this.faces.length) {
                    Camera.Face detectedFace = this.faces[i];
                    this.faceList.add(detectedFace);
                    this.faceRect = CameraRects.getMappedFaceRect(detectedFace, this.cameraView.getCameraFacing(), faceToView);
                    if (this.mode == 2) {
                        if (!(this.pairClose || (double)this.faceRect.left <= (double)this.leftBound || (double)this.faceRect.right >= (double)this.rightBound)) {
                            this.drawFaceRect(canvas, this.faceRect, this.paint);
                        }
                    } else if (this.mode != 11 && this.mode != 12 && this.mode != 13 && this.mode != 1 && this.mode != 4
                            && !((double)this.faceRect.left <= (double)this.leftBound) && !((double)this.faceRect.right >= (double)this.rightBound)) {
                        this.drawFaceRect(canvas, this.faceRect, this.paint);
                    }
                    ++i;
                }
                // Sorts widest first. For widths 300 and 200, compare gives 200-300 < 0, so the
                // 300 face leads; both selectFace and the pair logic depend on this order.
                Collections.sort(this.faceList, new Comparator<Camera.Face>(){

                    @Override
                    public int compare(Camera.Face o1, Camera.Face o2) {
                        return o2.rect.width() - o1.rect.width();
                    }
                });
                switch (this.mode) {
                    case 1: {
                        // Tracks a single face. Only the second offset decides alignment: aligned
                        // tries a countdown, and any other offset sends a direction.
                        if (this.isOutOfBounds(this.currentRect = CameraRects.getMappedFaceRect(this.selectFace(), this.cameraView.getCameraFacing(), faceToView), this.leftBound, this.rightBound) == false) {
                            this.drawFaceRect(canvas, this.currentRect, this.paint);
                        }
                        if (this.handleDeviceQuirk(1)) return;
                        float[] offsets = new float[2];
                        this.computeOffset(offsets);
                        float xOff = offsets[0];
                        float yOff = offsets[1];
                        int align = this.alignLevel(yOff);
                        if (align == 0) {
                            this.tryStartCountdown();
                            return;
                        }
                        this.handleRect(this.currentRect, 1, 0, align, 1);
                        return;
                    }
                    case 4: {
                        // Same tracking as mode 1, but alignment only clears the dock and never
                        // starts a countdown.
                        if (this.isOutOfBounds(this.currentRect = CameraRects.getMappedFaceRect(this.selectFace(), this.cameraView.getCameraFacing(), faceToView), this.leftBound, this.rightBound) == false) {
                            this.drawFaceRect(canvas, this.currentRect, this.paint);
                        }
                        if (this.handleDeviceQuirk(4)) return;
                        float[] offsets = new float[2];
                        this.computeOffset(offsets);
                        float xOff = offsets[0];
                        float yOff = offsets[1];
                        int align = this.alignLevel(yOff);
                        if (align == 0) {
                            this.clear();
                            return;
                        }
                        this.handleRect(this.currentRect, 4, 0, align, 1);
                        return;
                    }
                    case 2: {
                        // Needs exactly two faces. They are close when the distance between
                        // centres is under 1.2 times their summed widths; for example, widths 200
                        // and 180 give a limit of 456, so centres 400 apart count as close.
                        if (this.faces.length == 2) {
                            int event = 10;
                            int rotation = this.cameraView.getCameraFacing();
                            Camera.Face f1 = this.faceList.get(0);
                            Camera.Face f2 = this.faceList.get(1);
                            this.currentRect = CameraRects.getFacePairRect(f1, f2, rotation, faceToView);
                            RectF r1 = CameraRects.getMappedFaceRect(f1, rotation, faceToView);
                            RectF r2 = CameraRects.getMappedFaceRect(f2, rotation, faceToView);
                            float f = Math.abs(r1.centerX() - r2.centerX());
                            float dx = f * f;
                            f = Math.abs(r1.centerY() - r2.centerY());
                            float dy = f * f;
                            float pairDistance = (float)Math.sqrt(dy + dx);
                            float[] offsets = new float[2];
                            this.computeOffset(offsets);
                            float xOff = offsets[0];
                            float yOff = offsets[1];
                            int align = this.alignLevel(yOff);
                            // When aligned and close, the hint is shown and a countdown starts if
                            // the view is ready. When aligned but apart, the hint is hidden and
                            // any countdown stops.
                            if (align == 0) {
                                this.clear();
                                if (pairDistance < (r1.width() + r2.width()) * 1.2f) {
                                    if (this.countdownActive == false) {
                                        if (this.hintImage != null) {
                                            this.hintImage.setVisibility(View.VISIBLE);
                                        }
                                        this.pairClose = true;
                                        if (this.countdownActive == false) {
                                            if (this.ready) {
                                                this.startCountdown();
                                            }
                                        }
                                        this.missCount = 0;
                                        return;
                                    }
                                    return;
                                }
                                this.pairClose = false;
                                if (this.hintImage != null) {
                                    this.hintImage.setVisibility(View.GONE);
                                }
                                this.stopCountdown();
                                // missCount wraps to 0 after passing its limit: 10 for the
                                // manufacturer named in the code, 15 for the rest.
                                ++this.missCount;
                                if (!DeviceReport.manufacturer.equalsIgnoreCase("Lenovo")) {
                                    event = 15;
                                }
                                if (this.missCount <= event) return;
                                this.missCount = 0;
                                return;
                            }
                            // When the pair is off the guide, directions are sent only while no
                            // countdown runs.
                            if (this.countdownActive != false) return;
                            this.pairClose = false;
                            if (this.hintImage != null) {
                                this.hintImage.setVisibility(View.GONE);
                            }
                            ++this.missCount;
                            if (!DeviceReport.manufacturer.equalsIgnoreCase("Lenovo")) {
                                event = 15;
                            }
                            if (this.missCount > event) {
                                this.missCount = 0;
                            }
                            this.handleRect(this.currentRect, 2, 0, align, 1);
                            return;
                        }
                        // Any face count other than two clears the dock and stops the countdown,
                        // unless a countdown is already running.
                        if (this.countdownActive != false) return;
                        this.clear();
                        this.stopCountdown();
                        return;
                    }
                    case 3: {
                        int rotation = this.cameraView.getCameraFacing();
                        // Uses one rectangle bounding all detected faces. When aligned it tries a
                        // countdown, which with enough faces happens only when none is running;
                        // otherwise it sends a direction.
                        this.currentRect = CameraRects.getFacesBoundingRect(this.faceList, rotation, faceToView);
                        float[] offsets = new float[2];
                        this.computeOffset(offsets);
                        float xOff = offsets[0];
                        float yOff = offsets[1];
                        int align = this.alignLevel(yOff);
                        if (align == 0) {
                            if (this.hasEnoughFaces()) {
                                if (this.countdownActive != false) return;
                                this.tryStartCountdown();
                                return;
                            }
                            this.tryStartCountdown();
                            return;
                        }
                        this.handleRect(this.currentRect, 3, 0, align, 1);
                        return;
                    }
                    case 11: {
                        // Like mode 4, but drawing allows the full long side instead of the
                        // narrower bounds.
                        if (this.isOutOfBounds(this.currentRect = CameraRects.getMappedFaceRect(this.selectFace(), this.cameraView.getCameraFacing(), faceToView), 0, this.longSide) == false) {
                            this.drawFaceRect(canvas, this.currentRect, this.paint);
                        }
                        if (this.handleDeviceQuirk(11)) return;
                        float[] offsets = new float[2];
                        this.computeOffset(offsets);
                        float f = offsets[0];
                        int align = this.alignLevel(offsets[1]);
                        if (align == 0) {
                            this.clear();
                            return;
                        }
                        this.handleRect(this.currentRect, 11, 0, align, 1);
                        return;
                    }
                }
                return;
            } else {
                // With no faces the counter resets, the dock clears and any countdown stops; mode
                // 2 also hides its hint.
                this.motionTracker.init();
                canvas.drawColor(Color.TRANSPARENT);
                this.clear();
                this.stopCountdown();
                if (this.mode != 2) return;
                if (this.hintImage == null) return;
                this.hintImage.setVisibility(View.GONE);
                return;
            }
        } else {
            this.motionTracker.init();
        }
    }

    /**
     * False before the first frame with faces, and otherwise compares the face count with the
     * configured limit.
     */
    private boolean hasEnoughFaces() {
        if (this.faceList == null) return false;
        if (this.faceList.size() < AppSettings.getFaceTrackingMultiLimit(this.getContext())) return false;
        return true;
    }

    /**
     * Touching a limit counts as out: it uses <= and >=.
     */
    private boolean isOutOfBounds(RectF rect, int left, int right) {
        return rect.left <= left || rect.right >= right;
    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    public void setHintImage(ImageView hint) {
        this.hintImage = hint;
    }

    public void setCountdownText(TextView text) {
        this.countdownText = text;
    }

    /**
     * Rotates the label and hint to match and rebuilds the guide for the new rotation.
     */
    public void setDisplayRotation(int rotation) {
        this.displayRotation = rotation;
        if (this.countdownText != null) {
            this.countdownText.setRotation((float)rotation);
        }
        if (this.hintImage != null) {
            this.hintImage.setRotation((float)this.displayRotation);
        }
        this.guideTransform.setRotation(this.displayRotation);
        this.guideRect = CameraRects.getFaceRectMirrored(this.getContext(), this.orientation, this.guideTransform);
    }

    public void setOverlayView(View overlay) {
        this.overlayView = overlay;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCallback(FocusCallback callback) {
        this.callback = callback;
    }

    /**
     * guideRect is not rebuilt here; refreshGuide rebuilds it with the new orientation.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setDelaySeconds(int seconds) {
        this.delaySeconds = seconds;
    }

    /**
     * An empty batch keeps the previous array but marks no faces and schedules hideRunnable once,
     * 5 s ahead. A non-empty batch replaces the array and cancels that schedule. When isSupported
     * is false, drawing is disabled.
     */
    public void setFaces(Camera.Face[] faces, boolean isSupported) {
        this.enabled = isSupported;
        if (isSupported) {
            if (faces.length == 0) {
                this.hasFaces = false;
                if (this.dismissScheduled == false) {
                    this.dismissScheduled = true;
                    this.dismissHandler.postDelayed(this.hideRunnable, 5000L);
                }
            } else {
                this.hasFaces = true;
                this.faces = faces;
                if (this.dismissScheduled) {
                    this.dismissHandler.post(this.resetRunnable);
                }
            }
            this.invalidate();
            return;
        }
        this.hasFaces = false;
        this.invalidate();
    }

    /**
     * Clears the dock and countdown and forgets the tracked face, so selectFace falls back to the
     * widest face. Setting state to -1 makes the next direction send even if it repeats the old
     * one.
     */
    public void reset() {
        this.clear();
        this.stopCountdown();
        this.lastFaceTime = 0L;
        if (this.hintImage != null) {
            this.hintImage.setVisibility(View.GONE);
        }
        this.state = -1;
        if (this.dismissScheduled) {
            this.dismissHandler.post(this.resetRunnable);
        }
    }

    /**
     * Marking no faces makes the next enabled draw clear the dock and stop any countdown.
     */
    public void setActive(boolean active) {
        this.enabled = active;
        this.hasFaces = false;
        this.invalidate();
    }

    /**
     * Rebuilds the guide from the current orientation and transform; use it after setOrientation.
     */
    public void refreshGuide() {
        this.guideRect = CameraRects.getFaceRectMirrored(this.getContext(), this.orientation, this.guideTransform);
    }

}
