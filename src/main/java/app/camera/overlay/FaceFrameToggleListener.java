package app.camera.overlay;

import android.app.Activity;
import android.widget.CompoundButton;

import com.torrodor.application.AppController;
import com.torrodor.lib.AppSettings;

import app.analytics.GaEvents;

class FaceFrameToggleListener implements
			CompoundButton.OnCheckedChangeListener {

		final Activity activity;
		final ScreenPanel callback;
		FaceFrameToggleListener(SimpleSettingsMenu simpleSettingsMenu,
				Activity activity, ScreenPanel callback) {
			this.activity = activity;
			this.callback = callback;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The setting is saved before the event is logged and the panel is told, so the panel
			// is notified only after the stored value changes.
			AppSettings.setFaceFrame(activity,isChecked);
	    	app.bluetooth.BluetoothController channel = AppController.getInstance().getChannel(activity);
	    	GaEvents.trackFaceFrame(channel, isChecked);
			callback.onFaceFrameChanged();
		}
	}
