/*
 * Reacts to the video face-tracking switch by saving the flag, notifying the panel, and then
 * rebuilding the full menu's video-quality options.
 */
package app.camera.overlay;

import android.app.Activity;
import android.widget.CompoundButton;

import com.torrodor.lib.AppSettings;

class VideoTrackingToggleListener implements CompoundButton.OnCheckedChangeListener {
      final Activity activity;
      final ScreenPanel callback;
      final SettingsMenuBuilder menuBuilder;

		VideoTrackingToggleListener(SettingsMenuBuilder settingsMenuBuilder,
				Activity activity, ScreenPanel callback) {
			this.menuBuilder = settingsMenuBuilder;
			this.activity = activity;
			this.callback = callback;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
            AppSettings.setVideoFaceTracking(activity, isChecked);
			callback.onVideoFaceTrackingChanged();
            // Must run after the save, because buildVideoQualityOptions reads isVideoFaceTracking
            // to decide which quality options exist and which are disabled.
            SettingsMenuBuilder.refreshVideoQuality(menuBuilder, activity);
		}
	}
