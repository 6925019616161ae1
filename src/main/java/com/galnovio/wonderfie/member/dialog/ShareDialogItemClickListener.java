/*
 * Forwards taps on the share dialog's list rows to ShareDialog.onShareItemSelected by position,
 * which indexes the adapter rows built in onCreateView.
 */
package com.galnovio.wonderfie.member.dialog;

import android.view.View;
import android.widget.AdapterView;

class ShareDialogItemClickListener implements AdapterView.OnItemClickListener {
    final ShareDialog dialog;

    ShareDialogItemClickListener(ShareDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.onShareItemSelected(position);
    }
}
