package com.galnovio.wonderfie.tip;

import android.view.View;

/**
 * Consumes clicks on the overlay background.
 */
class EmptyClickListener implements View.OnClickListener {

	/**
	 * Any listener makes the overlay clickable, so taps don't reach views beneath.
	 */
	@Override
	public void onClick(View view) {
		// Do nothing.
	}
}
