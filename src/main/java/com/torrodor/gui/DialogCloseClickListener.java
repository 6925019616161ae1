/*
 * Hides the CommonDialog when its close icon is tapped; hide only sets the dialog view to GONE.
 */
package com.torrodor.gui;

import android.view.View;

class DialogCloseClickListener implements View.OnClickListener {

    final CommonDialog dialog;

    DialogCloseClickListener(CommonDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.hide();
    }
}
