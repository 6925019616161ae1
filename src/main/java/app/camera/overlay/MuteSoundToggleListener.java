/*
 * Reacts to the mute-sound switch by storing the checked state through setShutterSound, reporting
 * it to analytics, and then notifying the panel.
 */
package app.camera.overlay;

import android.app.Activity;
import android.widget.CompoundButton;

import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

import app.analytics.GaEvents;

class MuteSoundToggleListener implements
			CompoundButton.OnCheckedChangeListener {
		
		final Activity activity;
		final ScreenPanel callback;

		MuteSoundToggleListener(SettingsMenuBuilder settingsMenuBuilder,
				Activity activity, ScreenPanel callback) {
			this.activity = activity;
			this.callback = callback;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The checked flag is stored unchanged, matching how both menu builders set this
			// switch's starting state from isShutterSound.
			AppSettings.setShutterSound(activity, isChecked);
	        GaEvents.trackShutter(AppController.getInstance().getChannel(activity), isChecked);
			callback.onMuteSoundChanged();
		}
	}
