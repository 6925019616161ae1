/*
 * Handles Sina Weibo login, profile lookup and sharing. The OAuth token lives in the app's data
 * preferences under sina_token, sina_expiresTime and sina_uid. Login writes these after a
 * successful SSO authorization, and getStoredToken reads them back for login and fetchUserInfo.
 * The host activity must forward onActivityResult so that the SSO result reaches the handler
 * created by login. Both share methods register the app with the share API and do nothing when the
 * installed Weibo app does not support it.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.ThirdPartyConfig;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

import org.json.JSONObject;

public class WeiboDelegate {

    /**
     * Builds a token from the stored values; when nothing is stored, the token and uid are empty
     * and the expiry is 0.
     */
    public static Oauth2AccessToken getStoredToken() {
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences preferences = WFApp.getInstance().getDataPreferences();
        token.setToken(preferences.getString("sina_token", ""));
        token.setExpiresTime(preferences.getLong("sina_expiresTime", 0));
        token.setUid(preferences.getString("sina_uid", ""));
        return token;
    }

    /**
     * Set only when login starts SSO authorization, and null otherwise.
     */
    private SsoHandler ssoHandler;

    /**
     * Returns the users/show.json body parsed as JSON, or null when the stored token is not valid,
     * the request reports an error, or an exception is thrown inside the try.
     */
    public JSONObject fetchUserInfo() {
        Oauth2AccessToken token = getStoredToken();

        if (token.isSessionValid()) {
            // [Sina] apiUrl names the API's address (a stand-in's on this machine); Weibo's own by default.
            String api = ConfigManager.getInstance().getString("Sina", "apiUrl");
            StringBuffer s = new StringBuffer((api.isEmpty() ? "https://api.weibo.com/2/" : api) + "users/show.json?");
            // The stored uid goes through Long.parseLong, so it must hold a decimal number.
            s.append("&source=").append(ThirdPartyConfig.sinaAppKey)
                    .append("&access_token=").append(token.getToken())
                    .append("&uid=").append(Long.parseLong(token.getUid()));

            try {
                HttpRequest request = new HttpRequest(s.toString());
                request.get();
                Log.logDebug(this.getClass(), "status:" + request.getStatusCode2());

                // Only a response without an error is parsed; a body that is not valid JSON throws
                // and is caught below.
                if (!request.hasError()) {
                    String response = request.getResponseBody();
                    return new JSONObject(response);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * 1. {@link AuthInfo#AuthInfo(Context, String, String, String)}. <br>
     * 2. {@link SsoHandler#SsoHandler(Activity, AuthInfo)} <br>
     * 3. {@link SsoHandler#authorize(WeiboAuthListener)}<br>
     * 4. In {@link Activity#onActivityResult(int, int, Intent)}, call {@link SsoHandler#authorizeCallBack(int, int, Intent)}
     * in {@link #onActivityResult(int, int, Intent)}<br>
     */
    public void login(final Activity activity, final MessagePairCallback callback) {
        Oauth2AccessToken token = getStoredToken();
        // A stored valid token skips authorization and calls the callback at once with (null,
        // null).
        if (token.isSessionValid()) {
            callback.handle(null, null);
        } else {
            AuthInfo authInfo = new AuthInfo(activity, ThirdPartyConfig.sinaAppKey, ThirdPartyConfig.sinaAppUrl, "");

            // Kept in a field so that onActivityResult can hand it the SSO result.
            ssoHandler = new SsoHandler(activity, authInfo);
            ssoHandler.authorize(new WeiboAuthListener() {

                @Override
                public void onComplete(Bundle values) {
                    // 从 Bundle 中解析 Token
                    Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                    // Only a valid parsed token is saved and reported. apply() updates the
                    // in-memory preferences before returning, so getStoredToken sees the new token
                    // as soon as the callback runs.
                    if (token.isSessionValid()) {
                        SharedPreferences preferences = WFApp.getInstance().getDataPreferences();
                        preferences.edit().putString("sina_token", token.getToken()).putLong("sina_expiresTime", token.getExpiresTime()).putString("sina_uid", token.getUid()).apply();

                        callback.handle(null, null);
                    }
                }

                // Errors and cancellation leave the stored token untouched and do not call the
                // callback.
                @Override
                public void onWeiboException(WeiboException exception) {
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }


    /**
     * imagePath is looked up in ImageLoader's cache. Any exception while loading or building the
     * message is printed, and the share is dropped.
     */
    public void shareImageToWeibo(Activity activity, String imagePath) {
        IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, ThirdPartyConfig.sinaAppKey);
        mWeiboShareAPI.registerApp();

        if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
            try {
                Bitmap bitmap = new ImageLoader().getCachedBitmap(imagePath);

                WeiboMessage weiboMessage = new WeiboMessage();
                ImageObject imageObject = new ImageObject();
                imageObject.setImageObject(new BitmapDrawable(WFApp.getInstance().getResources(), bitmap).getBitmap());
                weiboMessage.mediaObject = imageObject;

                SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                // The current time in milliseconds serves as the request's transaction id.
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = weiboMessage;

                mWeiboShareAPI.sendRequest(activity, request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shares a link card. A fresh GUID identifies the object, summary serves as both the
     * description and the default text, and the thumbnail is loaded from image at 64 by 96.
     */
    public void shareWebpageToWeibo(Activity activity, String title, String summary, String targetUrl, String image) {
        IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, ThirdPartyConfig.sinaAppKey);
        mWeiboShareAPI.registerApp();

        if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
            WeiboMessage weiboMessage = new WeiboMessage();
            WebpageObject mediaObject = new WebpageObject();
            mediaObject.identify = Utility.generateGUID();
            mediaObject.title = title;
            mediaObject.description = summary;

            // 设置缩略图。
            mediaObject.setThumbImage(new ImageLoader().loadBitmapFromSource(image, new com.nostra13.universalimageloader.core.assist.ImageSize(64, 96)));
            mediaObject.actionUrl = targetUrl;
            mediaObject.defaultText = summary;
            weiboMessage.mediaObject = mediaObject;

            SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.message = weiboMessage;

            mWeiboShareAPI.sendRequest(activity, request);
        }
    }

    /**
     * Does nothing unless this instance started SSO authorization in login.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ssoHandler != null) {
            // SSO 授权回调
            // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
