/*
 * Hides the CommonDialog when its background view is tapped, by calling hide on the dialog passed
 * at construction.
 */
package com.torrodor.gui;

import android.view.View;

class DialogBackgroundClickListener implements View.OnClickListener {

    final CommonDialog dialog;

    DialogBackgroundClickListener(CommonDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.hide();
    }
}
