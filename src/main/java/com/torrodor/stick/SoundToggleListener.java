/*
 * Flips the shutter sound setting when the sound switch is clicked: it toggles Setting.soundOn,
 * redraws the icon, saves the value and logs it. Clicks from other ids are ignored.
 */
package com.torrodor.stick;

import android.view.View;
import android.widget.ImageView;

import app.analytics.GaEvents;
import com.torrodor.application.AppController;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.AppSettings;

class SoundToggleListener implements View.OnClickListener {
	final Setting setting;

	SoundToggleListener(Setting setting) {
		this.setting = setting;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_sound) {
			setting.soundOn = !setting.soundOn;
			// The clicked view is cast to ImageView, so this listener must only be attached to
			// image views.
			setting.setSwitchIcon(setting.soundOn, (ImageView) v);
			AppSettings.setShutterSound(setting, setting.soundOn);
			GaEvents.trackShutter(AppController.getInstance().getTracker(setting), setting.soundOn);
		}
	}
}
