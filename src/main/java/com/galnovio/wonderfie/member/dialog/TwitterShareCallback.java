/*
 * Continues a Twitter share when the login started from ShareDialog calls back. It shows a
 * blocking progress, then posts a status on a new thread through the same TwitterLogin instance.
 * Text shares post the share text, other types send an empty message, and localImage is passed in
 * both cases.
 */
package com.galnovio.wonderfie.member.dialog;

import android.os.Message;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.member.thirdpart.api.TwitterLogin;

class TwitterShareCallback implements MessagePairCallback {
    final ShareDialog dialog;
    final TwitterLogin twitterDelegate;

    TwitterShareCallback(ShareDialog dialog, TwitterLogin twitterDelegate) {
        this.dialog = dialog;
        this.twitterDelegate = twitterDelegate;
    }

    @Override
    public void handle(Message successMsg, Message failMsg) {
        WFApp.getInstance().showBlockingProgress(dialog.activity, "", "", false);
        // The post's success and failure callbacks route to notifyShareSucceeded or
        // notifyShareFailed, which dismiss the dialog, broadcast the result and show a toast that
        // also clears the progress.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg = "";
                if (dialog.shareType == 0) {
                    msg = dialog.buildShareText();
                }
                twitterDelegate.postStatus(msg, dialog.localImage, new MessagePairCallback() {
                    @Override
                    public void handle(Message successMsg, Message failMsg) {
                        ShareDialog.notifyShareSucceeded(dialog);
                    }
                }, new MessagePairCallback() {
                    @Override
                    public void handle(Message successMsg, Message failMsg) {
                        ShareDialog.notifyShareFailed(dialog);
                    }
                });
            }
        }).start();
    }
}
