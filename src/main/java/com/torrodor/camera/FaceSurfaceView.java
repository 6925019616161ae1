/*
 * Draws face detections on a transparent overlay surface and turns them into dock motor commands
 * and timed photos. Each frame enters through drawDetections, which refreshes the margin and focus
 * area and hands the 640-wide face rects to drawFaces. drawFaces maps those rects into view
 * coordinates, picks a target per faceMode and gets step counts from
 * CameraRects.computeFocusSteps. handleFaceResult then either moves the dock through submitFace
 * or, once the target is settled, arms startCountdown, whose timer ends in
 * takePictureWithLocation. Flags such as counting, pending and dirty, plus the last sent values,
 * are shared by all of these, and the camera view, count text and dock controller should be set
 * before frames arrive.
 */
package com.torrodor.camera;

import android.content.Context;
import android.content.SharedPreferences;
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
import app.bluetooth.DockController;
import app.capture.CaptureController;
import app.device.DeviceReport;
import app.device2.DeviceModelChecker;
import app.device2.ProductConfig;
import com.blankj.utilcode.util.DeviceHelper;
import com.torrodor.camera.face.CameraRects;
import com.torrodor.camera.face.FocusCallback;
import com.torrodor.camera.face.FocusParams;
import com.torrodor.lib.AppSettings;
import com.torrodor.lib.FeatureFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Both Handler fields are built with the no-argument constructor, so their runnables run on the
 * Looper of the thread that creates this view.
 */
public class FaceSurfaceView extends SurfaceView {

