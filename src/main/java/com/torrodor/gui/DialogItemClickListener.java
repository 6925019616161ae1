/*
 * Passes a tap on one dialog row to the dialog's listener, with the tapped view and that row's
 * value. If no listener is set, the tap is ignored, and the dialog is not hidden here.
 */
package com.torrodor.gui;

import android.view.View;

class DialogItemClickListener implements View.OnClickListener {

    final CommonDialog dialog;
    final CommonDialog.DialogItem item;

    DialogItemClickListener(CommonDialog dialog, CommonDialog.DialogItem item) {
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        if (this.dialog.listener != null) {
            this.dialog.listener.onItemSelected(view, item.value);
        }

    }
}
