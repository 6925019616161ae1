/*
 * Click handler for the overlay's lower image; each click dismisses the TipOverlay it was built
 * for.
 */
package com.galnovio.wonderfie.tip;

import android.view.View;

class TipImageClickListener implements View.OnClickListener {

    final TipOverlay owner;

    TipImageClickListener(TipOverlay tipOverlay) {
        owner = tipOverlay;
    }

    @Override
    public void onClick(View view) {
        owner.dismiss();
    }
}
