/*
 * Loads the dialog's localImage from the image cache as a Bitmap and shares it through the
 * dialog's Facebook delegate. ShareDialog runs it on a new thread for image shares after showing a
 * blocking progress; only a successful share dismisses the dialog.
 */
package com.galnovio.wonderfie.member.dialog;

import android.graphics.Bitmap;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ImageLoader;

class FacebookShareRunnable implements Runnable {
    final ShareDialog dialog;

    FacebookShareRunnable(ShareDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        ImageLoader imageLoader = new ImageLoader();
        // Runs on the worker thread started from onShareItemSelected, which keeps the cache read
        // off the UI thread.
        final Bitmap bitmap = imageLoader.getCachedBitmap(dialog.localImage);
        // Clearing the progress and starting the share both touch UI, so they are posted back to
        // the activity's main thread.
        dialog.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WFApp.getInstance().dismissProgress();
                dialog.facebookDelegate.shareBitmapWithFragment(dialog, bitmap, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                    }
                });
            }
        });
    }
}
