/*
 * Builds the full camera settings list as rows, each wired to a listener that saves or sends the
 * choice and notifies a ScreenPanel. buildMenu decides which rows appear from AppConfig flags,
 * stored settings, camera parameters and the dock's reported features, and keeps the video-quality
 * dropdown in a field. refreshVideoQuality later rebuilds that dropdown's options through
 * buildVideoQualityOptions, so it can only run after buildMenu has set the field. Video-quality
 * options show either resolutions from CameraParams or quality labels, and some can be disabled
 * depending on the face-tracking settings.
 */
package app.camera.overlay;

import android.app.Activity;
import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import app.analytics.AppConfig;
import app.analytics.GaEvents;
import app.bluetooth.DockController;
import app.device2.ProductConfig;

import android.util.Size;

import com.torrodor.application.AppController;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.AppSettings;
import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the camera parameters and dock controller that a menu is built from; the annotation marks
 * the class as needing API 18 or newer.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SettingsMenuBuilder {
    /**
     * Set by buildMenu and read by refreshVideoQuality; null until buildMenu has run.
     */
    private DropdownSettingItem videoQualityItem;
    /**
     * Set only when the manual switch row is built.
     */
    private SwitchSettingItem manualItem;
    /**
     * Supplies dock features, sub version, flag and firmware details, and the connection used to
     * send IR sensitivity and toggle commands.
     */
    private DockController cameraInfo;
    CameraParams cameraParams;

    public SettingsMenuBuilder(CameraParams cameraParams, DockController cameraInfo) {
        this.cameraParams = cameraParams;
        this.cameraInfo = cameraInfo;
    }

    /**
     * refresh video quality dropdown
     */
    static void refreshVideoQuality(SettingsMenuBuilder settingsMenuBuilder, Context context) {
        // Uses getVideoQualityFront when cameraParams.isEnabled() is true, the same rule buildMenu
        // uses, then replaces the options and the current value and redraws the row; it throws if
        // buildMenu has not yet stored videoQualityItem.
        int videoQuality = settingsMenuBuilder.cameraParams.isEnabled() ? AppSettings.getVideoQualityFront(context) : AppSettings.getVideoQuality(context);
        settingsMenuBuilder.videoQualityItem.updateOptions(settingsMenuBuilder.buildVideoQualityOptions(context), videoQuality);
        settingsMenuBuilder.videoQualityItem.refresh();
    }

    /**
     * Formats a size as width×height; for example, width 1920 and height 1080 give 1920×1080.
     */
    private String formatResolution(Size sizes) {
        StringBuilder res = new StringBuilder();
        res.append(sizes.getWidth());
        res.append("×");
        res.append(sizes.getHeight());
        return res.toString();
    }

    /**
     * Chooses one of three option sets: resolutions when AppConfig shows them, a reduced
     * High/Medium/Low set when video face tracking is offered but switched off, and otherwise four
     * fixed labels.
     */
    private List<SettingItem> buildVideoQualityOptions(Context context) {
        List<SettingItem> options = new ArrayList<>();

        if (AppConfig.getInstance().isShowResolution()) {
            // The getSizes(false, false) list supplies fallback sizes for video entries that come
            // back null.
            List<Size> mainSizes = cameraParams.getSizes(false,false);
            // The first flag is true unless video face tracking is offered as a choice and
            // switched off; the second follows CameraView.isFaceTrackingEnabled.
            List<Size> videoSizes = cameraParams.getSizes(!AppConfig.getInstance().isVideoFaceTrackingChoice() || AppSettings.isVideoFaceTracking(context),
                    CameraView.isFaceTrackingEnabled(context));
            final int count = videoSizes.size();
            for (int i = 0; i < count; i++) {
                int index = 0;
                // Four sizes map to values -1, 0, 1 and 2, the same values as Highest, High,
                // Medium and Low in the label branch. With any other count, positions 0 and 1 keep
                // their numbers and every later position gets 2, so five sizes give 0, 1, 2, 2, 2.
                if (count == 4) {
                    switch (i) {
                        case 0:
                            index = -1;
                            break;
                        case 1:
                            index = 0;
                            break;
                        case 2:
                            index = 1;
                            break;
                        default:
                            index = 2;
                            break;
                    }
                } else {
                    switch (i) {
                        case 0:
                            index = 0;
                            break;
                        case 1:
                            index = 1;
                            break;
                        default:
                            index = 2;
                            break;
                    }
                }

                boolean enable = true;
                Size size = videoSizes.get(i);
                // A null size yields a disabled option labelled with the main size at the same
                // position, or with the last main size when that list is shorter. For example,
                // with three main sizes, a null at position 3 shows main size 2. The main list
                // must then hold at least one size.
                if(size == null)
                {
                    enable = false;
                    size = (i < mainSizes.size() ? mainSizes.get(i) : mainSizes.get(mainSizes.size() - 1));
                }
                options.add(new SettingItem(index, formatResolution(size),enable));
            }
        } else if (AppConfig.getInstance().isVideoFaceTrackingChoice() && !AppSettings.isVideoFaceTracking(context)) {
            if (CameraView.isFaceTrackingEnabled(context)) {
                options.add(new SettingItem(0, context.getString(R.string.High), false));
                options.add(new SettingItem(1, context.getString(R.string.Medium), false));
                options.add(new SettingItem(2, context.getString(R.string.Low)));
            } else {
                options.add(new SettingItem(0, context.getString(R.string.High), false));
                options.add(new SettingItem(1, context.getString(R.string.Medium)));
                options.add(new SettingItem(2, context.getString(R.string.Low)));
            }
        } else {
            // Default set: four enabled options valued -1 to 2, matching the four-size resolution
            // mapping.
            options.add(new SettingItem(-1, context.getString(R.string.Highest)));
            options.add(new SettingItem(0, context.getString(R.string.High)));
            options.add(new SettingItem(1, context.getString(R.string.Medium)));
            options.add(new SettingItem(2, context.getString(R.string.Low)));
        }
        return options;
    }

    /**
     * Returns rows in the order they are added below. Rows behind AppConfig, product or dock
     * checks are skipped when the check fails. Photo quality, video quality, both countdowns,
     * automatic video tracking, mute sound and the trailing empty row are always present.
     */
    public List<SettingItem2> buildMenu(Activity activity, RelativeLayout container, ScreenPanel callback) {
        List<SettingItem2> options = new ArrayList<>();
        DropdownSettingItem item;
        final String MODES_QUALITY_SETTING = activity.getString(R.string.Photo_Quality);

        // Uses the same isEnabled rule as video quality to choose between getPictureQualityFront
        // and getPictureQuality.
        int photoQuality = cameraParams.isEnabled() ? AppSettings.getPictureQualityFront(activity) : AppSettings.getPictureQuality(activity);

        List<SettingItem> mOptions = new ArrayList<>();
        List<Size> mainSizes = cameraParams.getMainSizes();

        // Photo values are capped at 2 and never -1: positions 0 and 1 keep their numbers and
        // later ones all get 2, so four main sizes give 0, 1, 2, 2. Labels are resolutions when
        // AppConfig shows them and High, Medium or Low otherwise.
        final int count = mainSizes.size();
        for (int i = 0; i < count; i++) {
            int index;
            switch (i) {
                case 0:
                    index = 0;
                    break;
                case 1:
                    index = 1;
                    break;
                default:
                    index = 2;
                    break;
            }
            if (AppConfig.getInstance().isShowResolution()) {
                mOptions.add(new SettingItem(index, formatResolution(mainSizes.get(i))));
            } else {
                if (index == 0) {
                    mOptions.add(new SettingItem(index, activity.getString(R.string.High)));
                } else if (index == 1) {
                    mOptions.add(new SettingItem(index, activity.getString(R.string.Medium)));
                } else {
                    mOptions.add(new SettingItem(index, activity.getString(R.string.Low)));
                }
            }
        }
        item = new DropdownSettingItem(activity, MODES_QUALITY_SETTING, mOptions, photoQuality, container);
        // ModeSettingListener receives the picked option through OptionPopupClickListener, and the
        // same pattern wires every dropdown below.
        ModeSettingListener listener = new ModeSettingListener(this, activity, callback);
        item.setClickListener(new OptionPopupClickListener(item, listener));
        options.add(item);

        final String VIDEO_QUALITY_SETTING = activity.getString(R.string.Video_Quality);

        int videoQuality = cameraParams.isEnabled() ? AppSettings.getVideoQualityFront(activity) : AppSettings.getVideoQuality(activity);

        item = new DropdownSettingItem(activity, VIDEO_QUALITY_SETTING, buildVideoQualityOptions(activity), videoQuality, container);
        // Kept so that refreshVideoQuality can rebuild this row after the video face-tracking
        // switch changes.
        videoQualityItem = item;

        AltModeSettingListener altModeSettingListener = new AltModeSettingListener(this, activity, callback);
        item.setClickListener(new OptionPopupClickListener(item, altModeSettingListener));
        options.add(videoQualityItem);

        // manual mode
        if(AppConfig.getInstance().isManualEnable() && AppConfig.getInstance().isManualSetting()) {
            manualItem = new SwitchSettingItem(activity, activity.getString(R.string.gw_manual),
                    ManualPrefs.isManualEnabled(activity), new ManualSwitchListener(this, activity, callback));
            options.add(manualItem);
        }

        // face mode
        if(AppConfig.getInstance().isFaceModeChoice()) {
            // Value 1, the software option, is selected when CameraView.isFaceTrackingEnabled is
            // true, and 0 otherwise.
            int faceMode = CameraView.isFaceTrackingEnabled(activity) ? 1 : 0;
            List<SettingItem> faceModeOptions = new ArrayList<>();
            faceModeOptions.add(new SettingItem(0, activity.getString(R.string.gw_face_mode_hardware)));
            faceModeOptions.add(new SettingItem(1, activity.getString(R.string.gw_face_mode_software)));
            item = new DropdownSettingItem(activity, activity.getString(R.string.gw_face_mode), faceModeOptions, faceMode, container);
            CameraFlagRefreshListener faceModeListener = new CameraFlagRefreshListener(this, activity, callback);
            item.setClickListener(new OptionPopupClickListener(item, faceModeListener));
            options.add(item);
        }

        // video face tracking
        if(AppConfig.getInstance().isVideoFaceTrackingChoice()) {
            // This switch's listener saves the flag and refreshes the video-quality row, whose
            // options depend on it.
            boolean videoTracking = AppSettings.isVideoFaceTracking(activity);

            SwitchSettingItem switchItem = new SwitchSettingItem(activity, activity.getString(R.string.gw_video_face_tracking), videoTracking, new VideoTrackingToggleListener(this, activity, callback));
            options.add(switchItem);
        }

        // exposure value
        if(!AppConfig.getInstance().isManualEnable()) {
            List<SettingItem> opts = new ArrayList<>();
            // Option values equal the EV step shown, running from 2 down to -2, and the stored
            // exposure value is passed as the selection.
            opts.add(new SettingItem(2, "EV 2"));
            opts.add(new SettingItem(1, "EV 1"));
            opts.add(new SettingItem(0, "EV 0"));
            opts.add(new SettingItem(-1, "EV -1"));
            opts.add(new SettingItem(-2, "EV -2"));
            item = new DropdownSettingItem(activity, activity.getString(R.string.ExposureValue), opts, AppSettings.getExposureValue(activity), container);
            ListSettingListener exposureValueListener = new ListSettingListener(this, activity, callback);
            item.setClickListener(new OptionPopupClickListener(item, exposureValueListener));
            options.add(item);
        }

        // Tracking speed
        if(AppConfig.getInstance().isTrackingSpeedCustom() && AppConfig.getInstance().isPopSettingTrackingSpeedCustom()) {
            List<SettingItem> opts = new ArrayList<>();
            opts.add(new SettingItem(0, activity.getString(R.string.gw_tracking_speed_high)));
            opts.add(new SettingItem(1, activity.getString(R.string.gw_tracking_speed_medium)));
            opts.add(new SettingItem(2, activity.getString(R.string.gw_tracking_speed_low)));
            item = new DropdownSettingItem(activity, activity.getString(R.string.gw_tracking_speed), opts, AppSettings.getTrackingSpeed(activity), container);
            SimpleSettingListener trackingSpeedLister = new SimpleSettingListener(this, activity, callback);
            item.setClickListener(new OptionPopupClickListener(item, trackingSpeedLister));
            options.add(item);
        }

        // Camera Countdown Speed Remote
        List<SettingItem> countDowns = new ArrayList<>();
        countDowns.add(new SettingItem(0, activity.getString(R.string.Immediately)));
        countDowns.add(new SettingItem(1, "1 " + activity.getString(R.string.Second)));
        countDowns.add(new SettingItem(2, "2 " + activity.getString(R.string.Second)));
        countDowns.add(new SettingItem(3, "3 " + activity.getString(R.string.Second)));
        countDowns.add(new SettingItem(4, "4 " + activity.getString(R.string.Second)));
        countDowns.add(new SettingItem(5, "5 " + activity.getString(R.string.Second)));
        item = new DropdownSettingItem(activity, activity.getString(R.string.Camera_Countdown_Speed_Remote),
                countDowns, AppSettings.getCountDownSecRemote(activity),
                container);
        PlainSettingListener remoteCountdown = new PlainSettingListener(this, activity, callback);
        item.setClickListener(new OptionPopupClickListener(item, remoteCountdown));
        options.add(item);

        // Camera Countdown Speed FaceTracking
        List<SettingItem> faceTrackingCountDowns = new ArrayList<>();
        faceTrackingCountDowns.add(new SettingItem(2, activity.getString(R.string.Fast)));
        faceTrackingCountDowns.add(new SettingItem(3, activity.getString(R.string.Normal)));
        faceTrackingCountDowns.add(new SettingItem(5, activity.getString(R.string.Slow)));
        item = new DropdownSettingItem(activity, activity.getString(R.string.Camera_Countdown_Speed),
                faceTrackingCountDowns, AppSettings.getCountDownSecFace(activity),
                container);
        ToggleSettingListener faceCountdown = new ToggleSettingListener(this, activity, callback);
        item.setClickListener(new OptionPopupClickListener(item, faceCountdown));
        options.add(item);

        // video face tracking sensitivity
        if(!ProductConfig.isCurrentGimbal(activity)) {
            List<SettingItem> opts = new ArrayList<>();
            opts.add(new SettingItem(1, "1(" + activity.getString(R.string.gw_most_sensitive) + ")"));
            opts.add(new SettingItem(2, "2"));
            opts.add(new SettingItem(3, "3"));
            opts.add(new SettingItem(4, "4"));
            opts.add(new SettingItem(5, "5"));
            item = new DropdownSettingItem(activity, activity.getString(R.string.gw_video_tracking_sensitivity), opts, AppSettings.getVideoTrackingSensitivity(activity), container);
            TrackingSensitivityListener trackingSensitivityLister = new TrackingSensitivityListener(this, activity, callback);
            item.setClickListener(new OptionPopupClickListener(item, trackingSensitivityLister));
            options.add(item);
        }

        // ir sensitivity
        if (cameraInfo.isDockFeatureB() && cameraInfo.getDockSubVersion() > 0) {
            List<SettingItem> opts = new ArrayList<>();
            opts.add(new SettingItem(1, "1(" + activity.getString(R.string.gw_most_sensitive) + ")"));
            opts.add(new SettingItem(2, "2"));
            opts.add(new SettingItem(3, "3"));
            opts.add(new SettingItem(4, "4"));
            opts.add(new SettingItem(5, "5"));
            item = new DropdownSettingItem(activity, activity.getString(R.string.gw_ir_sensitivity), opts, cameraInfo.getDockSubVersion(), container);
            DropdownSettingItem.OptionSelectListener trackingSensitivityLister = position -> {
                // Sends setIrSensitivity, logs analytics and notifies the panel only when the
                // picked value differs from the dock's current sub version. Picking the current
                // value does nothing but still returns true.
                if(cameraInfo.getDockSubVersion() != position) {
                    cameraInfo.getDockConnection().setIrSensitivity(position);
                    GaEvents.trackIrSensitivity(AppController.getInstance().getChannel(activity), position);
                    if (callback != null) {
                        callback.onIrSensitivityChanged();
                    }
                }
                return true;
            };
            item.setClickListener(new OptionPopupClickListener(item, trackingSensitivityLister));
            options.add(item);
        }

        // holding
        if(cameraInfo.isDockFeatureA()) {
            // Starts from cameraInfo.isDockFlag(); each change is sent to the dock with
            // sendToggle, logged, and reported to the panel.
            SwitchSettingItem w = new SwitchSettingItem(activity, activity.getString(R.string.gw_settings_holding), cameraInfo.isDockFlag(), (buttonView, isChecked) -> {
                cameraInfo.getDockConnection().sendToggle(isChecked);
                GaEvents.trackHolding(AppController.getInstance().getChannel(activity), isChecked);
                callback.onHoldingChanged();
            });
            options.add(w);
        }

        // automatic video tracking
        boolean videoTrackingAuto = activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("VideoTrackingAuto", true);

        SwitchSettingItem vB = new SwitchSettingItem(activity, activity.getString(R.string.gw_settings_video_tracking_def), videoTrackingAuto, new TrackingAutoListener(this, activity, callback));
        options.add(vB);

        // face frame
        if (AppConfig.getInstance().isSettingFaceFrame()) {
            boolean isShow = AppSettings.isFaceFrame(activity);
            SwitchSettingItem faceSwitchItem = new SwitchSettingItem(activity, activity.getString(R.string.gw_settings_face_frame), isShow, new TrackingSwitchListener(this, activity, callback));
            options.add(faceSwitchItem);
        }

        // custom tracking
        if(AppConfig.getInstance().isFiebotFaceTrackingCustom()) {
            // A text row with an empty value whose tap goes to CloseClickListener; the braces
            // around setClickListener form a plain block.
            TextSettingItem _item = new TextSettingItem(activity, activity.getString(R.string.gw_facetracking_custom_setting), ""); {
                _item.setClickListener(new CloseClickListener(this, callback));
            }
            options.add(_item);
        }

        // sound
        SwitchSettingItem s = new SwitchSettingItem(activity, activity.getString(R.string.Mute_Sound), AppSettings.isShutterSound(activity), new MuteSoundToggleListener(this, activity, callback));
        options.add(s);

        // Audio Record Settings
        if (AppConfig.getInstance().isSettingAudioRecord()) {
            if (AcousticEchoCanceler.isAvailable()) {
                SwitchSettingItem aecItem = new SwitchSettingItem(activity, "录音回声消除", AppSettings.isAudioRecordAE(activity), new AutoExposureCheckListener(this, activity));
                options.add(aecItem);
            }
            if (AutomaticGainControl.isAvailable()) {
                SwitchSettingItem aecItem = new SwitchSettingItem(activity, "录音自动增益", AppSettings.isAudioRecordAG(activity), new AutoGainCheckListener(this, activity));
                options.add(aecItem);
            }
            if (NoiseSuppressor.isAvailable()) {
                SwitchSettingItem aecItem = new SwitchSettingItem(activity, "录音降噪", AppSettings.isAudioRecordNS(activity), new NoiseSuppressionCheckListener(this, activity));
                options.add(aecItem);
            }
        }

        // Bluetooth headset support
        if(AppConfig.getInstance().isSupportBlueHeadset()) {
            SwitchSettingItem p = new SwitchSettingItem(activity, activity.getString(R.string.Support_BluetoothHeadset), AppSettings.isBluetoothHeadset(activity), new SettingCheckListener(this, activity, callback));
            options.add(p);
        }

        // firmware info
        if (cameraInfo != null && !TextUtils.isEmpty(cameraInfo.dockFirmwareId) && cameraInfo.dockVersion > 0) {
            // Joins 0x, the firmware id as given, and the version in lowercase hex; id A1 with
            // version 26 gives 0xA11a.
            String version = String.format("0x%1$s%2$x", cameraInfo.dockFirmwareId, cameraInfo.dockVersion);
            options.add(new TextSettingItem(activity, activity.getString(R.string.gw_settings_firmware_version), version));
        }

        // Always ends the list with a text row whose title and value are both empty.
        options.add(new TextSettingItem(activity,"",""));
        return options;
    }

}