    /**
     * Instance field initializers run before this body, so rotation is 0, fullScreen is true and
     * the matrix, handlers and runnables already exist when updateConfig is called. updateConfig
     * has to run before frameWidth and frameHeight are read, because it is what fills frameRect.
     */
    public FaceSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Private preferences; countRunnable reads the countdown length from them.
        this.prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);

        metrics = DeviceHelper.getDisplayMetrics(context);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        // Sorting the two sides makes the bound math below the same in portrait and landscape.
        if (screenHeight > screenWidth) {
            this.shortSide = screenWidth;
            this.longSide = screenHeight;
        } else {
            this.shortSide = screenHeight;
            this.longSide = screenWidth;
        }

        hasFaces = false;
        yellowPaint = DeviceHelper.newStrokePaint(Color.parseColor("#fff000"), 10);
        greenPaint = DeviceHelper.newStrokePaint(Color.GREEN, 1);
        bluePaint = DeviceHelper.newStrokePaint(Color.BLUE, 1);

        faceRect = new RectF();
        frameRect = new RectF();
        targetRect = new RectF();

        // The 640 by 480 size matches the face coordinate space: drawFaces maps with an image
        // width of 640 and setPreviewScale divides by 640 and 480.
        previewConfig = new FocusParams(metrics, rotation, 640, 480);
        updateConfig(rotation);

        // These base sizes are taken once, so applyZoom scales from them rather than from an
        // already zoomed frameRect.
        this.frameWidth = Math.abs(frameRect.left - frameRect.right);
        this.frameHeight = Math.abs(frameRect.top - frameRect.bottom);

        // Horizontal margin of a 4:3 preview centred on the long side of the screen
        int marginX = (((int) (longSide - shortSide * 1.33f)) /2) ;
        // Example: longSide 2340 and shortSide 1080 give 1080 * 1.33 = 1436.4, so the int is 903,
        // halved to 451, and rightBound is 2340 - 902 = 1438. isOutOfBounds then rejects mapped
        // rects whose left is at or below 0 or whose right is at or above 1438.
        leftBound = 0;
        rightBound = longSide - marginX*2;
    }

    private int rightBound;
    private int leftBound;

    /**
     * When the dock check passes, the small focus rect is used; otherwise the metering rect
     * depends on fullScreen. Replacing frameRect here drops any resize applied by applyZoom, and
     * frameWidth and frameHeight are not refreshed.
     */
    public void updateFrameRect() {
        if (isPreviewReady()) {
            this.frameRect = CameraRects.getTinyFocusRect(getContext(), previewConfig);
        } else {
            this.frameRect = CameraRects.getMeteringRect(getContext(), fullScreen, previewConfig);
        }
    }

    /**
     * Speeds 0, 1 and 2 give margin ratios 0.05, 0.1 and 0.2. Any other speed, a non-custom
     * setting or a fixed-speed product leaves marginRatio as it was, and it starts at 0. The ratio
     * goes to every computeFocusSteps call.
     */
    public void updateMargin() {
        if (!AppSettings.isTrackingSpeedCustom(getContext())) {
            return;
        }
        if (ProductConfig.isFixedSpeedProduct(ProductConfig.getChoiceProduct(getContext()))) {
            return;
        }
        int speed = AppSettings.getTrackingSpeed(getContext());
        if (speed == 0) {
            marginRatio = 0.05f;
        } else if (speed == 1) {
            marginRatio = 0.1f;
        } else if (speed == 2) {
            marginRatio = 0.2f;
        }
    }

    /**
     * For non-gimbal products the area is frameRect grown by the tracking sensitivity but clipped
     * to a centred box half the preview size; gimbal products use frameRect as is. Only mode 11 in
     * drawFaces reads the result.
     */
    public void updateFocusArea() {
        if (!ProductConfig.isCurrentGimbal(getContext())) {
            int level = AppSettings.getVideoTrackingSensitivity(getContext());

            int width = this.previewConfig.getWidth();
            int height = this.previewConfig.getHeight();
            int boxWidth = (int) (width * 0.5f);
            int boxHeight = (int) (height * 0.5f);
            // For a 640 by 480 preview the box spans 160..480 horizontally and 120..360
            // vertically.
            int left = (width - boxWidth) / 2;
            int top = (height - boxHeight) / 2;
            int right = width - left;
            int bottom = height - top;
            // Each inset is a quarter of the gap between box and frame, halved per side; a box
            // width of 320 and a frame width of 104 give 27.
            int insetX = (int) ((boxWidth - this.frameRect.width()) / 4.0f / 2.0f);
            int insetY = (int) ((boxHeight - this.frameRect.height()) / 4.0f / 2.0f);

            // After this clamp the level is 1..5, so the multiplier is 0..4. Level 5 widens each
            // side of frameRect by 4 insets, e.g. 108 px horizontally.
            if (level < 1) {
                level = 1;
            } else if (level > 5) {
                level = 5;
            }
            int multiplier = level - 1;
            int targetLeft = (int) (this.frameRect.left - insetX * multiplier);
            int targetTop = (int) (this.frameRect.top - insetY * multiplier);
            int targetRight = (int) (this.frameRect.right + insetX * multiplier);
            int targetBottom = (int) (this.frameRect.bottom + insetY * multiplier);

            // Each edge is clipped on its own: an expanded edge that would leave the box is
            // replaced by the box edge, so one side can stop at the box while the opposite side
            // still grows.
            int finalLeft = left;
            if (targetLeft >= left) {
                finalLeft = targetLeft;
            }
            int finalTop = top;
            if (targetTop >= top) {
                finalTop = targetTop;
            }
            int finalRight = right;
            if (targetRight <= right) {
                finalRight = targetRight;
            }
            int finalBottom = bottom;
            if (targetBottom <= bottom) {
                finalBottom = targetBottom;
            }

            this.focusArea.set(finalLeft, finalTop, finalRight, finalBottom);
        } else {
            // RectF.set copies the coordinates, so replacing frameRect later does not move
            // focusArea until the next update.
            this.focusArea.set(this.frameRect);
        }
    }

    public void setListener(CaptureController captureController) {
        // The listener receives each countdown number through notifyCountdown.
        this.listener = captureController;
    }

    public void setEngine(DockController cmdController) {
        // handleFaceResult and mode 11 read dockLimitState from this controller, and
        // isPreviewReady uses its connection for the dock check.
        this.engine = cmdController;
    }

    /**
     * When the dock check passes, the argument is ignored and full screen is forced; either way
     * the frame rect is recomputed for the current rotation.
     */
    public void setFullScreen(boolean full) {
        this.fullScreen = full;
        if (isPreviewReady()) {
            this.fullScreen = true;
        }
        updateConfig(rotation);
        boolean mode = this.fullScreen;
    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    public void setOverlayView(ImageView imageView) {
        this.hintImage = imageView;
    }

    public void setFaceFrameView(View view) {
        // When set, drawFrame lays this view out over each face rect instead of stroking a
        // rectangle.
        this.overlayView = view;
    }

    /**
     * factor indexes the camera's zoom ratio list and the entry is divided by 100, so 150 becomes
     * 1.5. A missing camera view, a null or empty list or a factor past the end changes nothing.
     */
    public void applyZoom(int factor) {
        if (this.cameraView == null) {
            return;
        }
        List<Integer> zoomList = this.cameraView.getZoomRatios();

        if (zoomList != null && zoomList.size() > 0 && factor < zoomList.size()) {
            float scaledZoom = zoomList.get(factor).intValue() / 100.0f;
            this.scale = scaledZoom;

            // Only in full-screen mode is frameRect resized about its centre: a 200 by 160 base at
            // 1.5 becomes 300 by 240. Because the base comes from frameWidth and frameHeight,
            // zooming back to 100 restores the original size.
            if (this.fullScreen) {
                float halfWidth = (frameWidth / 2.0f) * scaledZoom;
                float halfHeight = (frameHeight / 2.0f) * scaledZoom;
                float newLeft = frameRect.centerX() - halfWidth;
                float newTop = frameRect.centerY() - halfHeight;
                float newRight = frameRect.centerX() + halfWidth;
                float newBottom = frameRect.centerY() + halfHeight;
                frameRect.set(newLeft, newTop, newRight, newBottom);
            }
        }
    }

    public void setCountText(TextView countTextView) {
        this.countText = countTextView;
    }

    public void setCallback(FaceStateListener faceStateListener) {
        this.callback = faceStateListener;
    }

    /**
     * The text and hint views rotate only when both are set, but the preview config and frame rect
     * always follow the new angle, which handleFaceResult also uses for the direction code.
     */
    public void applyRotation(int rotDegrees) {
        this.rotation = rotDegrees;
        if (this.countText != null && this.hintImage != null) {
            this.countText.setRotation(rotDegrees);
            this.hintImage.setRotation(rotation);
        }
        updateConfig(rotation);
    }

    /**
     * Modes 1, 2, 3, 4 and 11 have tracking branches in drawFaces; 12 and 13 only share mode 11's
     * frame suppression and no-face reset timing. The initial -1 reaches no tracking branch,
     * though per-face frames are still drawn for it.
     */
    public void setFaceMode(int mode) {
        this.faceMode = mode;
    }

    public void setGestureListener(FocusCallback focusCallback) {
        this.gestureListener = focusCallback;
    }

    /**
     * Scales 640 by 480 face coordinates to the view; for a 1280 by 960 view both factors are 2.
     * Until this is called the matrix is identity.
     */
    public void setPreviewScale(int width, int height) {
        this.matrix.setScale(width / 640.0f, height / 480.0f);
    }

    public void updateConfig(int rot) {
        this.previewConfig.setRotation(rot);
        updateFrameRect();
    }

    /**
     * Zeroing the last sent values makes submitFace treat the next non-zero command as new and
     * send it. With lastCode at 0, resetEngine sends only once 60 ms have passed.
     */
    public void clearLastState() {
        this.lastX = 0;
        this.lastY = 0;
        this.lastCode = 0;
    }

    /**
     * drawDetections recomputes hasFaces from its bounds on every frame, so this only lasts until
     * the next frame.
     */
    public void clearFaces() {
        this.hasFaces = false;
        invalidate();
    }

    /**
     * Always sends the dock reset first. In mode 3 a countdown starts when none is running and, if
     * the multi-face limit setting is on, only when enough faces are present. Other modes need
     * pending, which submitFace sets after a move and a taken photo clears.
     */
    private void restartCountdown() {
        resetEngine();
        if (this.faceMode == 3) {
            if (!counting) {
                if (AppSettings.isFaceTrackingMultiLimitTake(getContext())) {
                    if (hasEnoughFaces()) {
                        startCountdown();
                    }
                } else {
                    startCountdown();
                }
            }
        } else if (!counting && pending) {
            startCountdown();
        }
    }

    /**
     * With the face frame setting off, nothing is drawn. The overlay view, when set, is laid out
     * to the rect's size and drawn with the canvas translated to the rect's top-left; save and
     * restore keep that translation from leaking into later draws.
     */
    private void drawFrame(Canvas canvas, RectF rectF, Paint paint) {
        if (!AppSettings.isFaceFrame(getContext())) {
            return;
        }
        View nextView = this.overlayView;
        if (nextView != null) {
            int w = (int) (rectF.right - rectF.left);
            int h = (int) (rectF.bottom - rectF.top);
            nextView.measure(w, h);
            int left = (int) rectF.left;
            int top = (int) rectF.top;
            int right = (int) rectF.right;
            int bottom = (int) rectF.bottom;
            nextView.layout(left, top, right, bottom);
            canvas.save();
            canvas.translate(rectF.left, rectF.top);
            this.overlayView.draw(canvas);
            canvas.restore();
            return;
        }
        canvas.drawRect(rectF, paint);
    }

    /**
     * Mode 2 calls this when the pair is settled. The faces count as together when their centre
     * distance is under 1.2 times the sum of their widths: widths 100 and 120 give a limit of 264,
     * so a distance of 200 passes and 300 does not.
     */
    private void checkStability(float movementDistance, RectF secondTargetRect, RectF sourceRect) {
        resetEngine();
        if (movementDistance < (secondTargetRect.width() + sourceRect.width()) * 1.2f) {
            if (!this.counting) {
                if (this.hintImage != null) {
                    this.hintImage.setVisibility(View.VISIBLE);
                    this.hintVisible = true;
                } else {
                    this.hintVisible = false;
                }
                if (!this.counting && this.pending) {
                    startCountdown();
                }
                // Clearing the last values and the frame count means the next move is sent fresh
                // and counting starts over.
                clearLastState();
                this.stableCount = 0;
                if (this.callback != null) {
                    this.callback.onFaceAligned();
                }
            }
        } else {
            this.hintVisible = false;
            if (this.hintImage != null) {
                this.hintImage.setVisibility(View.GONE);
            }
            // When the faces are apart, the hint hides, any countdown stops and the count grows.
            // Past the limit of 15, or 10 for one manufacturer, onMaxSteps fires and the count
            // restarts.
            cancelCountdown();
            this.stableCount++;
            int limit = DeviceReport.manufacturer.equalsIgnoreCase("Lenovo") ? 10 : 15;
            if (this.stableCount > limit) {
                this.stableCount = 0;
                notifyReady();
            }
        }
        // Setting both flags keeps them equal, so this alone does not make submitFace resend.
        this.dirty = true;
        this.lastDirty = true;
    }

    private boolean hasEnoughFaces() {
        // Returns false until a frame with faces has filled the list. The limit comes from
        // settings, so a limit of 0 is met even by an empty list.
        return this.faces != null && this.faces.size() >= AppSettings.getFaceTrackingMultiLimit(getContext());
    }

    private boolean isPreviewReady() {
        // Returns true when the fixed flag is set or the dock controller's connection is a gimbal
        // dock device, and false with no controller. The whole class uses this as its docked
        // check.
        if (this.fixed) {
            return true;
        }
        if (this.engine != null) {
            return DeviceModelChecker.isGimbalDockDevice(this.engine.getDockConnection());
        }
        return false;
    }

    private boolean isOutOfBounds(RectF checkedRect, int leftLimit, int rightLimit) {
        // Only the horizontal edges are tested, and touching a limit counts as out.
        if (checkedRect.left <= leftLimit || checkedRect.right >= rightLimit) {
            return true;
        }
        return false;
    }

    private void resetIfNoFace() {
        // Mode 3 settle step. While a countdown runs with enough faces it is left alone so the
        // group shot can finish; otherwise the dock is reset, a countdown may start and the state
        // is marked for resend.
        if (hasEnoughFaces()) {
            if (!this.counting) {
                restartCountdown();
                resetState();
            }
        } else {
            restartCountdown();
            resetState();
        }
    }

    /**
     * Does nothing when detection is disabled, not even the timer bookkeeping. With faces it draws
     * frames, tracks per faceMode and cancels any queued no-face reset; without faces it schedules
     * or runs that reset.
     */
    private void drawFaces(Canvas canvas, Rect[] bounds, boolean mirrored) {
        if (!this.detectionEnabled) {
            return;
        }
        if (this.hasFaces) {

            // A new list each frame holds the raw face rects in image coordinates;
            // pickTrackedFace, hasEnoughFaces and the mode branches read it after sorting.
            this.faces = new ArrayList<>();
            int imageWidth = 640;
            for (Rect faceRectAndroid : bounds) {
                this.faces.add(faceRectAndroid);

                // faceRect is the mapped copy, used only for drawing and bound checks.
                this.faceRect = CameraRects.mapRectHorizontal(faceRectAndroid, mirrored, imageWidth, this.matrix);
                if (this.faceMode == 2) {
                    // Mode 2 hides per-face frames while its alignment hint is shown.
                    if (!this.hintVisible && !isOutOfBounds(this.faceRect, this.leftBound, this.rightBound)) {
                        drawFrame(canvas, this.faceRect, this.yellowPaint);
                    }
                } else if (this.faceMode != 11 && this.faceMode != 12 && this.faceMode != 13 && this.faceMode != 1
                        && this.faceMode != 4 && !isOutOfBounds(this.faceRect, this.leftBound, this.rightBound)) {
                    // Nothing is drawn or tracked while the group shot cooldown runs
                    if (this.cooldown) {
                        // This early return also skips the clear and reset timer bookkeeping at
                        // the end of this method.
                        return;
                    }
                    drawFrame(canvas, this.faceRect, this.yellowPaint);
                }
            }
            // Largest face first
            Collections.sort(this.faces, new Comparator<Rect>() {
                @Override
                public int compare(Rect first, Rect second) {
                    return second.width() - first.width();
                }
            });

            switch (this.faceMode) {
                // Mode 1 follows one face. Nonzero steps move the dock; zero steps mean the face
                // is placed, so a countdown may start.
                case 1: {
                    this.targetRect = CameraRects.mapRectForRotation(pickTrackedFace(), this.cameraView.getCameraFacing(), imageWidth, this.matrix);
                    if ((!isOutOfBounds(this.targetRect, this.leftBound, this.rightBound))) {
                        drawFrame(canvas, targetRect, this.yellowPaint);
                    }
                    // handleFaceResult tests only the first step value against 0. Both values
                    // reach submitFace unchanged, with 1 as the last command value.
                    int[] focusSteps = CameraRects.computeFocusSteps(this.fullScreen, getWidth(), getHeight(), this.marginRatio, this.previewConfig, this.targetRect, this.frameRect);
                    int mainSteps = focusSteps[0];
                    int crossSteps = focusSteps[1];
                    if (mainSteps != 0 || crossSteps != 0) {
                        handleFaceResult(this.targetRect, 1, mainSteps, crossSteps, 1, 0.0f, null, null);
                    } else {
                        restartCountdown();
                        resetState();
                    }
                    break;
                }
                case 2: {
                    // Mode 2 acts only with exactly two faces, the two widest after sorting.
                    // Example: mapped centres (100,100) and (400,500) give dx 300, dy 400 and a
                    // distance of 500; with widths 200 and 250 the limit is 540, so the faces
                    // count as together.
                    if (bounds.length == 2) {
                        int rot = this.cameraView.getCameraFacing();
                        Rect rect1 = this.faces.get(0);
                        Rect rect2 = this.faces.get(1);
                        this.targetRect = CameraRects.getRectPairRect(rect1, rect2, rot, imageWidth, this.matrix);
                        RectF mapped1 = CameraRects.mapRectForRotation(rect1, rot, imageWidth, this.matrix);
                        RectF mapped2 = CameraRects.mapRectForRotation(rect2, rot, imageWidth, this.matrix);
                        float centerDiffX = Math.abs(mapped1.centerX() - mapped2.centerX());
                        float centerDiffY = Math.abs(mapped1.centerY() - mapped2.centerY());
                        float faceDistance = (float) Math.sqrt((centerDiffY * centerDiffY) + (centerDiffX * centerDiffX));
                        int[] focusSteps = CameraRects.computeFocusSteps(this.fullScreen, getWidth(), getHeight(), this.marginRatio, this.previewConfig, this.targetRect, this.frameRect);
                        int mainSteps = focusSteps[0];
                        int crossSteps = focusSteps[1];
                        if (mainSteps != 0 || crossSteps != 0) {
                            // While the pair is moving, a running countdown blocks new commands;
                            // otherwise each moving frame counts toward onMaxSteps, the same as an
                            // apart pair.
                            if (!this.counting) {
                                this.hintVisible = false;
                                if (this.hintImage != null) {
                                    this.hintImage.setVisibility(View.GONE);
                                }
                                this.stableCount++;
                                if (this.stableCount > 15) {
                                    this.stableCount = 0;
                                    notifyReady();
                                }
                                handleFaceResult(this.targetRect, 2, mainSteps, crossSteps, 1, faceDistance, mapped1, mapped2);
                            }
                        } else {
                            // When settled, this applies the same together test as checkStability,
                            // but with a fixed limit of 15 on every device.
                            resetEngine();
                            float worldDiffX = mapped1.width();
                            if (faceDistance < (mapped2.width() + worldDiffX) * 1.2f) {
                                if (!counting) {
                                    if (this.hintImage != null) {
                                        this.hintImage.setVisibility(View.VISIBLE);
                                        this.hintVisible = true;
                                    } else {
                                        this.hintVisible = false;
                                    }
                                    if (!this.counting) {
                                        if (this.pending) {
                                            startCountdown();
                                        }
                                    }
                                    this.clearLastState();
                                    this.stableCount = 0;
                                    if (this.callback != null) {
                                        this.callback.onFaceAligned();
                                    }
                                }
                            } else {
                                this.hintVisible = false;
                                if (this.hintImage != null) {
                                    this.hintImage.setVisibility(View.GONE);
                                }
                                cancelCountdown();
                                this.stableCount++;
                                if (this.stableCount > 15) {
                                    this.stableCount = 0;
                                    notifyReady();
                                }
                            }
                            this.dirty = true;
                            this.lastDirty = true;
                        }
                    } else {
                        // With any other face count, a running countdown makes this return before
                        // the timer bookkeeping; otherwise the dock is reset and any countdown
                        // stops.
                        if (this.counting) {
                            return;
                        }
                        this.dirty = true;
                        this.lastDirty = true;
                        resetEngine();
                        cancelCountdown();
                    }
                    break;
                }
                case 3: {
                    // Mode 3 frames the bounding rect of all faces; restartCountdown and
                    // handleFaceResult decide whether a shot needs a minimum count.
                    int rot = this.cameraView.getCameraFacing();
                    this.targetRect = CameraRects.getRectsBoundingRect(this.faces, rot, imageWidth, this.matrix);
                    int[] focusTakingGroup = CameraRects.computeFocusSteps(this.fullScreen, getWidth(), getHeight(), this.marginRatio, this.previewConfig, this.targetRect, this.frameRect);
                    int focusStep1_1 = focusTakingGroup[0];
                    int focusStep2_1 = focusTakingGroup[1];
                    if (focusStep1_1 != 0 || focusStep2_1 != 0) {
                        handleFaceResult(this.targetRect, 3, focusStep1_1, focusStep2_1, 1, 0.0f, null, null);
                    } else {
                        resetIfNoFace();
                    }
                    break;
                }
                case 4: {
                    // Mode 4 follows like mode 1 but only resets the dock when settled; none of
                    // its paths start a countdown.
                    this.targetRect = CameraRects.mapRectForRotation(pickTrackedFace(), this.cameraView.getCameraFacing(), 640, this.matrix);
                    if ((!isOutOfBounds(this.targetRect, this.leftBound, this.rightBound))) {
                        drawFrame(canvas, targetRect, this.yellowPaint);
                    }
                    int[] focusSteps = CameraRects.computeFocusSteps(this.fullScreen, getWidth(), getHeight(), this.marginRatio, this.previewConfig, this.targetRect, this.frameRect);
                    int mainSteps = focusSteps[0];
                    int crossSteps = focusSteps[1];
                    if (mainSteps != 0 || crossSteps != 0) {
                        handleFaceResult(this.targetRect, 4, mainSteps, crossSteps, 1, 0.0f, null, null);
                    } else {
                        resetEngine();
                        resetState();
                    }
                    break;
                }
                case 11: {
                    // Mode 11 tracks like mode 4, gated by directionOk.
                    this.targetRect = CameraRects.mapRectForRotation(pickTrackedFace(), this.cameraView.getCameraFacing(), 640, this.matrix);
                    if ((!isOutOfBounds(this.targetRect, this.leftBound, this.rightBound))) {
                        drawFrame(canvas, targetRect, this.yellowPaint);
                    }
                    // Only start following once the face leaves the focus area in a direction the dock can still move
                    if (this.focusArea.centerX() != 0.0f && this.focusArea.centerY() != 0.0f) {
                        // directionOk latches: once true it is not checked again until
                        // drawDetections or setDetectionEnabled switches tracking off, and it
                        // stays false while the face centre is inside the focus area. Each exit
                        // side is refused for one rotation with dockLimitState 1 and for the
                        // opposite rotation with dockLimitState 2. Leaving to the left, for
                        // example, is refused at 270 with state 1 or at 90 with state 2.
                        if (!this.directionOk) {
                            if (this.focusArea.left > this.targetRect.centerX()) {
                                if (this.previewConfig.getRotation() != 270 || this.engine.dockLimitState != 1) {
                                    this.directionOk = this.previewConfig.getRotation() != 90 || this.engine.dockLimitState != 2;
                                } else {
                                    this.directionOk = false;
                                }
                            } else if (this.focusArea.right < this.targetRect.centerX()) {
                                if (this.previewConfig.getRotation() != 90 || this.engine.dockLimitState != 1) {
                                    this.directionOk = this.previewConfig.getRotation() != 270 || this.engine.dockLimitState != 2;
                                } else {
                                    this.directionOk = false;
                                }
                            } else if (this.focusArea.top > this.targetRect.centerY()) {
                                if (this.previewConfig.getRotation() != 0 || this.engine.dockLimitState != 1) {
                                    this.directionOk = this.previewConfig.getRotation() != 180 || this.engine.dockLimitState != 2;
                                } else {
                                    this.directionOk = false;
                                }
                            } else if (this.focusArea.bottom < this.targetRect.centerY()) {
                                if (this.previewConfig.getRotation() != 180 || this.engine.dockLimitState != 1) {
                                    this.directionOk = this.previewConfig.getRotation() != 0 || this.engine.dockLimitState != 2;
                                } else {
                                    this.directionOk = false;
                                }
                            }
                        }
                    } else {
                        // A focus area whose centre has a zero coordinate, as before the first
                        // update, turns following on at once.
                        this.directionOk = true;
                    }
                    if (this.directionOk) {
                        int[] focusSteps = CameraRects.computeFocusSteps(this.fullScreen, getWidth(), getHeight(), this.marginRatio, this.previewConfig, this.targetRect, this.frameRect);
                        int mainSteps = focusSteps[0];
                        int crossSteps = focusSteps[1];
                        if (mainSteps != 0 || crossSteps != 0) {
                            handleFaceResult(this.targetRect, 11, mainSteps, crossSteps, 1, 0.0f, null, null);
                        } else {
                            resetEngine();
                            resetState();
                        }
                    } else {
                        resetEngine();
                        resetState();
                    }
                    break;
                }
                default:
                    break;
            }
            // At most one clear is queued, so about every 500 ms while frames keep arriving the
            // last sent values are zeroed and an unchanged command gets sent again.
            if (!this.clearPosted) {
                this.uiHandler.removeCallbacks(this.clearRunnable);
                this.uiHandler.postDelayed(this.clearRunnable, 500L);
                this.clearPosted = true;
            }
            // Faces are back, so a queued no-face reset is dropped in the docked case and in modes
            // 1, 4, 11, 12 and 13.
            if (isPreviewReady()) {
                if (this.clearPending) {
                    this.uiHandler.removeCallbacks(this.resetRunnable);
                    this.clearPending = false;
                }
            } else if (this.faceMode == 1 || this.faceMode == 4) {
                if (this.clearPending) {
                    this.uiHandler.removeCallbacks(this.resetRunnable);
                    this.clearPending = false;
                }
            } else if ((this.faceMode == 11 || this.faceMode == 12 || this.faceMode == 13) && this.clearPending) {
                this.uiHandler.removeCallbacks(this.resetRunnable);
                this.clearPending = false;
            }
            return;
        }

        if (!this.locked) {
            // No faces in this frame: any countdown stops and a clear is queued as above.
            cancelCountdown();
            canvas.drawColor(Color.TRANSPARENT);
            this.dirty = true;
            this.lastDirty = true;
            if (!this.clearPosted) {
                this.uiHandler.removeCallbacks(this.clearRunnable);
                this.uiHandler.postDelayed(this.clearRunnable, 500L);
                this.clearPosted = true;
            }
            // The reset waits 300 ms when docked and 800 ms in modes 1, 4, 11, 12 and 13. A face
            // lost for only a frame or two therefore does not reset the dock, because the next
            // frame with faces cancels the reset. Other modes reset at once and hide the hint.
            if (isPreviewReady()) {
                if (!this.clearPending) {
                    this.uiHandler.removeCallbacks(this.resetRunnable);
                    this.uiHandler.postDelayed(this.resetRunnable, 300L);
                    this.clearPending = true;
                }
            } else if (this.faceMode == 1 || this.faceMode == 4) {
                if (!this.clearPending) {
                    this.uiHandler.removeCallbacks(this.resetRunnable);
                    this.uiHandler.postDelayed(this.resetRunnable, 800L);
                    this.clearPending = true;
                }
            } else if (this.faceMode == 11 || this.faceMode == 11 || this.faceMode == 12 || this.faceMode == 13) {
                if (!this.clearPending) {
                    this.uiHandler.removeCallbacks(this.resetRunnable);
                    this.uiHandler.postDelayed(this.resetRunnable, 800L);
                    this.clearPending = true;
                }
            } else {
                resetEngine();
                cancelCountdown();
                if (this.hintImage != null) {
                    this.hintImage.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Set on every drawDetections from whether bounds had entries.
     */
    private boolean hasFaces;
    private int faceMode = -1;

    /**
     * submitFace compares lastDirty with dirty, and when they differ its next call sends even
     * unchanged values. Setting only dirty forces that resend; setting both just keeps them equal.
     */
    private boolean lastDirty;
    private float scale = 1.0f;
    private float frameWidth;
    private float frameHeight;

    /**
     * Frame in view coordinates that the target is steered into; updateFrameRect replaces it and
     * applyZoom resizes it.
     */
    private RectF frameRect;
    private RectF faceRect;
    private RectF targetRect;

    private Paint yellowPaint;
    private Paint greenPaint;
    private Paint bluePaint;

    private FocusCallback gestureListener;

    private SharedPreferences prefs;
    private CaptureController listener;
    private FocusParams previewConfig;
    private DockController engine;
    private FaceStateListener callback;
    private CameraView cameraView;
    private View overlayView;

    /**
     * Anchor of the followed face in image coordinates. A trackTime of 0 means there is no anchor,
     * which reset restores.
     */
    private int trackedX;
    private int trackedY;
    /**
     * These are the last values submitFace recorded; resetEngine also reads lastCode.
     */
    private int lastX = 0;
    private int lastY = 0;
    private byte lastCode;
    private long trackTime;

    /**
     * uiHandler runs the clear and reset timers; handler runs the countdown, the photo delay and
     * the cooldown.
     */
    private Handler uiHandler = new Handler();
    /**
     * True while resetRunnable is queued; cleared when it runs or is removed.
     */
    private boolean clearPending = false;

    private TextView countText;
    private ImageView hintImage;

    private boolean fixed = false;
    private boolean fullScreen = true;
    private ArrayList<Rect> faces;
    private int shortSide;
    private int longSide;
    private DisplayMetrics metrics;

    private Handler handler = new Handler();

    /**
     * The current timer. onFinish compares against it, so only the latest countdown can take a
     * photo.
     */
    private CountDownTimer countDownTimer;

    /**
     * True from startCountdown until cancelCountdown; several paths skip dock commands or
     * countdown starts while it is set.
     */
    private boolean counting = false;
    /**
     * Set by submitFace and cleared after a photo; outside mode 3 a countdown starts only when it
     * is set.
     */
    private boolean pending = false;
    private boolean locked = false;
    /**
     * True for 3 s after a mode-3 photo; during that time drawFaces returns before tracking.
     */
    private boolean cooldown = false;
    private boolean dirty = false;
    /**
     * True while clearRunnable is queued.
     */
    private boolean clearPosted = false;
    private boolean detectionEnabled = false;
    /**
     * True while the mode-2 alignment hint is shown.
     */
    private boolean hintVisible = false;
    private int rotation = 0;
    /**
     * Counts moving or apart frames in mode 2, compared against the onMaxSteps limit.
     */
    private int stableCount = 0;
    /**
     * Counts mode-3 photos, and reset zeroes it. It is at least 1 right after the increment, so
     * every mode-3 photo starts the cooldown.
     */
    private int retryCount = 0;
    /**
     * Stays 0 until updateMargin picks a speed.
     */
    private float marginRatio;


    /**
     * Delayed no-face reset: stops the dock and the countdown, then clears its own flag.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            resetEngine();
            cancelCountdown();
            clearPending = false;
        }
    };
    /**
     * Periodic clear of the last sent values; it clears its own flag so the next frame can queue
     * it again.
     */
    private Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearLastState();
            clearPosted = false;
        }
    };
    /**
     * Ends the mode-3 cooldown.
     */
    private Runnable cooldownRunnable = new Runnable() {
        @Override
        public void run() {
            cooldown = false;
        }
    };


    /**
     * Face-image-to-view mapping, set by setPreviewScale.
     */
    private Matrix matrix = new Matrix();

    private ArrayList<RectF> rects = new ArrayList<>();
    /**
     * startCountdown posts this runnable; each run builds and starts a new CountDownTimer that
     * ticks every 100 ms.
     */
    private Runnable countRunnable = new Runnable() {
        private int lastSecond;

        @Override
        public void run() {
            // Seeding with the chosen seconds means the first number appears only once the rounded
            // remainder drops below it.
            lastSecond = FaceSurfaceView.this.prefs.getInt("Count_Down_Sec_Face", 2);
            // Settings of 2, 3 and 5 s give 2050, 3100 and 5250 ms; any other value gives a 0 ms
            // timer.
            long totalMs = lastSecond == 2 ? 2050 : (lastSecond == 3 ? 3100 : (lastSecond == 5 ? 5250 : 0));
            FaceSurfaceView.this.countDownTimer = new CountDownTimer(totalMs, 100) {
                @Override
                public void onFinish() {
                    // The photo is taken 250 ms after the timer ends, and only if counting is
                    // still true and this timer is still the current one. A countdown cancelled or
                    // restarted in between therefore takes no photo.
                    final CountDownTimer finishedTimer = this;
                    if (FaceSurfaceView.this.counting) {
                        FaceSurfaceView.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (FaceSurfaceView.this.counting && FaceSurfaceView.this.countDownTimer == finishedTimer) {
                                    FaceSurfaceView.this.cameraView.takePictureWithLocation();
                                    if (FaceSurfaceView.this.gestureListener != null) {
                                        if (FaceSurfaceView.this.faceMode == 1) {
                                            FaceSurfaceView.this.gestureListener.onFocusStart();
                                        } else if (FaceSurfaceView.this.faceMode == 2) {
                                            FaceSurfaceView.this.gestureListener.onFocusComplete();
                                        } else if (FaceSurfaceView.this.faceMode == 3) {
                                            FaceSurfaceView.this.gestureListener.onFocusCancel();
                                        }
                                    }
                                    // Clearing pending means modes other than 3 need a new dock
                                    // move before the next shot; cancelCountdown hides the count
                                    // and drops the timer reference.
                                    FaceSurfaceView.this.pending = false;
                                    FaceSurfaceView.this.cancelCountdown();
                                    // Mode 3 starts a 3 s cooldown, replacing any queued end, and
                                    // drawFaces stops tracking while it runs.
                                    if (FaceSurfaceView.this.faceMode == 3) {
                                        FaceSurfaceView.this.retryCount = FaceSurfaceView.this.retryCount + 1;
                                        if (FaceSurfaceView.this.retryCount >= 1) {
                                            FaceSurfaceView.this.handler.removeCallbacks(FaceSurfaceView.this.cooldownRunnable);
                                            FaceSurfaceView.this.cooldown = true;
                                            FaceSurfaceView.this.handler.postDelayed(FaceSurfaceView.this.cooldownRunnable, 3000);
                                        }
                                    }
                                }
                            }
                        }, 250);
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Example for 2 s: a remainder of 2050 ms rounds to 2, equal to the seed, so
                    // nothing shows. Below 1500 ms it rounds to 1 and the text shows 2; below 500
                    // ms the text shows 1.
                    if (FaceSurfaceView.this.counting) {
                        float seconds = ((float) millisUntilFinished) / 1000.0f;
                        if (Math.round(seconds) != lastSecond) {
                            lastSecond = Math.round(seconds);
                            notifyCountdown(FaceSurfaceView.this, FaceSurfaceView.this.countText, lastSecond + 1);
                            FaceSurfaceView.this.countText.setText("" + (lastSecond + 1));
                        }
                        return;
                    }
                    // Once counting is false, the timer stops itself on its next tick.
                    cancel();
                }
            }.start();
        }
    };

    private long lastCallTime = 0;

    private boolean directionOk = false;

    private RectF focusArea = new RectF();

    static void notifyCountdown(FaceSurfaceView faceSurfaceView, TextView textView, int countValue) {
        // Static helper that animates the count text and passes the shown number to the capture
        // listener.
        ViewAnimations.playScaleFade(textView);
        if (faceSurfaceView.listener != null) {
            faceSurfaceView.listener.capture(countValue);
        }
    }

    /**
     * Clears the whole surface each call. A null lockCanvas result skips the frame entirely. A
     * null or empty bounds means no faces, so drawFaces never iterates it. With tracking false,
     * drawFaces returns at once.
     */
    public void drawDetections(Rect[] bounds, boolean mirrored, boolean tracking) {
        Canvas holderCanvas = getHolder().lockCanvas();
        if (holderCanvas != null) {
            holderCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // This overrides setDetectionEnabled on every frame, so the tracking argument is what
            // decides.
            this.detectionEnabled = tracking;
            if (tracking) {
                updateMargin();
                updateFocusArea();
            } else {
                // Switching tracking off makes mode 11 pass its direction check again before
                // following.
                this.directionOk = false;
            }
            if (tracking) {
                if (bounds == null || bounds.length == 0) {
                    this.hasFaces = false;
                } else {
                    this.hasFaces = true;
                }
                drawFaces(holderCanvas, bounds, mirrored);
            } else {
                this.hasFaces = false;
                drawFaces(holderCanvas, bounds, mirrored);
            }
            // Posting has to follow every successful lock, even when drawFaces draws nothing.
            getHolder().unlockCanvasAndPost(holderCanvas);
        }
    }

    /**
     * countText must be set. Removing the queued runnable first keeps two timers from being built;
     * mode 3 waits 500 ms and the other modes 1000 ms before the timer starts.
     */
    private void startCountdown() {
        this.counting = true;
        this.countText.setVisibility(View.VISIBLE);
        this.handler.removeCallbacks(this.countRunnable);
        if (this.faceMode == 3) {
            this.handler.postDelayed(this.countRunnable, 500);
        } else {
            this.handler.postDelayed(this.countRunnable, 1000);
        }
    }

    /**
     * Does nothing unless a countdown is running. Nulling countDownTimer is what makes an onFinish
     * already scheduled skip its photo.
     */
    private void cancelCountdown() {
        if (this.counting) {
            this.countText.setText("");
            this.countText.setVisibility(View.GONE);
            if (this.hintImage != null) {
                this.hintImage.setVisibility(View.GONE);
            }
            this.counting = false;
            this.handler.removeCallbacks(this.countRunnable);
            if (this.countDownTimer != null) {
                this.countDownTimer.cancel();
                this.countDownTimer = null;
            }
        }
    }

    private void notifyReady() {
        // Forwards the frame limit event to the state listener.
        if (this.callback != null) {
            this.callback.onMaxSteps();
        }
    }

    /**
     * Also clears hasFaces; the next drawDetections replaces the enabled flag with its own
     * tracking argument.
     */
    public void setDetectionEnabled(boolean enabled) {
        this.detectionEnabled = enabled;
        if (enabled) {
            updateMargin();
            updateFocusArea();
        } else {
            this.directionOk = false;
        }
        this.hasFaces = false;
        invalidate();
    }

    /**
     * Sends only when the code, either step value or the dirty pair differs from the last call,
     * and any such change stops a running countdown. The new values are recorded and pending is
     * set even when the 60 ms throttle or a missing engine stops the send. An identical command is
     * therefore not retried until the last values are cleared or dirty is set alone.
     */
    private void submitFace(byte b, int xCenter, int yCenter, int radius) {
        if (this.lastX != xCenter || this.lastY != yCenter || this.lastCode != b || this.lastDirty != this.dirty) {
            cancelCountdown();
            this.dirty = false;
            // Throttle dock commands to one every 60 ms
            if (System.currentTimeMillis() - this.lastCallTime >= 60) {
                this.lastCallTime = System.currentTimeMillis();
                if (this.engine != null) {
                    this.engine.getDockConnection().sendMotorCommandA(b, xCenter, yCenter, radius);
                }
            }
            this.lastX = xCenter;
            this.lastY = yCenter;
            this.lastCode = b;
            this.lastDirty = this.dirty;
            this.pending = true;
        }
    }

    private void resetEngine() {
        // Sends the dock reset when 60 ms have passed since the last command or the last code was
        // non-zero. Setting lastCode to 0 limits a burst of calls to one reset per 60 ms: at 30
        // frames per second, roughly every other frame.
        if (System.currentTimeMillis() - this.lastCallTime >= 60 || this.lastCode != 0) {
            this.lastCallTime = System.currentTimeMillis();
            this.lastCode = 0;
            if (this.engine != null) {
                this.engine.sendDockCommandR();
            }
        }
    }

    /**
     * Public full reset: dock, countdown, hint, tracked-face anchor and mode-3 photo count.
     */
    public void reset() {
        resetEngine();
        cancelCountdown();
        this.trackTime = 0;
        if (this.hintImage != null) {
            this.hintImage.setVisibility(View.GONE);
        }
        this.retryCount = 0;
    }

    /**
     * With an anchor, this picks the face nearest to it by squared centre distance; without one,
     * it picks the widest face. The faces list must not be empty.
     */
    private Rect pickTrackedFace() {
        long lastTrackTime = this.trackTime;
        Rect rectAtIndex = null;
        double minDist = Double.MAX_VALUE;
        if (lastTrackTime > 0) {
            for (Rect rect : this.faces) {
                double dist = Math.pow(this.trackedX - rect.centerX(), 2.0d) + Math.pow(this.trackedY - rect.centerY(), 2.0d);
                if (dist < minDist) {
                    rectAtIndex = rect;
                    minDist = dist;
                }
            }
        }
        if (rectAtIndex == null) {
            rectAtIndex = this.faces.get(0);
            minDist = 0.0d;
        }
        // Re-anchor the tracked face after 2 s or when the nearest face is close enough
        if (System.currentTimeMillis() - this.trackTime > 2000 || minDist < 18432.0d) {
            // Example: anchor (300,200) and nearest centre (320,210) give 400 + 100 = 500, under
            // 18432, so the anchor follows the face. The widest-face fallback sets the distance to
            // 0 and always re-anchors.
            this.trackedX = rectAtIndex.centerX();
            this.trackedY = rectAtIndex.centerY();
            this.trackTime = System.currentTimeMillis();
        }
        return rectAtIndex;
    }

    private void resetState() {
        // Marks the dirty pair as touched and zeroes the last sent values, so the next move is
        // sent fresh.
        this.dirty = true;
        this.lastDirty = true;
        clearLastState();
    }

    /**
     * The direction code comes from DeviceHelper, using the opposite-direction variant when
     * FeatureFlags.ready is set. A docked target inside frameRect, whole or by its centre, gets
     * the mode's settle action instead of a command. Outside that case the engine must be set,
     * since dockLimitState is read.
     */
    private void handleFaceResult(RectF targetRect, int faceMode, int direction, int margin, int step, float movementDistance, RectF secondTargetRect, RectF sourceRect) {
        byte directionCode;
        if (FeatureFlags.ready) {
            directionCode = DeviceHelper.getOppositeGimbalDirectionCode(targetRect, this.frameRect, this.rotation, this.cameraView.getCameraFacing());
        } else {
            directionCode = DeviceHelper.getDirectionCode(targetRect, this.frameRect, this.rotation, this.cameraView.getCameraFacing());
        }
        RectF captureFrame = this.frameRect;
        boolean insideFrame = isPreviewReady() && (captureFrame.contains(targetRect) || captureFrame.contains(targetRect.centerX(), targetRect.centerY()));
        if (insideFrame) {
            if (faceMode == 1) {
                restartCountdown();
                // Setting only dirty makes lastDirty differ, so the next submitFace sends even
                // unchanged values.
                this.dirty = true;
            } else if (faceMode == 2) {
                checkStability(movementDistance, secondTargetRect, sourceRect);
            } else if (faceMode == 3) {
                resetIfNoFace();
            } else if (faceMode == 4 || faceMode == 11) {
                resetEngine();
                this.dirty = true;
            }
            return;
        }
        // Limit state 1 with a zero first step and code 37 or 38, or limit state 2 with code 39 or
        // 40, is also handled as settled; every other case sends a command.
        int limitState = this.engine.dockLimitState;
        if (limitState == 1) {
            if (direction == 0 && (directionCode == 37 || directionCode == 38)) {
                if (faceMode == 1) {
                    restartCountdown();
                    this.dirty = true;
                } else if (faceMode == 2) {
                    checkStability(movementDistance, secondTargetRect, sourceRect);
                } else if (faceMode == 3) {
                    resetIfNoFace();
                } else if (faceMode == 4 || faceMode == 11) {
                    resetEngine();
                    this.dirty = true;
                }
            } else if (direction > 0) {
                // In mode 3 with enough faces, no command is sent during a countdown, because
                // submitFace would cancel it.
                if (faceMode == 3 && hasEnoughFaces()) {
                    if (!this.counting) {
                        submitFace(directionCode, direction, margin, step);
                    }
                } else {
                    submitFace(directionCode, direction, margin, step);
                }
            } else if (faceMode == 3 && hasEnoughFaces()) {
                if (!this.counting) {
                    submitFace(directionCode, direction, margin, step);
                }
            } else {
                submitFace(directionCode, direction, margin, step);
            }
        } else if (limitState == 2) {
            if (direction == 0 && (directionCode == 39 || directionCode == 40)) {
                if (faceMode == 1) {
                    restartCountdown();
                    this.dirty = true;
                } else if (faceMode == 2) {
                    checkStability(movementDistance, secondTargetRect, sourceRect);
                } else if (faceMode == 3) {
                    resetIfNoFace();
                } else if (faceMode == 4 || faceMode == 11) {
                    resetEngine();
                    this.dirty = true;
                }
            } else if (direction > 0) {
                if (faceMode == 3 && hasEnoughFaces()) {
                    if (!this.counting) {
                        submitFace(directionCode, direction, margin, step);
                    }
                } else {
                    submitFace(directionCode, direction, margin, step);
                }
            } else if (faceMode == 3 && hasEnoughFaces()) {
                if (!this.counting) {
                    submitFace(directionCode, direction, margin, step);
                }
            } else {
                submitFace(directionCode, direction, margin, step);
            }
        } else if (faceMode == 3 && hasEnoughFaces()) {
            if (!counting) {
                submitFace(directionCode, direction, margin, step);
            }
        } else {
            submitFace(directionCode, direction, margin, step);
        }
    }

    /**
     * onFaceAligned fires when the mode-2 pair is together; onMaxSteps fires when the count of
     * moving or apart frames passes its limit.
     */
    public interface FaceStateListener {
        void onFaceAligned();

        void onMaxSteps();
    }
}
