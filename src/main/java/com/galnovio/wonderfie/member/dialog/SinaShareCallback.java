/*
 * Passed as the callback for the Weibo login that ShareDialog starts, and shares through the same
 * delegate when invoked. Image shares send localImage; other types send a webpage with the title,
 * share text, URL and localImage. Both message arguments are ignored.
 */
package com.galnovio.wonderfie.member.dialog;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.log2.Log;

class SinaShareCallback implements MessagePairCallback {
    final ShareDialog dialog;

    SinaShareCallback(ShareDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handle(Message successMsg, Message failMsg) {
        if (dialog.shareType == 1) {
            dialog.sinaDelegate.shareImageToWeibo(dialog.activity, dialog.localImage);
        } else {
            Log.logWarning(SinaShareCallback.class, "shareWebPage");
            dialog.sinaDelegate.shareWebpageToWeibo(dialog.activity,
                    dialog.title, dialog.buildShareText(), dialog.shareUrl, dialog.localImage);
        }
    }
}
