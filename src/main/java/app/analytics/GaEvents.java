/*
 * Turns UI actions into analytics events sent through Analytics.getInstance().sendEvent. Each
 * public track method picks an action string resource and a label. The label is a resource chosen
 * from a flag or an index, a formatted number, a fixed literal or nothing. Each method then ends
 * in sendAction, sendActionWithLabelRes or sendActionWithValue. resolveCategory supplies the event
 * category from the given BluetoothController, or from AppController's dock name when the
 * controller is null. The index-based methods send nothing when the index matches no case in their
 * switch.
 */
package app.analytics;

import android.text.TextUtils;

import app.bluetooth.BluetoothController;

import com.torrodor.application.AppController;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.manager.Analytics;

public class GaEvents {

    /**
     * Sends only the action, with no label and no value; the category still follows the
     * controller's connection state.
     */
    public static void trackPanorama360(BluetoothController dockConnection) {
        sendAction(dockConnection, R.string.ga_gw_action_panorama_360, null);
    }


    /**
     * Maps index 0, 1 and 2 to the high, medium and low quality labels, so index 1 sends the
     * medium label, while 3 or -1 leaves labelRes at 0 and nothing is sent.
     */
    public static void trackPicQuality(BluetoothController dockConnection, int index) {
        int labelRes = 0;
        switch (index) {
            case 0:
                labelRes = R.string.ga_gw_label_pic_quality_high;
                break;
            case 1:
                labelRes = R.string.ga_gw_label_pic_quality_medium;
                break;
            case 2:
                labelRes = R.string.ga_gw_label_pic_quality_low;
                break;
        }
        // 0 marks an unmatched index here, because Android resource ids are positive.
        if (labelRes > 0) {
            sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_pic_quality, labelRes);
        }
    }


    /**
     * Shared by the four public arrow wrappers, which pass 0 for left, 1 for up, 2 for right and 3
     * for down; any other index sends nothing.
     */
    private static void trackRemoteArrowClick(BluetoothController dockConnection, int index) {
        int labelRes = 0;
        switch (index) {
            case 0:
                labelRes = R.string.ga_gw_label_remote_arrow_click_left;
                break;
            case 1:
                labelRes = R.string.ga_gw_label_remote_arrow_click_up;
                break;
            case 2:
                labelRes = R.string.ga_gw_label_remote_arrow_click_right;
                break;
            case 3:
                labelRes = R.string.ga_gw_label_remote_arrow_click_down;
                break;
        }
        if (labelRes > 0) {
            sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_remote_arrow_click, labelRes);
        }
    }


    /**
     * Index 3 selects the down label in trackRemoteArrowClick.
     */
    public static void trackRemoteArrowClickDown(BluetoothController dockConnection) {
        trackRemoteArrowClick(dockConnection, 3);
    }


    public static void trackRemoteArrowClickLeft(BluetoothController dockConnection) {
        trackRemoteArrowClick(dockConnection, 0);
    }


    public static void trackRemoteArrowClickRight(BluetoothController dockConnection) {
        trackRemoteArrowClick(dockConnection, 2);
    }


    public static void trackRemoteArrowClickUp(BluetoothController dockConnection) {
        trackRemoteArrowClick(dockConnection, 1);
    }


    /**
     * Uses the same index order as trackRemoteArrowClick (0 left, 1 up, 2 right, 3 down), but with
     * the long-click action and labels.
     */
    private static void trackRemoteArrowLongClick(BluetoothController dockConnection, int index) {
        int labelRes = 0;
        switch (index) {
            case 0:
                labelRes = R.string.ga_gw_label_remote_arrow_long_click_left;
                break;
            case 1:
                labelRes = R.string.ga_gw_label_remote_arrow_long_click_up;
                break;
            case 2:
                labelRes = R.string.ga_gw_label_remote_arrow_long_click_right;
                break;
            case 3:
                labelRes = R.string.ga_gw_label_remote_arrow_long_click_down;
                break;
        }
        if (labelRes > 0) {
            sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_remote_arrow_long_click, labelRes);
        }
    }


    public static void trackRemoteArrowLongClickDown(BluetoothController dockConnection) {
        trackRemoteArrowLongClick(dockConnection, 3);
    }


    public static void trackRemoteArrowLongClickLeft(BluetoothController dockConnection) {
        trackRemoteArrowLongClick(dockConnection, 0);
    }


    public static void trackRemoteArrowLongClickRight(BluetoothController dockConnection) {
        trackRemoteArrowLongClick(dockConnection, 2);
    }


    public static void trackRemoteArrowLongClickUp(BluetoothController dockConnection) {
        trackRemoteArrowLongClick(dockConnection, 1);
    }


    /**
     * The label resource is a format string filled with seconds through getString(id, args), so
     * the number travels only inside the label text, not as the event value.
     */
    public static void trackRemoteCountdown(BluetoothController dockConnection, int seconds) {
        String label = WFApp.getInstance().getString(R.string.ga_gw_label_remote_countdown, seconds);
        sendAction(dockConnection, R.string.ga_gw_action_remote_countdown, label);
    }


    /**
     * The flag picks the on or off label; both states share one action.
     */
    public static void trackRemoteFaceTracking(BluetoothController dockConnection, boolean on) {
        int labelRes = on ? R.string.ga_gw_label_remote_face_tracking_on : R.string.ga_gw_label_remote_face_tracking_off;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_remote_face_tracking, labelRes);
    }


    public static void trackRemoteIr(BluetoothController dockConnection, boolean on) {
        int labelRes = on ? R.string.ga_gw_label_remote_ir_on : R.string.ga_gw_label_remote_ir_off;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_remote_ir, labelRes);
    }


    /**
     * Unlike trackPanorama360 this uses the remote panorama action, again with no label.
     */
    public static void trackRemotePanorama180(BluetoothController dockConnection) {
        sendAction(dockConnection, R.string.ga_gw_action_remote_panorama_180, null);
    }


    public static void trackRemotePanorama180Center(BluetoothController dockConnection) {
        sendAction(dockConnection, R.string.ga_gw_action_remote_panorama_180_center, null);
    }


    public static void trackRemotePanorama360(BluetoothController dockConnection) {
        sendAction(dockConnection, R.string.ga_gw_action_remote_panorama_360, null);
    }


    /**
     * front picks the front or back camera label under one switch-camera action.
     */
    public static void trackRemoteSwitchCamera(BluetoothController dockConnection, boolean front) {
        int labelRes = front ? R.string.ga_gw_label_remote_switch_camera_front : R.string.ga_gw_label_remote_switch_camera_back;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_remote_switch_camera, labelRes);
    }


    public static void trackRemoteTakePic(BluetoothController dockConnection, boolean front) {
        int labelRes = front ? R.string.ga_gw_label_remote_take_pic_front : R.string.ga_gw_label_remote_take_pic_back;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_remote_take_pic, labelRes);
    }


    public static void trackRemoteVideo(BluetoothController dockConnection, boolean front) {
        int labelRes = front ? R.string.ga_gw_label_remote_video_front : R.string.ga_gw_label_remote_video_back;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_remote_video, labelRes);
    }


    /**
     * zoomIn picks the in or out label; the long-click variant below follows the same pattern with
     * its own resources.
     */
    public static void trackRemoteZoomClick(BluetoothController dockConnection, boolean zoomIn) {
        int labelRes = zoomIn ? R.string.ga_gw_label_remote_zoom_click_in : R.string.ga_gw_label_remote_zoom_click_out;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_remote_zoom_click, labelRes);
    }


    public static void trackRemoteZoomLongClick(BluetoothController dockConnection, boolean zoomIn) {
        int labelRes = zoomIn ? R.string.ga_gw_label_remote_zoom_long_click_in : R.string.ga_gw_label_remote_zoom_long_click_out;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_remote_zoom_long_click, labelRes);
    }

    /**
     * Resolves labelRes to text before delegating, so callers pass a resource id and sendAction
     * receives the finished string.
     */
    private static void sendActionWithLabelRes(BluetoothController dockConnection, int actionRes, int labelRes) {
        String label = WFApp.getInstance().getString(labelRes);
        sendAction(dockConnection, actionRes, label);
    }

    /**
     * The fourth argument is null, so these events carry a category, action text and optional
     * label, but no numeric value.
     */
    private static void sendAction(BluetoothController dockConnection, int actionRes, String label) {
        Analytics.getInstance().sendEvent(
                resolveCategory(dockConnection),
                WFApp.getInstance().getString(actionRes),
                label,
                null
        );
    }

    /**
     * Same as sendAction except that value goes out as the fourth argument; callers use it for
     * durations and times.
     */
    private static void sendActionWithValue(BluetoothController dockConnection, int actionRes, String label, long value) {
        Analytics.getInstance().sendEvent(
                resolveCategory(dockConnection),
                WFApp.getInstance().getString(actionRes),
                label,
                value
        );
    }


    public static void trackBetaOption(BluetoothController dockConnection) {
        sendAction(dockConnection, R.string.ga_gw_label_betaOption, null);
    }


    /**
     * on picks the shutter on or off label.
     */
    public static void trackShutter(BluetoothController dockConnection, boolean on) {
        int labelRes = on ? R.string.ga_gw_label_shutter_on : R.string.ga_gw_label_shutter_off;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_shutter, labelRes);
    }


    /**
     * The labels are fixed literals rather than resources, so they are the same whatever the
     * device language.
     */
    public static void trackBluetoothHeadset(BluetoothController dockConnection, boolean on) {
        String label = on ? "开启" : "关闭";
        sendAction(dockConnection, R.string.ga_gw_action_switch_bluetoothHeadset, label);
    }


    /**
     * Same formatting as trackRemoteCountdown, with the stick countdown resources.
     */
    public static void trackStickCountdown(BluetoothController dockConnection, int seconds) {
        String label = WFApp.getInstance().getString(R.string.ga_gw_label_stick_countdown, seconds);
        sendAction(dockConnection, R.string.ga_gw_action_stick_countdown, label);
    }


    public static void trackAlbum(BluetoothController dockConnection) {
        sendAction(dockConnection, R.string.ga_gw_action_album, null);
    }


    public static void trackSwitchCamera(BluetoothController dockConnection, boolean front) {
        int labelRes = front ? R.string.ga_gw_label_switch_camera_front : R.string.ga_gw_label_switch_camera_back;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_switch_camera, labelRes);
    }


    /**
     * Sends the slider progress as decimal text, so 42 becomes the label "42"; no event value is
     * attached.
     */
    public static void trackExposure(BluetoothController dockConnection, int progress) {
        sendAction(dockConnection, R.string.ga_gw_action_exposure, String.valueOf(progress));
    }


    public static void trackFaceFrame(BluetoothController dockConnection, boolean on) {
        int labelRes = on ? R.string.ga_gw_label_face_frame_on : R.string.ga_gw_label_face_frame_off;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_face_frame, labelRes);
    }


    /**
     * The countdown seconds are formatted into the label resource, not sent as a value.
     */
    public static void trackFaceCountdown(BluetoothController dockConnection, int seconds) {
        String label = WFApp.getInstance().getString(R.string.ga_gw_label_face_countdown, seconds);
        sendAction(dockConnection, R.string.ga_gw_action_face_countdown, label);
    }


    public static void trackSwitchFaceTracking(BluetoothController dockConnection, boolean on) {
        int labelRes = on ? R.string.ga_gw_label_switch_face_tracking_on : R.string.ga_gw_label_switch_face_tracking_off;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_switch_face_tracking, labelRes);
    }

    /**
     * Private mode mapper behind the four trackFaceTracking wrappers: 0 single, 1 double, 2 multi,
     * 3 move; any other index sends nothing.
     */
    private static void trackFaceTrackingMode(BluetoothController dockConnection, int index) {
        int labelRes = 0;
        switch (index) {
            case 0:
                labelRes = R.string.ga_gw_label_face_tracking_single;
                break;
            case 1:
                labelRes = R.string.ga_gw_label_face_tracking_double;
                break;
            case 2:
                labelRes = R.string.ga_gw_label_face_tracking_multi;
                break;
            case 3:
                labelRes = R.string.ga_gw_label_face_tracking_move;
                break;
        }
        if (labelRes > 0) {
            sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_face_tracking_mode, labelRes);
        }
    }


    /**
     * Unlike the other index maps this one starts at 1: 1 auto, 2 on, 3 off, while 0 or any other
     * value sends nothing.
     */
    public static void trackFlash(BluetoothController dockConnection, int index) {
        int labelRes = 0;
        switch (index) {
            case 1:
                labelRes = R.string.ga_gw_label_flash_auto;
                break;
            case 2:
                labelRes = R.string.ga_gw_label_flash_on;
                break;
            case 3:
                labelRes = R.string.ga_gw_label_flash_off;
                break;
        }
        if (labelRes > 0) {
            sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_flash, labelRes);
        }
    }


    public static void trackFaceTrackingDouble(BluetoothController dockConnection) {
        trackFaceTrackingMode(dockConnection, 1);
    }


    public static void trackHolding(BluetoothController dockConnection, boolean on) {
        int labelRes = on ? R.string.ga_gw_label_holding_on : R.string.ga_gw_label_holding_off;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_holding, labelRes);
    }


    public static void trackFaceTrackingMove(BluetoothController dockConnection) {
        trackFaceTrackingMode(dockConnection, 3);
    }


    public static void trackSwitchVideoFaceTracking(BluetoothController dockConnection, boolean on) {
        int labelRes = on ? R.string.ga_gw_label_switch_video_face_tracking_on : R.string.ga_gw_label_switch_video_face_tracking_off;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_switch_video_face_tracking, labelRes);
    }


    public static void trackFaceTrackingMulti(BluetoothController dockConnection) {
        trackFaceTrackingMode(dockConnection, 2);
    }


    public static void trackVideoTrackingDefault(BluetoothController dockConnection, boolean on) {
        int labelRes = on ? R.string.ga_gw_label_video_tracking_def_on : R.string.ga_gw_label_video_tracking_def_off;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_video_tracking_def, labelRes);
    }


    public static void trackTakePic(BluetoothController dockConnection, boolean front) {
        int labelRes = front ? R.string.ga_gw_label_take_pic_front : R.string.ga_gw_label_take_pic_back;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_take_pic, labelRes);
    }


    public static void trackFaceTrackingSingle(BluetoothController dockConnection) {
        trackFaceTrackingMode(dockConnection, 0);
    }

    /**
     * A non-null controller gives its selected name when connected, and the no-dock string
     * otherwise. A null controller falls back to AppController's dock name, and to the no-dock
     * string when that name is null or empty.
     */
    private static String resolveCategory(BluetoothController dockConnection) {
        String category;
        if (dockConnection != null) {
            // connected is read straight from the field, and the selected name is used without an
            // empty check, unlike the null-controller branch.
            if (dockConnection.connected) {
                category = dockConnection.getSelectedName();
            } else {
                category = WFApp.getInstance().getString(R.string.ga_gw_category_no_dock);
            }
        } else {
            category = AppController.getInstance().getDockName();
            if (TextUtils.isEmpty(category)) {
                category = WFApp.getInstance().getString(R.string.ga_gw_category_no_dock);
            }
        }
        return category;
    }

    /**
     * Maps 0 to single, 1 to double and 2 to multi for the auto take-picture action; other indexes
     * send nothing.
     */
    private static void trackTakePicAuto(BluetoothController dockConnection, int index) {
        int labelRes = 0;
        switch (index) {
            case 0:
                labelRes = R.string.ga_gw_label_take_pic_auto_single;
                break;
            case 1:
                labelRes = R.string.ga_gw_label_take_pic_auto_double;
                break;
            case 2:
                labelRes = R.string.ga_gw_label_take_pic_auto_multi;
                break;
        }
        if (labelRes > 0) {
            sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_take_pic_auto, labelRes);
        }
    }


    public static void trackGesture(BluetoothController dockConnection, boolean on) {
        String label = on ? "开启" : "关闭";
        sendAction(dockConnection, R.string.ga_gw_action_gesture, label);
    }


    public static void trackTakePicAutoDouble(BluetoothController dockConnection) {
        trackTakePicAuto(dockConnection, 1);
    }


    /**
     * The sensitivity progress is sent as its decimal text label, like trackExposure.
     */
    public static void trackIrSensitivity(BluetoothController dockConnection, int progress) {
        sendAction(dockConnection, R.string.ga_gw_action_ir_sens, String.valueOf(progress));
    }


    public static void trackTakePicAutoMulti(BluetoothController dockConnection) {
        trackTakePicAuto(dockConnection, 2);
    }


    /**
     * The null controller sends the category through AppController's dock name; duration becomes
     * the event value and there is no label.
     */
    public static void trackLiveFbClose(long duration) {
        sendActionWithValue(null, R.string.ga_live_fb_action_close, null, duration);
    }


    public static void trackTakePicAutoSingle(BluetoothController dockConnection) {
        trackTakePicAuto(dockConnection, 0);
    }


    /**
     * No controller, label or value: the event is only the category and action.
     */
    public static void trackLiveFbDelete() {
        sendAction(null, R.string.ga_live_fb_action_delete, null);
    }


    public static void trackVideo(BluetoothController dockConnection, boolean front) {
        int labelRes = front ? R.string.ga_gw_label_video_front : R.string.ga_gw_label_video_back;
        sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_video, labelRes);
    }


    public static void trackLiveFbOpen(int page) {
        sendActionWithLabelRes(null, R.string.ga_live_fb_action_open, page);
    }


    /**
     * time appears twice, formatted into the label and sent as the event value; time 10 gives a
     * label built from 10 and value 10.
     */
    public static void trackVideoFast(BluetoothController dockConnection, int time) {
        String label = WFApp.getInstance().getString(R.string.ga_gw_label_video_fast, time);
        sendActionWithValue(dockConnection, R.string.ga_gw_action_video_fast, label, time);
    }


    public static void trackLiveFbPublish() {
        sendAction(null, R.string.ga_live_fb_action_publish, null);
    }


    /**
     * The label is formatted from time but the value is duration, so time 10 and duration 42 send
     * value 42 with a label built from 10.
     */
    public static void trackVideoFastSave(BluetoothController dockConnection, int time, int duration) {
        String label = WFApp.getInstance().getString(R.string.ga_gw_label_video_fast_save, time);
        sendActionWithValue(dockConnection, R.string.ga_gw_action_video_fast_save, label, duration);
    }


    public static void trackLiveRestreamClose(long duration) {
        sendActionWithValue(null, R.string.ga_live_restream_action_close, null, duration);
    }


    public static void trackObjectTrack(BluetoothController dockConnection, boolean on) {
        String label = on ? "开启" : "关闭";
        sendAction(dockConnection, R.string.ga_gw_action_objectTrack, label);
    }


    public static void trackLiveRestreamOpen() {
        sendAction(null, R.string.ga_live_restream_action_open, null);
    }


    /**
     * Index 0, 1 and 2 map to the high, medium and low video quality labels; other indexes send
     * nothing.
     */
    public static void trackVideoQuality(BluetoothController dockConnection, int index) {
        int labelRes = 0;
        switch (index) {
            case 0:
                labelRes = R.string.ga_gw_label_video_quality_high;
                break;
            case 1:
                labelRes = R.string.ga_gw_label_video_quality_medium;
                break;
            case 2:
                labelRes = R.string.ga_gw_label_video_quality_low;
                break;
        }
        if (labelRes > 0) {
            sendActionWithLabelRes(dockConnection, R.string.ga_gw_action_video_quality, labelRes);
        }
    }


    public static void trackLiveYtClose(long duration) {
        sendActionWithValue(null, R.string.ga_live_yt_action_close, null, duration);
    }


    /**
     * Resolves the label here instead of through sendActionWithLabelRes, because it also needs to
     * send duration as the value.
     */
    public static void trackVideoSave(BluetoothController dockConnection, boolean front, int duration) {
        int actionRes = R.string.ga_gw_action_video_save;
        int labelRes = front ? R.string.ga_gw_label_video_save_front : R.string.ga_gw_label_video_save_back;
        String label = WFApp.getInstance().getString(labelRes);
        sendActionWithValue(dockConnection, actionRes, label, duration);
    }


    public static void trackLiveYtDelete() {
        sendAction(null, R.string.ga_live_yt_action_delete, null);
    }


    /**
     * The tracking sensitivity progress is sent as its decimal text label.
     */
    public static void trackVideoTrackingSensitivity(BluetoothController dockConnection, int progress) {
        sendAction(dockConnection, R.string.ga_gw_action_video_tracking_sens, String.valueOf(progress));
    }


    /** The audience a Facebook live went to (page, group, friends, only me, everyone). */
    public static void trackLivePrivacy(int privacy) {
        sendActionWithLabelRes(null, R.string.ga_live_fb_action_open, privacy);
    }

    public static void trackLiveYtOpen(int page) {
        sendActionWithLabelRes(null, R.string.ga_live_yt_action_open, page);
    }


    public static void trackLiveYtPublish() {
        sendAction(null, R.string.ga_live_yt_action_publish, null);
    }


    /**
     * front picks the action and on picks the label, giving four possible action and label pairs.
     */
    public static void trackMirrorCamera(BluetoothController dockConnection, boolean front, boolean on) {
        int actionRes = front ? R.string.ga_gw_action_mirror_camera_front : R.string.ga_gw_action_mirror_camera_back;
        int labelRes = on ? R.string.ga_gw_label_mirror_camera_on : R.string.ga_gw_label_mirror_camera_off;
        sendActionWithLabelRes(dockConnection, actionRes, labelRes);
    }

    /**
     * Sends the panorama 180 action with no label; the center variant below differs only in its
     * action resource.
     */
    public static void trackPanorama180(BluetoothController controller) {
        sendAction(controller, R.string.ga_gw_action_panorama_180, null);
    }

    public static void trackPanorama180Center(BluetoothController controller) {
        sendAction(controller, R.string.ga_gw_action_panorama_180_center, null);
    }
}
