/*
 * Turns the bounds of a tracked subject into motor commands for a connected dock.
 * onBoundsChanged() gets step values from CameraRects.computeFocusSteps(). Zero steps stop the
 * dock through reset(); otherwise a direction code is sent through sendKey(), which skips repeats
 * and sends at most once every 60 ms. previewRect and sensitivity are read there, so updateRect()
 * and updateSensitivity() set them beforehand. setHintView() and setListener() come before
 * initHelper(), which builds the countdown overlay from those fields.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.RectF;
import android.widget.TextView;

import app.bluetooth.DockController;
import app.capture.CaptureController;
import app.device2.DeviceModelChecker;
import com.blankj.utilcode.util.DeviceHelper;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.CountdownOverlay;
import com.torrodor.camera.face.CameraRects;
import com.torrodor.camera.face.FocusParams;
import com.torrodor.lib.AppSettings;

public class GestureFocusTracker {

    /**
     * In mode 1 the countdown overlay is shown when no move is needed and hidden while the dock
     * moves.
     */
    private int              mode;

    private DockController target;

    private TextView         hintView;
    private CountdownOverlay helper;
    private CaptureController listener;

    private boolean landscape;
    private boolean disabled   = false;
    private int     viewWidth;
    private int     viewHeight;
    private float   sensitivity;
    public  RectF   previewRect;
    private RectF   bounds;
    /**
     * Lets the overlay be shown once per stop; cleared when it is shown and set again whenever a
     * move is computed.
     */
    private boolean ready      = true;

    /**
     * Last velocities, key code and pending flag passed to sendKey(); each new call is compared
     * with them to skip repeats.
     */
    private int     lastPosX, lastPosY;

    private byte lastKeyCode;

    private boolean navPending, lastNavPending;

    private FocusParams focusParams;
    private Context context;

    public GestureFocusTracker(
            Context context,
            DockController dockController,
            boolean landscape,
            int viewWidth,
            int viewHeight,
            FocusParams focusParams,
            CameraView cameraView
    ) {
        this.target = dockController;
        this.landscape = landscape;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.focusParams = focusParams;
        this.context = context;
        this.cameraView= cameraView;
    }

    /**
     * Locked when disabled, or when the dock connection is a gimbal dock model. Locked mode uses
     * the large focus rectangle and stops once the subject reaches it.
     */
    private boolean isLocked() {
        if (disabled) {
            return true;
        }
        if (target != null) {
            return DeviceModelChecker.isGimbalDockDevice(target.getDockConnection());
        }
        return false;
    }

    private long lastTime = 0;

    // Sends only when something changed, and at most once every 60 ms.
    private void sendKey(byte k, int velX, int velY, int msg) {
        // lastTime is shared with reset(). A change that arrives within 60 ms of the last send is
        // stored below without being sent, so repeating it sends nothing. For example, sending (3,
        // 5, 2) at t=0 and then (3, 6, 2) at t=30 stores the second set unsent, and (3, 6, 2)
        // again at t=100 is skipped as unchanged.
        if ((lastPosX != velX) || (lastPosY != velY) || (this.lastKeyCode != k) || (lastNavPending != navPending))
        {
            // Cleared before being copied into lastNavPending, so both flags are false after any
            // changed call.
            navPending = false;
            if (System.currentTimeMillis() - lastTime >= 60) {
                lastTime = System.currentTimeMillis();
                if (target != null) {
                    target.getDockConnection().sendMotorCommandA(k, velX, velY, msg);
                }
            }
            lastPosX = velX;
            lastPosY = velY;
            lastKeyCode = k;
            lastNavPending = navPending;
        }

    }

    public void reset() {
        // Skips only a repeated stop, one within 60 ms of the last send or stop while lastKeyCode
        // is already 0. A stop right after a move command always goes out because the key code is
        // still non-zero.
        if (System.currentTimeMillis() - lastTime < 60 && lastKeyCode == 0) {
            return;
        }
        lastTime = System.currentTimeMillis();
        lastKeyCode = 0;
        if (target != null) {
            target.sendDockCommandR();
        }
    }

    public int getMode() {
        return mode;
    }



    public void initHelper(){
        helper = new CountdownOverlay(context, hintView, listener, cameraView);
    }

    public void updateRect(){
        if (this.isLocked()) {
            previewRect = CameraRects.getLargeFocusRect(context, focusParams);
        } else {
            previewRect = CameraRects.getFocusRect(context, landscape, focusParams);
        }
    }

    public void updateSensitivity() {
        // Custom speed ids 0, 1 and 2 map to 0.05, 0.1 and 0.2. Any other id, or a setting that is
        // not custom, leaves the previous value, which starts at 0.
        if (AppSettings.isTrackingSpeedCustom(context)) {
            int speedId = AppSettings.getTrackingSpeed(context);
            if (speedId == 0) {
                sensitivity = 0.05f;
            } else if (speedId == 1) {
                sensitivity = 0.1f;
            } else if (speedId == 2) {
                sensitivity = 0.2f;
            }
        }
    }

    private CameraView cameraView;

    public void setListener(CaptureController captureController){
        this.listener = captureController;
    }

    public void setMode(int m) {
        this.mode = m;
    }

    public void setHintView(TextView textView){
        this.hintView = textView;
    }

    public void setRatio(FocusParams fp){
        this.focusParams = fp;
    }

    /**
     * Only hides the overlay; no stop is sent to the dock here.
     */
    public void release() {
        if (this.helper != null) {
            helper.hide();
        }
    }


    public void onBoundsChanged(RectF rt) {
        // Null or empty bounds send no command and leave the stored bounds unchanged.
        if ((null == rt) || rt.isEmpty()) return;
        this.bounds = rt;
        int[] steps;
        // steps[0] and steps[1] become deltaX and deltaY and are sent as the two velocities; both
        // 0 means no move is needed.
        steps = CameraRects.computeFocusSteps(landscape, viewWidth, viewHeight, sensitivity, focusParams, bounds, previewRect);
        int deltaX = steps[0], deltaY = steps[1];

        if ((deltaX == 0) && (deltaY == 0)) {
            this.reset();
            navPending = true;
            lastNavPending = true;

            // Zeroing the stored values makes the next non-zero step count as a change in
            // sendKey(), so it is sent.
            lastPosX = 0;
            lastPosY = 0;
            lastKeyCode = 0;

            if (ready && (mode == 1) && helper != null) {
                this.helper.show();
                ready = false;
            }
        }
        else{
            byte key = DeviceHelper.getDirectionCode(bounds, previewRect, 0, cameraView.getCameraFacing());
            RectF boundRef = this.previewRect;

            boolean reachedPos = false;
            if (this.isLocked()) {
                // The subject counts as reached when either its whole box or just its centre lies
                // inside previewRect.
                boolean containsBounds = boundRef.contains(bounds);
                boolean containsCenter = boundRef.contains(bounds.centerX(), bounds.centerY());
                reachedPos = containsBounds || containsCenter;
            }

            if (reachedPos) {
                this.reset();
                navPending = true;
            }
            else{
                // With limit state 1, key codes 37 and 38 stop the dock instead of moving it when
                // deltaX is 0; limit state 2 does the same for 39 and 40. Any other state always
                // sends the key.
                int limitState = target.dockLimitState;
                if (limitState == 1) {
                    if (deltaX == 0 && (key == 37 || key == 38)) {
                        this.reset();
                        navPending = true;
                    } else {
                        sendKey(key, deltaX, deltaY, 1);
                    }
                }
                else if (limitState == 2) {
                    if (deltaX == 0 && (key == 39 || key == 40)) {
                        this.reset();
                        navPending = true;
                    } else {
                        sendKey(key, deltaX, deltaY, 1);
                    }
                } else {
                    sendKey(key, deltaX, deltaY, 1);
                }
            }

            // Re-arms the overlay so it can be shown again at the next stop.
            ready = true;

            if (mode == 1 && null != helper){
                helper.hide();
            }
        }
    }

}
