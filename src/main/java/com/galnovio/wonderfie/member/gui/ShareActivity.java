/*
 * Invisible helper activity that runs one Facebook share and then finishes itself. Its window
 * takes no touches, and back presses and touch dispatch are swallowed, so only the Facebook UI
 * responds. The TYPE extra must be 1. A Link extra shares a link, and a localImage extra loads a
 * cached bitmap on a background thread before sharing it. Any other input finishes at once.
 * Success, cancel and error all call finish. FBDelegate gets every onActivityResult call and has
 * its callbacks unregistered in onDestroy.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.member.thirdpart.api.FBDelegate;

public class ShareActivity extends Activity {

    /**
     * Stays null unless TYPE is 1, which is why onActivityResult and onDestroy check for null
     * first.
     */
    private FBDelegate facebookDelegate;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the Facebook share screen are forwarded to the delegate first, so the share
        // callback can fire and finish this activity.
        if (facebookDelegate != null) {
            facebookDelegate.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // These flags are set before super.onCreate. FLAG_NOT_TOUCHABLE stops the window from
        // receiving touches, so it acts as an invisible host.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        PermissionUtils.setupWindow(getWindow());

        final int shareType = getIntent().getIntExtra("TYPE", 0);
        // A missing TYPE reads as 0. For example, an intent with no extras goes to the else branch
        // and finishes right away.
        if (shareType == 1) {
            super.onCreate(savedInstanceState);

            facebookDelegate = new FBDelegate();
            facebookDelegate.registerCallbacks();
            FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    finish();
                }

                @Override
                public void onCancel() {
                    finish();
                }

                @Override
                public void onError(FacebookException error) {
                    finish();
                }
            };
            // The Link parcel is stored under the canonical class name of FBDelegate.Link, so the
            // sender must use that same key.
            if (getIntent().hasExtra(FBDelegate.Link.class.getCanonicalName())) {
                FBDelegate.Link link = getIntent().getParcelableExtra(FBDelegate.Link.class.getCanonicalName());
                facebookDelegate.shareLinkWithActivity(this, link, callback);
            } else if (getIntent().hasExtra("localImage")) {
                final String imagePath = getIntent().getStringExtra("localImage");
                // A blocking progress dialog covers the bitmap read, which runs off the UI thread.
                // The progress is dismissed and the share started back on the UI thread through
                // runOnUiThread.
                WFApp.getInstance().showBlockingProgress(this, "", "", false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = new ImageLoader().getCachedBitmap(imagePath);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WFApp.getInstance().dismissProgress();
                                facebookDelegate.shareBitmapWithActivity(ShareActivity.this, bitmap, new FacebookCallback<Sharer.Result>() {
                                    @Override
                                    public void onSuccess(Sharer.Result result) {
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }

                                    @Override
                                    public void onError(FacebookException error) {
                                        finish();
                                    }
                                });
                            }
                        });
                    }
                }).start();
            } else {
                finish();
            }
        } else {
            super.onCreate(savedInstanceState);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with registerCallbacks in onCreate and is skipped for other
        // share types.
        if (facebookDelegate != null) {
            facebookDelegate.unregisterCallbacks();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // back press is ignored
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // consume all touch events
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
