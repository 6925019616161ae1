/*
 * Wraps the Tencent QQ SDK for login, profile lookup, and sharing to QQ and Qzone. Each call
 * creates its Tencent instance from the configured app id and the given activity. Login and share
 * results come back through the host activity, so it must forward onActivityResult here, where the
 * request code selects loginListener or shareListener. Those listeners live in fields so they
 * outlive the calls that created them. Login reports success as callback.handle(null, null), after
 * which fetchUserInfo can read the profile.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.member.ThirdPartyConfig;
import com.galnovio.wonderfiemember.R;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.ArrayList;

public class QqDelegate {

    /**
     * Set only when login starts a new session; onActivityResult passes login results to it.
     */
    private IUiListener loginListener;
    private IUiListener shareListener;

    /**
     * Replaces shareListener on each call, so only the most recent share receives its result.
     * Success and error show toasts, and cancel is silent.
     */
    private IUiListener createShareListener(final Activity activity) {
        shareListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                //分享成功
                Toast.makeText(activity, R.string.wf_member_share_qq_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(UiError error) {
                //分享失败
                Toast.makeText(activity, R.string.wf_member_share_qq_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                //取消分享
            }
        };

        return shareListener;
    }


    /**
     * Uses the token held by the Tencent instance, so call this after login succeeds. On success
     * the callback gets the openid in the first message's obj and the JSON in the second's. An error only logs and shows a toast, and cancel
     * does nothing. In neither case is the callback called.
     */
    public void fetchUserInfo(Activity activity, final MessagePairCallback callback) {
        Tencent qqAuth = Tencent.createInstance(ThirdPartyConfig.qqAppId, activity);

        IUiListener fetchUserInfoListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // The response is cast to JSONObject and passed on unchanged as the second
                // message's obj.
                JSONObject userInfo = (JSONObject) response;

                if (callback != null) {
                    Message message = Message.obtain();
                    message.obj = userInfo;
                    // The first message carries the openid, which the login registers as "qq#<openid>".
                    Message openId = Message.obtain();
                    openId.obj = qqAuth.getQQToken().getOpenId();
                    callback.handle(openId, message);
                }
            }

            @Override
            public void onError(UiError error) {
                Log.d("biz", "fetchUserInfo. c=" + error.errorCode + " m=" + error.errorMessage);
                Toast.makeText(activity, R.string.wf_member_qq_fetch_info_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {

            }
        };

        UserInfo userInfo = new UserInfo(activity, qqAuth.getQQToken());

        userInfo.getUserInfo(fetchUserInfoListener);
    }

    /**
     * With a valid session the callback runs at once. Otherwise the SDK login starts with scope
     * "all", and completion calls the callback with (null, null). Error and cancel show the same
     * toast and never call it.
     */
    public void login(Activity activity, MessagePairCallback callback) {
        Tencent qqAuth = Tencent.createInstance(ThirdPartyConfig.qqAppId, activity);
        if (!qqAuth.isSessionValid()) {
            loginListener = new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    callback.handle(null, null);
                }

                @Override
                public void onError(UiError error) {
                    Log.d("biz", "qqLogin. c=" + error.errorCode + " m=" + error.errorMessage);
                    Toast.makeText(activity, R.string.wf_member_qq_login_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() {
                    Toast.makeText(activity, R.string.wf_member_qq_login_error, Toast.LENGTH_SHORT).show();
                }
            };
            qqAuth.login(activity, "all", loginListener);
        } else {
            callback.handle(null, null);
        }
    }

    /**
     * Request 10100 reaches loginListener only when resultCode is 10101, and request 10103 reaches
     * shareListener only with RESULT_OK. All other codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10100) {
            if (resultCode == 10101) {
                Tencent.handleResultData(data, loginListener);
            }

        } else if (requestCode == 10103) {
            if (resultCode == Activity.RESULT_OK) {
                Tencent.handleResultData(data, shareListener);
            }
        }
    }


    /**
     * image is passed as a local path under imageLocalUrl, and appName comes from the app's string
     * resources.
     */
    public void shareImageToQq(Activity activity, String image) {
        Tencent qqAuth = Tencent.createInstance(ThirdPartyConfig.qqAppId, activity);
        Bundle params = new Bundle();

        params.putString("imageLocalUrl", image);
        params.putInt("req_type", 5);
        params.putString("appName", WFApp.getInstance().getString(R.string.app_name));
        params.putInt("cflag", 0);
        qqAuth.shareToQQ(activity, params, createShareListener(activity));
    }

    /**
     * Title, summary, target URL and image URL go in the bundle under the keys the Tencent share
     * API reads, along with the app name.
     */
    public void shareWebToQq(Activity activity, String title, String summary, String targetUrl, String image) {
        Tencent qqAuth = Tencent.createInstance(ThirdPartyConfig.qqAppId, activity);
        Bundle params = new Bundle();

        params.putString("title", title);
        params.putString("targetUrl", targetUrl);
        params.putString("summary", summary);
        params.putString("imageUrl", image);
        params.putInt("req_type", 1);
        params.putString("appName", WFApp.getInstance().getString(R.string.app_name));
        params.putInt("cflag", 0);

        qqAuth.shareToQQ(activity, params, createShareListener(activity));
    }

    /**
     * Qzone takes images as a list under imageUrl, so the single image is wrapped in a one-element
     * list.
     */
    public void shareImageToQzone(Activity activity, String image) {
        Tencent qqAuth = Tencent.createInstance(ThirdPartyConfig.qqAppId, activity);
        Bundle params = new Bundle();

        ArrayList<String> images = new ArrayList<String>();
        images.add(image);
        params.putStringArrayList("imageUrl", images);
        params.putInt("req_type", 5);

        qqAuth.shareToQzone(activity, params, createShareListener(activity));
    }


    /**
     * Uses the same list wrapping as shareImageToQzone; unlike the QQ variants, it sends no
     * appName or cflag.
     */
    public void shareWebToQzone(Activity activity, String title, String summary, String targetUrl, String image) {
        Tencent qqAuth = Tencent.createInstance(ThirdPartyConfig.qqAppId, activity);
        Bundle params = new Bundle();

        params.putString("title", title);
        params.putString("targetUrl", targetUrl);
        params.putString("summary", summary);
        ArrayList<String> images = new ArrayList<String>();
        images.add(image);
        params.putStringArrayList("imageUrl", images);
        params.putInt("req_type", 1);

        qqAuth.shareToQzone(activity, params, createShareListener(activity));
    }
}
