/*
 * Forwards taps on a view to the panel's onCustomTrackingClick, and ignores taps when it was built
 * with a null panel.
 */
package app.camera.overlay;

import android.view.View;

class CustomTrackingClickListener implements View.OnClickListener {

		final ScreenPanel callback;

		CustomTrackingClickListener(SimpleSettingsMenu simpleSettingsMenu, ScreenPanel callback) {
			this.callback = callback;
		}

		@Override
		public void onClick(View v) {
			if (callback != null) {
				callback.onCustomTrackingClick();
			}
		}
		
	}
