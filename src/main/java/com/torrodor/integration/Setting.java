package com.torrodor.integration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.AppConfig;
import app.camera.overlay.ManualPrefs;
import app.device2.ProductConfig;

import com.torrodor.camera.CameraParams;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.AppSettings;
import com.galnovio.wonderfie.manager.VersionChecker;

/**
 * Camera settings screen, opened from the dock's settings page with the camera's CameraParams
 * (request 100): switches for the shutter sound, face frame, Bluetooth headset and manual mode,
 * rows that open SettingDetail (qualities, exposure, countdowns, face mode, tracking speed, frame
 * size), the version check and the guide. Rows that AppConfig turns off are hidden.
 */
public class Setting extends Activity {
    /**
     * The stored shutter-sound flag, re-read on every resume and flipped by SoundToggleListener.
     */
    boolean soundOn;
    /**
     * The stored Bluetooth-headset flag, re-read on every resume and flipped by RecordToggleListener.
     */
    boolean btHeadsetOn;
    CameraParams cameraParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.allproj_setting);
        cameraParams = getIntent().getParcelableExtra(CameraParams.class.getCanonicalName());
        findViewById(R.id.btn_done).setOnClickListener(new SettingDoneListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setContentView(new View(this));
    }

    /**
     * The on/off picture of every switch row.
     */
    final void setSwitchImage(boolean isOn, ImageView imageView) {
        imageView.setImageResource(isOn ? R.drawable.allproj_switch_on : R.drawable.allproj_switch_off);
    }

    /**
     * Opens the list for one setting: 0 picture quality, 1 video quality, 2 exposure, 3 remote
     * countdown, 6 face countdown, 7 face mode, 8 tracking speed, 9 face frame size.
     */
    static void openSettingDetail(Setting setting, int type) {
        Intent intent = new Intent(setting, SettingDetail.class);
        intent.putExtra("Type", type);
        intent.putExtra(CameraParams.class.getCanonicalName(), setting.cameraParams);
        setting.startActivity(intent);
    }

    /**
     * Shows the row and gives it the listener when the config allows it, else hides it.
     */
    private void bindRow(int rowId, boolean shown, View.OnClickListener listener) {
        View row = findViewById(rowId);
        row.setVisibility(shown ? View.VISIBLE : View.GONE);
        row.setOnClickListener(listener);
    }

    @Override
    protected void onResume() {
        // Every row is rebound on each resume, so changes made in SettingDetail show on return.
        super.onResume();
        AppConfig config = AppConfig.getInstance();

        ImageView ivSound = (ImageView) findViewById(R.id.iv_sound);
        soundOn = AppSettings.isShutterSound(this);
        setSwitchImage(soundOn, ivSound);
        ivSound.setOnClickListener(new SoundToggleListener(this));

        ImageView ivFaceFrame = (ImageView) findViewById(R.id.iv_face_frame);
        setSwitchImage(AppSettings.isFaceFrame(this), ivFaceFrame);
        bindRow(R.id.llFaceFrame, config.isSettingFaceFrame(), null);
        ivFaceFrame.setOnClickListener(new FlashToggleListener(this));

        ImageView ivBtHeadset = (ImageView) findViewById(R.id.iv_bt_headset);
        btHeadsetOn = AppSettings.isBluetoothHeadset(this);
        setSwitchImage(btHeadsetOn, ivBtHeadset);
        bindRow(R.id.llBtHeadset, config.isSupportBlueHeadset(), null);
        ivBtHeadset.setOnClickListener(new RecordToggleListener(this, ivBtHeadset));

        ImageView ivManual = (ImageView) findViewById(R.id.iv_manual);
        setSwitchImage(ManualPrefs.isManualEnabled(this), ivManual);
        bindRow(R.id.llManual, config.isManualEnable() && config.isManualSetting(), null);
        ivManual.setOnClickListener(new SettingToggleListener(this, ivManual));

        bindRow(R.id.llPictureQuality, true, new SettingOption0Listener(this));
        bindRow(R.id.llVideoQuality, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingDetail(Setting.this, 1);
            }
        });
        bindRow(R.id.llExposure, !config.isManualEnable(), new SettingOption2Listener(this));
        bindRow(R.id.llRemoteCountdown, true, new SettingOption3Listener(this));
        bindRow(R.id.llFaceCountdown, true, new SettingOption6Listener(this));
        bindRow(R.id.faceModeLinLay, config.isFaceModeChoice(), new SettingOption7Listener(this));
        bindRow(R.id.llTrackingSpeed, config.isSettingTrackingSpeedCustom(), new SettingOption8Listener(this));
        bindRow(R.id.llFrameSize, config.isFaceTrackingFrameSizeRatioCustom(), new SettingOption9Listener(this));
        bindRow(R.id.llGuide, config.isSettingNavigation(), new GuideOpenListener(this, ProductConfig.getChoiceProduct(this)));
        // The version row appears only when both the app config and the version checker allow it.
        bindRow(R.id.versionLinLay, config.isSettingCheckVersion() && VersionChecker.getInstance().isVersionCheckOpen(),
                new SettingShareClickListener(this));

        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        try {
            tvVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
