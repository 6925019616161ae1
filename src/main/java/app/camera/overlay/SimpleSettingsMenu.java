/*
 * Builds a short settings list of at most four rows: face mode, mute sound, face frame and custom
 * tracking. Mute sound is always present, while the other three each depend on an AppConfig flag.
 * Each row is wired to a listener built with the activity and the ScreenPanel.
 */
package app.camera.overlay;

import android.app.Activity;
import android.widget.RelativeLayout;

import app.analytics.AppConfig;

import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.AppSettings;
import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike SettingsMenuBuilder, it uses the stick variants of the face-tracking checks and takes no
 * dock controller.
 */
public class SimpleSettingsMenu {
    private CameraParams cameraParams;

    public SimpleSettingsMenu(CameraParams cameraParams) {
        this.cameraParams = cameraParams;
    }

    /**
     * Returns rows in the order they are added; a disabled AppConfig flag drops its row, so the
     * list has one to four items.
     */
    public List<SettingItem2> buildSimpleMenu(Activity activity, RelativeLayout container, ScreenPanel callback) {
        List<SettingItem2> options = new ArrayList<>();

        // face mode
        if(AppConfig.getInstance().isFaceModeChoice()) {
            // The face mode value comes from isStickFaceTrackingEnabled, not the
            // isFaceTrackingEnabled check the full menu uses; 1 selects the software option.
            int faceMode = CameraView.isStickFaceTrackingEnabled(activity) ? 1 : 0;
            List<SettingItem> faceModeOptions = new ArrayList<>();
            faceModeOptions.add(new SettingItem(0, activity.getString(R.string.gw_face_mode_hardware)));
            faceModeOptions.add(new SettingItem(1, activity.getString(R.string.gw_face_mode_software)));
            DropdownSettingItem item = new DropdownSettingItem(activity, activity.getString(R.string.gw_face_mode), faceModeOptions, faceMode, container);
            CameraFlagListener faceModeListener = new CameraFlagListener(this, activity, callback);
            item.setClickListener(new OptionPopupClickListener(item, faceModeListener));
            options.add(item);
        }

        // Mute Sound
        SwitchSettingItem s = new SwitchSettingItem(activity, activity.getString(R.string.Mute_Sound), AppSettings.isShutterSound(activity), new SwitchCheckedListener(this, activity, callback));
        options.add(s);

        // face frame
        if (AppConfig.getInstance().isSettingFaceFrame()) {
            boolean isShow = AppSettings.isFaceFrame(activity);

            // FaceFrameToggleListener saves the flag, logs it, and calls onFaceFrameChanged.
            SwitchSettingItem f = new SwitchSettingItem(activity, activity.getString(R.string.gw_settings_face_frame),isShow, new FaceFrameToggleListener(this, activity, callback));
            options.add(f);
        }

        // custom tracking
        if(AppConfig.getInstance().isStickFaceTrackingCustom()) {
            // Taps reach the panel's onCustomTrackingClick through CustomTrackingClickListener;
            // the braces form a plain block.
            TextSettingItem _item = new TextSettingItem(activity, activity.getString(R.string.gw_facetracking_custom_setting), ""); {
                _item.setClickListener(new CustomTrackingClickListener(this, callback));
            }
            options.add(_item);
        }

        return options;
    }
}
