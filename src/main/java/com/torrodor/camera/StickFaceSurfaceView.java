/*
 * Draws detected faces on a transparent overlay surface and, based on where a target rectangle
 * sits relative to a fixed preview rectangle, either sends direction commands to a connected dock
 * motor or runs a countdown that ends in a photo. onFaces is the per-frame entry point: it locks
 * and clears the canvas, then calls processFaces. processFaces maps faces into view space with
 * scaleMatrix, picks a target according to the integer mode, and measures its offset from
 * previewRect. It then chooses between dispatchGuidance/dispatchState, which send motor codes, and
 * triggerCountdownIfReady/startCountdown. The shared flags lastState, ready and counting remove
 * duplicate motor commands and gate the countdown. cameraView and countText are used without null
 * checks, so they must be set before frames arrive.
 */
package com.torrodor.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.anim.ViewAnimations;
import app.capture.CaptureController;
import app.device.DeviceReport;
import app.bluetooth.DockController;
import app.device2.ProductConfig;

import com.torrodor.camera.face.CameraRects;
import com.torrodor.camera.face.FocusCallback;
import com.torrodor.camera.face.FocusParams;
import com.torrodor.camera.face.OrientationMode;
import com.torrodor.lib.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StickFaceSurfaceView extends SurfaceView {
    private DockController controller;
    private ImageView hintView;
    private TextView countText;
    private View overlayView;
    private CameraView cameraView;
    private int displayRotation;
    private ArrayList<Rect> faceRects;
    private long lastTouchTime;
    /**
     * Stays -1 until setMode is called. processFaces branches on 1, 2, 3, 4 and 11; the per-face
     * drawing loop also checks 12 and 13.
     */
    private int mode;
    /**
     * In mode 2 this counts frames where the pair is apart or off-centre. It wraps to 0 once it
     * exceeds 15 and is reset when a countdown starts.
     */
    private int stableCount;
    private Paint facePaint;
    private boolean hintShown;
    /**
     * True from startCountdown until stopCountdown, including the delay before the timer exists.
     * The timer callbacks check it to cancel themselves.
     */
    private boolean counting;
    /**
     * Set by dispatchState whenever a non-zero code is dispatched, and cleared after a photo is
     * taken. Outside the mode-3 group path, a countdown starts only while this is true.
     */
    private boolean ready;
    private int delaySeconds;
    private Handler handler;
    private CountDownTimer countDownTimer;
    private boolean detecting;
    private int orientation;
    private FocusCallback stickListener;
    /**
     * Scales the 640x480 detection coordinates to the view size; set by setPreviewScale.
     */
    private Matrix scaleMatrix;
    private RectF faceRectF;
    private boolean hasFaces;
    private DisplayMetrics metrics;
    private int longSide;
    private int shortSide;
    private RectF previewRect;
    private RectF targetRect;
    private FocusParams previewGeometry;
    private OrientationMode orientationMode;
    /**
     * Long side / 9 and short side / 5. Half of cellHeight is the centring tolerance used by
     * getDistanceLevel.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * A face rectangle touching or crossing either bound is not drawn.
     */
    private int leftBound;
    private int rightBound;
    /**
     * Centre of the face chosen last, in raw detection coordinates, together with lastTouchTime.
     * findClosestFace uses them to stay on the same face across frames.
     */
    private int touchX;
    private int touchY;
    private CaptureController countListener;
    /**
     * -1 means nothing has been sent since construction or reset, 0 means the clear command was
     * sent, and any other value is the last motor code sent.
     */
    private byte lastState;

    private Runnable startCountdown;

    public StickFaceSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mode = -1;
        this.stableCount = 0;
        this.hintShown = false;
        this.counting = false;
        this.ready = false;
        this.delaySeconds = 0;
        this.handler = new Handler();
        this.detecting = false;
        this.displayRotation = 0;
        this.orientation = 0;
        this.scaleMatrix = new Matrix();
        // Each run creates a new CountDownTimer lasting delaySeconds * 1050 ms and ticking every
        // 100 ms. For example, 3 seconds gives 3150 ms, and 0 seconds finishes at once with no
        // ticks.
        this.startCountdown = new Runnable() {
            private int beginSecond;

            public void run() {
                this.beginSecond = StickFaceSurfaceView.this.delaySeconds;
                int durationMillis = StickFaceSurfaceView.this.delaySeconds * 1000 + StickFaceSurfaceView.this.delaySeconds * 50;
                StickFaceSurfaceView.this.countDownTimer = new CountDownTimer((long) durationMillis, 100L) {
                    public void onFinish() {
                        // The captured timer lets the delayed runnable confirm that it is still
                        // the current countdown. If stopCountdown nulled it or a newer timer
                        // replaced it during the 250 ms wait, no photo is taken.
                        final CountDownTimer finishedTimer = this;
                        if (StickFaceSurfaceView.this.counting) {
                            StickFaceSurfaceView.this.handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (StickFaceSurfaceView.this.counting && StickFaceSurfaceView.this.countDownTimer == finishedTimer) {
                                        StickFaceSurfaceView.this.cameraView.takePictureWithLocation();
                                        if (StickFaceSurfaceView.this.stickListener != null) {
                                            // The listener callback depends on mode: 1 calls
                                            // onFocusStart, 2 calls onFocusComplete, 3 calls
                                            // onFocusCancel, and any other mode calls nothing.
                                            if (StickFaceSurfaceView.this.mode == 1) {
                                                StickFaceSurfaceView.this.stickListener.onFocusStart();
                                            } else if (StickFaceSurfaceView.this.mode == 2) {
                                                StickFaceSurfaceView.this.stickListener.onFocusComplete();
                                            } else if (StickFaceSurfaceView.this.mode == 3) {
                                                StickFaceSurfaceView.this.stickListener.onFocusCancel();
                                            }
                                        }

                                        // Clearing ready means the next countdown in ready-gated
                                        // paths needs a fresh non-zero dispatch first.
                                        // stopCountdown then hides the text and cancels the timer.
                                        StickFaceSurfaceView.this.ready = false;
                                        StickFaceSurfaceView.this.stopCountdown();
                                    }
                                }
                            }, 250L);
                        }

                    }

                    public void onTick(long millisUntilFinished) {
                        if (StickFaceSurfaceView.this.counting) {
                            float seconds = (float) millisUntilFinished / 1000.0F;
                            // Text updates only when the rounded remaining seconds change. With a
                            // 3-second delay, beginSecond starts at 3; the display then shows 3
                            // when the remainder rounds to 2, 2 at 1, and 1 at 0.
                            if (Math.round(seconds) != beginSecond) {
                                beginSecond = Math.round(seconds);
                                StickFaceSurfaceView.notifyCountdown(StickFaceSurfaceView.this, StickFaceSurfaceView.this.countText, beginSecond + 1);
                                StickFaceSurfaceView.this.countText.setText("" + (beginSecond + 1));
                            }
                        } else {
                            // Stops the timer if counting was switched off by a path other than
                            // stopCountdown.
                            this.cancel();
                        }

                    }
                }.start();
            }
        };
        this.lastState = -1;
        this.metrics = com.blankj.utilcode.util.DeviceHelper.getDisplayMetrics(context);
        int heightPixels = this.metrics.heightPixels;
        int widthPixels = this.metrics.widthPixels;
        // Sorts the display dimensions so the long and short sides are the same whatever the
        // current orientation.
        if (heightPixels > widthPixels) {
            this.shortSide = widthPixels;
            this.longSide = heightPixels;
        } else {
            this.shortSide = heightPixels;
            this.longSide = widthPixels;
        }

        this.hasFaces = false;
        this.facePaint = com.blankj.utilcode.util.DeviceHelper.newStrokePaint(Color.parseColor("#fff000"), 10);
        this.faceRectF = new RectF();
        this.previewRect = new RectF();
        this.targetRect = new RectF();
        this.cellWidth = this.longSide / 9;
        this.cellHeight = this.shortSide / 5;
        // Built for the 640x480 detection frame size that the face mapping calls also assume.
        this.previewGeometry = new FocusParams(this.metrics, this.displayRotation, 640, 480);
        // An empty product string or one specific product string selects SENSOR; any other
        // non-empty string selects PORTRAIT.
        String product = ProductConfig.getChoiceProduct(context);
        if (product.length() > 0) {
            if (product.equals("Stick-Agan")) {
                this.orientationMode = OrientationMode.ORIENTATION_SENSOR;
            } else {
                this.orientationMode = OrientationMode.ORIENTATION_PORTRAIT;
            }
        } else {
            this.orientationMode = OrientationMode.ORIENTATION_SENSOR;
        }

        this.previewGeometry.setRotation(this.displayRotation);
        this.previewRect = CameraRects.getFaceRect(this.getContext(), this.orientation, this.previewGeometry);
        // Horizontal bounds of the 4:3 preview along the long side
        int margin = (int) (this.longSide - this.shortSide * 1.33F) / 2;
        // Example with a 1920x1080 display: 1080 * 1.33 = 1436.4, 1920 - 1436.4 truncates to 483,
        // and /2 gives a margin of 241. rightBound is then 1920 - 482 = 1438, so a face must lie
        // strictly between 0 and 1438 to be drawn.
        this.leftBound = 0;
        this.rightBound = this.longSide - margin * 2;
    }

    private void startCountdown() {
        this.counting = true;
        this.countText.setVisibility(View.VISIBLE);
        // Removes any pending start so that repeated calls only reschedule it. Mode 3 with enough
        // faces waits 2500 ms, and every other case waits 1000 ms.
        this.handler.removeCallbacks(this.startCountdown);
        if (this.mode == 3 && this.hasEnoughFaces()) {
            this.handler.postDelayed(this.startCountdown, 2500L);
        } else {
            this.handler.postDelayed(this.startCountdown, 1000L);
        }

    }

    private void stopCountdown() {
        // Does nothing unless counting. Otherwise it hides the count and hint views, removes the
        // pending start, and cancels and drops the timer.
        if (this.counting) {
            this.countText.setText("");
            this.countText.setVisibility(View.GONE);
            if (this.hintView != null) {
                this.hintView.setVisibility(View.GONE);
            }

            this.counting = false;
            this.handler.removeCallbacks(this.startCountdown);
            if (this.countDownTimer != null) {
                this.countDownTimer.cancel();
                this.countDownTimer = null;
            }
        }

    }

    private int getDistanceLevel(float offset) {
        // Returns 2 when the offset exceeds half a cell height and 0 otherwise. For example, a
        // short side of 1080 gives cellHeight 216, so offsets above 108 px count as off-centre.
        return (double) offset > (double) this.cellHeight * 0.5 ? 2 : 0;
    }

    private void dispatchState(byte stateCode, int face, int pose, int level) {
        if (stateCode == 0) {
            this.clearState();
        } else {
            // Any non-zero code cancels a running countdown. The motor command is sent only when
            // the code differs from lastState and the dock reports connected. lastState is updated
            // even when nothing was sent, so an unchanged code is not retried.
            this.stopCountdown();
            if (this.lastState != stateCode) {
                this.lastState = stateCode;
                if (this.controller != null && this.controller.getDockConnection() != null && this.controller.getDockConnection().connected) {
                    this.controller.getDockConnection().sendMotorCommandA(stateCode, face, pose, level);
                }
            }

            this.ready = true;
        }

    }

    /**
     * Plays the scale-and-fade animation on the count view and forwards the displayed seconds to
     * the capture listener, if one is set.
     */
    static void notifyCountdown(StickFaceSurfaceView view, TextView countView, int seconds) {
        ViewAnimations.playScaleFade(countView);
        if (view.countListener != null) {
            view.countListener.captureOnce(seconds);
        }

    }

    // Keeps following the face nearest to the last chosen one
    private Rect findClosestFace() {
        long lastTime = this.lastTouchTime;
        Rect selected = null;
        double minDistance = Double.MAX_VALUE;
        // Once a face has been remembered, this picks the face whose raw centre has the smallest
        // squared distance to the remembered point.
        if (lastTime > 0L) {
            for (Rect candidate : this.faceRects) {
                double dist = Math.pow(this.touchX - candidate.centerX(), 2.0) + Math.pow(this.touchY - candidate.centerY(), 2.0);
                if (dist < minDistance) {
                    selected = candidate;
                    minDistance = dist;
                }
            }
        }

        if (selected == null) {
            // With nothing remembered, this takes the first face, which is the widest because
            // processFaces sorts by width before calling. faceRects must not be empty.
            selected = this.faceRects.get(0);
            minDistance = 0.0D;
        }

        // The remembered point moves to the chosen face when it is more than 2 s old or the
        // squared distance is below the threshold. The fallback sets the distance to 0, so it
        // always updates.
        if (System.currentTimeMillis() - this.lastTouchTime > 2000L || minDistance < 18432.0D) {
            this.touchX = selected.centerX();
            this.touchY = selected.centerY();
            this.lastTouchTime = System.currentTimeMillis();
        }

        return selected;
    }

    private boolean handleBrandSpecific(int faceCount) {
        // For two specific manufacturers, once the target centre is inside previewRect, the offset
        // logic is skipped. The value passed is the caller's mode: 1 starts the countdown check,
        // and 4 or 11 clears the motor state. Returning true tells the caller the frame is
        // handled.
        if ((DeviceReport.manufacturer.equalsIgnoreCase("Lenovo") || DeviceReport.manufacturer.equalsIgnoreCase("Asus")) && this.previewRect.contains(this.targetRect.centerX(), this.targetRect.centerY())) {
            if (faceCount == 1) {
                this.triggerCountdownIfReady();
            }

            if (faceCount == 4 || faceCount == 11) {
                this.clearState();
            }

            return true;
        } else {
            return false;
        }
    }

    private float[] computeOffsets(float[] offsets) {
        OrientationMode currentMode = this.orientationMode;
        // Fills both slots with absolute centre differences; callers read only index 1. In SENSOR
        // mode, index 1 is the horizontal distance. In PORTRAIT mode, it is vertical for
        // orientation 0/180 and horizontal for 90/270. Any other orientation leaves the zeros,
        // which getDistanceLevel treats as centred.
        if (currentMode == OrientationMode.ORIENTATION_SENSOR) {
            offsets[0] = Math.abs(this.targetRect.centerY() - this.previewRect.centerY());
            offsets[1] = Math.abs(this.targetRect.centerX() - this.previewRect.centerX());
        } else if (this.orientationMode == OrientationMode.ORIENTATION_PORTRAIT) {
            switch (this.orientation) {
            case 0:
            case 180:
                offsets[0] = Math.abs(this.targetRect.centerX() - this.previewRect.centerX());
                offsets[1] = Math.abs(this.targetRect.centerY() - this.previewRect.centerY());
                break;
            case 90:
            case 270:
                offsets[0] = Math.abs(this.targetRect.centerY() - this.previewRect.centerY());
                offsets[1] = Math.abs(this.targetRect.centerX() - this.previewRect.centerX());
            }
        } else {
            switch (this.displayRotation) {
            case 0:
            case 180:
                offsets[0] = Math.abs(this.targetRect.centerX() - this.previewRect.centerX());
                offsets[1] = Math.abs(this.targetRect.centerY() - this.previewRect.centerY());
                break;
            case 90:
            case 270:
                offsets[0] = Math.abs(this.targetRect.centerY() - this.previewRect.centerY());
                offsets[1] = Math.abs(this.targetRect.centerX() - this.previewRect.centerX());
            }
        }

        return offsets;
    }

    private void dispatchGuidance(RectF targetRect, int mode, int face, int pose, int level) {
        int direction;
        if (this.orientationMode == OrientationMode.ORIENTATION_SENSOR) {
            RectF center = this.previewRect;
            int rotation = this.displayRotation;
            int cameraFacing = this.cameraView.getCameraFacing();
            int quadrant;
            // The quadrant code comes from where the target centre sits relative to the preview
            // centre, combined with displayRotation. For example, at rotation 0 a target right of
            // and above centre gives 37, while rotation 180 or 270 gives 39 for the same position.
            // A centre lying exactly on an axis, or any unlisted rotation, gives 0.
            if (targetRect.centerX() > center.centerX() && targetRect.centerY() < center.centerY()) {
                if (rotation != 0) {
                    if (rotation != 180 && rotation != 270) {
                        if (rotation == 90) {
                            quadrant = 37;
                        } else {
                            quadrant = 0;
                        }
                    } else {
                        quadrant = 39;
                    }
                } else {
                    quadrant = 37;
                }
            } else if (targetRect.centerX() > center.centerX() && targetRect.centerY() > center.centerY()) {
                if (rotation != 0) {
                    if (rotation != 180 && rotation != 270) {
                        if (rotation != 90) {
                            quadrant = 0;
                        } else {
                            quadrant = 38;
                        }
                    } else {
                        quadrant = 40;
                    }
                } else {
                    quadrant = 38;
                }
            } else if (targetRect.centerX() < center.centerX() && targetRect.centerY() > center.centerY()) {
                if (rotation != 0) {
                    if (rotation != 180 && rotation != 270) {
                        if (rotation == 90) {
                            quadrant = 39;
                        } else {
                            quadrant = 0;
                        }
                    } else {
                        quadrant = 37;
                    }
                } else {
                    quadrant = 39;
                }
            } else if (targetRect.centerX() < center.centerX() && targetRect.centerY() < center.centerY()) {
                if (rotation != 0) {
                    if (rotation != 180 && rotation != 270) {
                        if (rotation == 90) {
                            quadrant = 40;
                        } else {
                            quadrant = 0;
                        }
                    } else {
                        quadrant = 38;
                    }
                } else {
                    quadrant = 40;
                }
            } else {
                quadrant = 0;
            }

            direction = quadrant;
            // Camera 0 swaps the opposite direction codes
            if (quadrant != 0 && cameraFacing == 0) {
                if (quadrant == 37) {
                    direction = 39;
                } else if (quadrant == 38) {
                    direction = 40;
                } else if (quadrant == 39) {
                    direction = 37;
                } else if (quadrant == 40) {
                    direction = 38;
                }
            }
        } else if (this.orientationMode == OrientationMode.ORIENTATION_PORTRAIT) {
            // PORTRAIT delegates the code choice to a helper using orientation and camera facing.
            // Any other mode yields 0, which dispatchState turns into clearState.
            direction = com.blankj.utilcode.util.DeviceHelper.getDirectionCode(targetRect, this.previewRect, this.orientation, this.cameraView.getCameraFacing());
        } else {
            direction = 0;
        }

        // In mode 3 with enough faces, guidance is skipped while counting, so a group countdown
        // already under way is not cancelled by dispatchState.
        if (mode == 3 && this.hasEnoughFaces()) {
            if (!this.counting) {
                this.dispatchState((byte) direction, face, pose, level);
            }
        } else {
            this.dispatchState((byte) direction, face, pose, level);
        }

    }

    private void clearState() {
        // Sends the dock command only on a change to state 0, so repeated calls are no-ops.
        // lastState becomes 0 even when no controller is set.
        if (this.lastState != 0) {
            if (this.controller != null) {
                this.controller.sendDockCommandR();
            }

            this.lastState = 0;
        }

    }

    private void triggerCountdownIfReady() {
        // Clears motor state first. In mode 3 with the group setting on, the countdown waits for
        // enough faces. In mode 3 with the setting off and enough faces, it starts at once. All
        // other cases start only when ready is set. Nothing restarts a countdown that is already
        // running.
        this.clearState();
        boolean groupRequired = AppSettings.isFaceTrackingMultiLimitTake(this.getContext());
        if (this.mode == 3 && (groupRequired || this.hasEnoughFaces())) {
            if (!this.counting && (!groupRequired || this.hasEnoughFaces())) {
                this.startCountdown();
            }
        } else if (!this.counting && this.ready) {
            this.startCountdown();
        }

    }

    private void drawFaceRect(Canvas canvas, RectF rect, Paint paint) {
        // Draws nothing unless the face-frame setting is on. When an overlay view is set, it is
        // measured and laid out to the rectangle's size and drawn translated to its corner;
        // otherwise a stroked rectangle is drawn.
        if (AppSettings.isFaceFrame(this.getContext())) {
            if (this.overlayView != null) {
                this.overlayView.measure((int) (rect.right - rect.left), (int) (rect.bottom - rect.top));
                this.overlayView.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
                canvas.save();
                canvas.translate(rect.left, rect.top);
                this.overlayView.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawRect(rect, paint);
            }
        }

    }

    private boolean hasEnoughFaces() {
        boolean enough;
        // Returns false while faceRects is still null. Otherwise it compares the face count with
        // the configured multi-face limit.
        if (this.faceRects != null && this.faceRects.size() >= AppSettings.getFaceTrackingMultiLimit(this.getContext()))
            enough = true;
        else
            enough = false;

        return enough;
    }

    private boolean isOutOfBounds(RectF rect, int leftLimit, int rightLimit) {
        // Edges that touch a bound count as out of bounds.
        return rect.left <= (float) leftLimit || rect.right >= (float) rightLimit;
    }

    private void processFaces(Canvas canvas, Rect[] faces, boolean mirrored) {
        // Does nothing unless detecting. The no-face branch clears motor state, stops the
        // countdown and hides the hint.
        if (this.detecting) {
            if (this.hasFaces) {
                // The list is rebuilt each frame from raw detection rectangles. faceRectF is the
                // mapped copy used only for drawing.
                this.faceRects = new ArrayList();
                Rect[] faceArray = faces;
                int faceTotal = faces.length;

                for (int index = 0; index < faceTotal; ++index) {
                    Rect face = faceArray[index];
                    this.faceRects.add(face);
                    this.faceRectF = CameraRects.mapRectHorizontal(face, mirrored, 640, this.scaleMatrix);
                    // Mode 2 draws each face only while the pair hint is not shown. Modes 1, 4,
                    // 11, 12 and 13 skip this per-face drawing; 1, 4 and 11 draw just the tracked
                    // target below.
                    if (this.mode == 2) {
                        if (!this.hintShown && !(this.faceRectF.left <= (float) this.leftBound) && !(this.faceRectF.right >= (float) this.rightBound)) {
                            this.drawFaceRect(canvas, this.faceRectF, this.facePaint);
                        }
                    } else if (this.mode != 11 && this.mode != 12 && this.mode != 13 && this.mode != 1 && this.mode != 4 && !(this.faceRectF.left <= (float) this.leftBound) && !(this.faceRectF.right >= (float) this.rightBound)) {
                        this.drawFaceRect(canvas, this.faceRectF, this.facePaint);
                    }
                }

                // Sorting widest first puts the largest face at index 0 for findClosestFace and
                // for the mode-2 pair.
                Collections.sort(this.faceRects, new Comparator<Rect>() {
                    public int compare(Rect first, Rect second) {
                        return second.width() - first.width();
                    }
                });
                int cameraFacing;
                switch (this.mode) {
                case 1:
                case 4:
                case 11:
                    // Tracks a single face: the target is the face closest to the one followed
                    // before, mapped for the current camera facing, and drawn only when inside the
                    // bounds.
                    if (!this.isOutOfBounds(this.targetRect = CameraRects.mapRectForRotation(this.findClosestFace(), this.cameraView.getCameraFacing(), 640, this.scaleMatrix), this.leftBound, this.rightBound)) {
                        this.drawFaceRect(canvas, this.targetRect, this.facePaint);
                    }

                    if (this.mode == 1) {
                        if (!this.handleBrandSpecific(1)) {
                            // Mode 1 starts the countdown check once centred and otherwise sends
                            // guidance. Modes 4 and 11 just clear the motor state once centred.
                            int singleLevel = this.getDistanceLevel(this.computeOffsets(new float[2])[1]);
                            if (singleLevel == 0) {
                                this.triggerCountdownIfReady();
                            } else {
                                this.dispatchGuidance(this.targetRect, 1, 0, singleLevel, 1);
                            }
                        }
                    } else if (this.mode == 4) {
                        if (!this.handleBrandSpecific(4)) {
                            int trackLevel = this.getDistanceLevel(this.computeOffsets(new float[2])[1]);
                            if (trackLevel == 0) {
                                this.clearState();
                            } else {
                                this.dispatchGuidance(this.targetRect, 4, 0, trackLevel, 1);
                            }
                        }
                    } else if (this.mode == 11 && !this.handleBrandSpecific(11)) {
                        int followLevel = this.getDistanceLevel(this.computeOffsets(new float[2])[1]);
                        if (followLevel == 0) {
                            this.clearState();
                        } else {
                            this.dispatchGuidance(this.targetRect, 11, 0, followLevel, 1);
                        }
                    }
                    break;
                case 2:
                    // Pair mode needs exactly two faces. The target is the rectangle spanning
                    // both, and closeness is the Euclidean distance between their mapped centres.
                    if (faces.length == 2) {
                        cameraFacing = this.cameraView.getCameraFacing();
                        Rect first = this.faceRects.get(0);
                        Rect second = this.faceRects.get(1);
                        this.targetRect = CameraRects.getRectPairRect(first, second, cameraFacing, 640, this.scaleMatrix);
                        RectF firstRect = CameraRects.mapRectForRotation(first, cameraFacing, 640, this.scaleMatrix);
                        RectF secondRect = CameraRects.mapRectForRotation(second, cameraFacing, 640, this.scaleMatrix);
                        float dx = Math.abs(firstRect.centerX() - secondRect.centerX());
                        float dy = Math.abs(firstRect.centerY() - secondRect.centerY());
                        float distance = (float) Math.sqrt((double) (dx * dx + dy * dy));
                        float[] offsets = this.computeOffsets(new float[2]);
                        int pairLevel = this.getDistanceLevel(offsets[1]);
                        if (pairLevel == 0) {
                            this.clearState();
                            float widthSum = firstRect.width() + secondRect.width();
                            // Both faces close enough together
                            if (distance < 1.2F * widthSum) {
                                // Example: two faces each 200 px wide give widthSum 400, so a
                                // centre distance under 480 counts as together, shows the hint and
                                // may start the countdown.
                                if (!this.counting) {
                                    if (this.hintView != null) {
                                        this.hintView.setVisibility(View.VISIBLE);
                                    }

                                    this.hintShown = true;
                                    if (!this.counting && this.ready) {
                                        this.startCountdown();
                                    }

                                    this.stableCount = 0;
                                }
                            } else {
                                this.hintShown = false;
                                if (this.hintView != null) {
                                    this.hintView.setVisibility(View.GONE);
                                }

                                this.stopCountdown();
                                ++this.stableCount;
                                if (this.stableCount > 15) {
                                    this.stableCount = 0;
                                }
                            }
                        } else if (!this.counting) {
                            this.hintShown = false;
                            if (this.hintView != null) {
                                this.hintView.setVisibility(View.GONE);
                            }

                            ++this.stableCount;
                            if (this.stableCount > 15) {
                                this.stableCount = 0;
                            }

                            this.dispatchGuidance(this.targetRect, 2, 0, pairLevel, 1);
                        }
                    } else {
                        // With a face count other than two, a running countdown is left alone.
                        // Otherwise motor state is cleared and the countdown stopped.
                        if (this.counting) {
                            return;
                        }

                        this.clearState();
                        this.stopCountdown();
                    }
                    break;
                case 3:
                    cameraFacing = this.cameraView.getCameraFacing();
                    // Group mode targets the bounding rectangle of all faces.
                    this.targetRect = CameraRects.getRectsBoundingRect(this.faceRects, cameraFacing, 640, this.scaleMatrix);
                    int groupLevel = this.getDistanceLevel(this.computeOffsets(new float[2])[1]);
                    if (groupLevel == 0) {
                        // Centred groups go to triggerCountdownIfReady, but with enough faces only
                        // when no countdown is running. Off-centre groups get guidance instead.
                        if (this.hasEnoughFaces()) {
                            if (!this.counting) {
                                this.triggerCountdownIfReady();
                            }
                        } else {
                            this.triggerCountdownIfReady();
                        }
                    } else {
                        this.dispatchGuidance(this.targetRect, 3, 0, groupLevel, 1);
                    }
                }
            } else {
                canvas.drawColor(Color.TRANSPARENT);
                this.clearState();
                this.stopCountdown();
                if (this.mode == 2 && this.hintView != null) {
                    this.hintView.setVisibility(View.GONE);
                }
            }
        }

    }

    public void setController(DockController controller) {
        this.controller = controller;
    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    public void setHintView(ImageView hintView) {
        this.hintView = hintView;
    }

    public void setCountText(TextView countText) {
        this.countText = countText;
    }

    public void setDisplayRotation(int rotation) {
        // Rotates the count and hint views with the display and recomputes previewRect for the new
        // rotation.
        this.displayRotation = rotation;
        if (this.countText != null) {
            this.countText.setRotation((float) rotation);
        }

        if (this.hintView != null) {
            this.hintView.setRotation((float) this.displayRotation);
        }

        this.previewGeometry.setRotation(this.displayRotation);
        this.previewRect = CameraRects.getFaceRect(this.getContext(), this.orientation, this.previewGeometry);
    }

    public void setOverlayView(View overlayView) {
        this.overlayView = overlayView;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setStickListener(FocusCallback listener) {
        this.stickListener = listener;
    }

    public void setOrientation(int orientation) {
        // Does not recompute previewRect; call refreshPreviewRect afterwards for the new
        // orientation to take effect.
        this.orientation = orientation;
    }

    public void setPreviewScale(int width, int height) {
        // Maps detection coordinates to view pixels. For example, a 1280x960 view gives a scale of
        // 2 on both axes.
        this.scaleMatrix.setScale(1.0F * (float) width / 640.0F, 1.0F * (float) height / 480.0F);
    }

    public void setDelaySeconds(int seconds) {
        this.delaySeconds = seconds;
    }

    public void onFaces(Rect[] faces, boolean mirrored, boolean detecting) {
        // If the surface is not ready, lockCanvas returns null and the whole frame is skipped,
        // including all motor and countdown logic.
        Canvas canvas = this.getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // hasFaces mirrors whether this frame has any faces. When detecting is false,
            // processFaces returns without acting.
            this.detecting = detecting;
            if (detecting) {
                if (faces.length == 0) {
                    this.hasFaces = false;
                } else {
                    this.hasFaces = true;
                }

                this.processFaces(canvas, faces, mirrored);
            } else {
                this.hasFaces = false;
                this.processFaces(canvas, faces, mirrored);
            }

            this.getHolder().unlockCanvasAndPost(canvas);
        }

    }

    public void reset() {
        // After clearing, lastState goes back to -1, so the next clear or motor code is sent
        // again. Zeroing lastTouchTime makes the next single-face frame pick the widest face.
        this.clearState();
        this.stopCountdown();
        this.lastTouchTime = 0L;
        if (this.hintView != null) {
            this.hintView.setVisibility(View.GONE);
        }

        this.lastState = -1;
    }

    public void setDetecting(boolean detecting) {
        // Also forgets the face state until the next onFaces call sets hasFaces again.
        this.detecting = detecting;
        this.hasFaces = false;
        this.invalidate();
    }

    public void refreshPreviewRect() {
        // Recomputes the target rectangle from the current orientation and preview geometry.
        this.previewRect = CameraRects.getFaceRect(this.getContext(), this.orientation, this.previewGeometry);
    }

    public void setCountListener(CaptureController countListener) {
        this.countListener = countListener;
    }
}
