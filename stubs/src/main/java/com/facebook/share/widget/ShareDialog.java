// Stands in for the Facebook SDK (com.facebook), a sign-in and share service. Called members only.
// Sharing hands the content to the Facebook app (package com.facebook.katana); it is not installed here,
// so the callback gets an error.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

/** Shares links and photos through the Facebook app. */
public class ShareDialog {
    private final Context context;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.context = activity;
    }

    public ShareDialog(Fragment fragment) {
        this.context = fragment.getContext();
    }

    public static boolean canShow(Class<? extends ShareContent> type) {
        return type == ShareLinkContent.class || type == SharePhotoContent.class;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        Intent intent = context == null ? null : context.getPackageManager().getLaunchIntentForPackage("com.facebook.katana");
        if (intent == null) {
            if (callback != null) {
                callback.onError(new FacebookException("the Facebook app is not installed"));
            }
            return;
        }
        context.startActivity(intent);
    }
}
