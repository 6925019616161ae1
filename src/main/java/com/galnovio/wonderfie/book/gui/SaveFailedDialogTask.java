/*
 * Reports a failed save. It dismisses the app-wide progress indicator, then shows a dialog with
 * the save-failed message and an OK button.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfiebook.R;

class SaveFailedDialogTask implements Runnable {
    final FreeCombMagEditFragment fragment;

    SaveFailedDialogTask(FreeCombMagEditFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        WFApp.getInstance().dismissProgress();
        CommonDialog dialog = new CommonDialog(fragment.getActivity());
        dialog.setMessage(R.string.wf_book_make_save_failed);
        // The OK handler is empty, so pressing it starts no further work and the fragment stays as
        // it was.
        dialog.setPositiveButton(android.R.string.ok, new CommonDialog.ButtonClickListener() {
            public void onClick(View view) {
            }
        });
        dialog.show();
    }
}
