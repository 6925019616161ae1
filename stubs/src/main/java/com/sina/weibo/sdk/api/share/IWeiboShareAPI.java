// Stands in for the Weibo SDK (com.sina.weibo.sdk), which no registry here serves. Called members only.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

/** The app's link to the Weibo app. */
public interface IWeiboShareAPI {
    boolean registerApp();

    boolean isWeiboAppSupportAPI();

    boolean sendRequest(Activity activity, SendMessageToWeiboRequest request);
}
