// Stands in for the Weibo SDK (com.sina.weibo.sdk), which no registry here serves. Called members only.
// The link looks for the Weibo app (package com.sina.weibo), which is not installed here, so nothing is posted.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/** Makes the link to the Weibo app. */
public final class WeiboShareSDK {
    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
        return new IWeiboShareAPI() {
            private boolean registered;

            private boolean installed() {
                try {
                    context.getPackageManager().getPackageInfo("com.sina.weibo", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean registerApp() {
                registered = installed();
                return registered;
            }

            @Override
            public boolean isWeiboAppSupportAPI() {
                return installed();
            }

            @Override
            public boolean sendRequest(Activity activity, SendMessageToWeiboRequest request) {
                Intent intent = registered ? context.getPackageManager().getLaunchIntentForPackage("com.sina.weibo") : null;
                if (intent == null) {
                    return false;
                }
                intent.putExtra("_weibo_transaction", request.transaction);
                intent.putExtra("_weibo_appKey", appKey);
                activity.startActivity(intent);
                return true;
            }
        };
    }
}
