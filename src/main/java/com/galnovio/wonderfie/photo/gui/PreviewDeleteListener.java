/*
 * Handles the positive button of a delete confirmation in the photo preview. It deletes both the
 * shown photo file and its original, broadcasts photo and history refresh actions, then leaves the
 * preview and shows a deleted toast.
 */
package com.galnovio.wonderfie.photo.gui;

import android.view.View;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.image.FileStorage;

class PreviewDeleteListener implements CommonDialog.ButtonClickListener {
    final PhotoPreviewActivity activity;

    PreviewDeleteListener(PhotoPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        FileStorage.deleteFile(this.activity.photoPath);
        FileStorage.deleteFile(this.activity.originalPath);
        // This is the action PhotoSelectFragment registers for and reloads its grid on.
        WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.photo.refresh", null);
        WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.history.refresh", null);
        this.activity.onBackPressed();
        this.activity.showToastRes(R.string.ga_delete);
    }
}
