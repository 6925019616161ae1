/*
 * Fullscreen settings screen for the stick camera. onCreate builds the layout and wires Done to
 * finish. onResume runs again each time the screen returns: it reads the current preferences and
 * config flags to fill the face mode label, the sound and face-frame switches, and the custom
 * tracking and version rows, hiding rows whose flag is off. Each listener class receives this
 * activity; SoundToggleListener reads and writes soundOn and calls setSwitchIcon.
 */
package com.torrodor.stick;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import app.analytics.AppConfig;

import com.torrodor.camera.CameraView;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.AppSettings;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.manager.VersionChecker;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Setting extends Activity {
	/**
	 * Cached sound switch state; reloaded from preferences on every onResume and flipped by
	 * SoundToggleListener.
	 */
	boolean soundOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.allproj_stick_setting);

		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Replacing the content with an empty View detaches the inflated hierarchy as the activity
		// is destroyed.
		setContentView(new View(this));
	}

	/**
	 * Switch renderer shared by the sound and face-frame toggles.
	 */
	final void setSwitchIcon(boolean isOn, ImageView switchView) {
		if (isOn) {
			switchView.setImageResource(R.drawable.allproj_switch_on);
		} else {
			switchView.setImageResource(R.drawable.allproj_switch_off);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		LinearLayout faceModeLinLay = (LinearLayout) findViewById(R.id.faceModeLinLay);
		// Optional rows are null-checked so the layout may leave them out; where a row is present,
		// a config flag decides whether it is wired or hidden.
		if (faceModeLinLay != null) {
			if (AppConfig.getInstance().isFaceModeChoice()) {
				TextView faceModeValueTxt = (TextView) faceModeLinLay.findViewById(R.id.faceModeValueTxt);
				// The label follows the stored tracking choice: enabled shows the software label,
				// otherwise the hardware label.
				boolean isStickFaceTracking = CameraView.isStickFaceTrackingEnabled(this);
				if (isStickFaceTracking) {
					faceModeValueTxt.setText(R.string.gw_face_mode_software);
				} else {
					faceModeValueTxt.setText(R.string.gw_face_mode_hardware);
				}
				// Tapping opens the detail list where the choice is changed; because this runs in
				// onResume, the label is refreshed on return.
				faceModeLinLay.setOnClickListener(new SettingDetailLauncher(this));
			} else {
				faceModeLinLay.setVisibility(View.GONE);
			}
		}

		// The sound switch and the version text are used without null checks, so the layout must
		// contain both.
		ImageView ivSound = (ImageView) findViewById(R.id.iv_sound);
		// Read fresh on each resume so that the toggle flips the stored value, not a stale one.
		soundOn = AppSettings.isShutterSound(this);
		setSwitchIcon(soundOn, ivSound);
		ivSound.setOnClickListener(new SoundToggleListener(this));

		View llGwMagicFrame = findViewById(R.id.llFaceFrame);
		if (llGwMagicFrame != null) {
			if (AppConfig.getInstance().isSettingFaceFrame()) {
				ImageView iv_gw_magic_frame = (ImageView) llGwMagicFrame.findViewById(R.id.iv_face_frame);
				// Face-frame state is not cached in a field; its icon comes straight from the
				// stored preference.
				setSwitchIcon(AppSettings.isFaceFrame(this), iv_gw_magic_frame);
				iv_gw_magic_frame.setOnClickListener(new SettingToggleListener(this));
			} else {
				llGwMagicFrame.setVisibility(View.GONE);
			}
		}

		View llFaceTrackingCustom = findViewById(R.id.llFaceTrackingCustom);
		if (llFaceTrackingCustom != null) {
			if (AppConfig.getInstance().isStickFaceTrackingCustom()) {
				llFaceTrackingCustom.setOnClickListener(new SettingCloseListener(this));
				llFaceTrackingCustom.setVisibility(View.VISIBLE);
			} else {
				llFaceTrackingCustom.setVisibility(View.GONE);
			}
		}

		LinearLayout versionLinLay = (LinearLayout) findViewById(R.id.versionLinLay);
		if (versionLinLay != null) {
			// The version row needs both the app config flag and the version checker's open flag;
			// if either is false, the row is hidden.
			if (AppConfig.getInstance().isSettingCheckVersion() && VersionChecker.getInstance().isVersionCheckOpen()) {
				versionLinLay.setOnClickListener(new SettingActionListener(this));
			} else {
				versionLinLay.setVisibility(View.GONE);
			}
		}

		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		try {
			// The version name comes from this app's own package info; a NameNotFoundException is
			// only logged, and the text keeps its layout value.
			tv_version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The check runs on a new thread behind a blocking progress indicator, keeping that work off the
	 * UI thread.
	 */
	static void startVersionCheck(Setting a) {
		WFApp.getInstance().showBlockingProgress(a, "", "", false);
		new Thread(new SettingSignInTask(a)).start();
	}
}
