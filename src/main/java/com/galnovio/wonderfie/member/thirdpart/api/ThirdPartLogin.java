/*
 * Drives sign-in through Google, QQ, Weibo ("sina"), Twitter and Instagram, turning each
 * platform's profile into a MemberApi.register2 call with a "platform#id" user id; WeChat only
 * sends its auth request. Each login method stores the caller's callback in a shared field and
 * starts the platform flow. When that flow reports back, it shows a blocking progress display and
 * runs the profile fetch and registration on a new thread. deliverResult then dismisses the
 * progress on the UI thread and hands the LoadResult to the stored callback. The hosting activity
 * has to forward onActivityResult and onRequestPermissionsResult here so the QQ, Weibo and Google
 * delegates receive them, and logout clears what each platform kept in the app's data preferences.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Message;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.oauth.InstagramDialog;
import com.galnovio.wonderfiemember.R;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.User;

/**
 * 对第三方平台登录做统一处理
 */
public class ThirdPartLogin {

    /**
     * Callback of the most recent login call; a later login replaces it, so the result of an
     * earlier login still running is delivered to the newer callback.
     */
    private MessagePairCallback resultCallback;

    /**
     * Delegates are kept so activity and permission results can be forwarded to them; each stays
     * null until its login method runs and then remains set.
     */
    private GoogleLoginManager googlePlusLogin;
    private QqDelegate qqLogin;
    private WeiboDelegate sinaLogin;
    private Activity activity;
    /**
     * Broadcast action names are built from the class name; WechatShare broadcasts the failed one
     * when a share cannot be sent.
     */
    public final static String SHARE_SUCCESS_ACTION = ThirdPartLogin.class.getName() + ".share.SUCCESS";
    public final static String SHARE_FAILED_ACTION = ThirdPartLogin.class.getName() + ".share.FAILED";

    public ThirdPartLogin(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only sends the WeChat authorization request; nothing here waits for a reply or sets
     * resultCallback.
     */
    public void loginWechat() {
        WechatShare wechatLogin = new WechatShare();
        wechatLogin.login(activity);
    }

    /**
     * Builds the register2 arguments from a Google account. The id becomes "googleplus#" plus the
     * account id, gender and birthday are sent empty, and the photo is the photo URL as a string,
     * or empty when the account has none. A null account yields an error result instead of
     * registering; loginGooglePlus calls this on a worker thread.
     */
    public LoadResult createUserFromGoogle(GoogleSignInAccount account) {
        Log.logDebug(ThirdPartLogin.class, "GoogleSignInAccount:" + account);
        if (account != null) {
            String userId = "googleplus#" + account.getId();
            String name = account.getDisplayName();
            String gender = "";
            String birthday = "";
            Uri iconUri = account.getPhotoUrl();
            String photo = "";
            if (iconUri != null) {
                photo = iconUri.toString();
                Log.logInfo(ThirdPartLogin.class, "photo:" + photo);
            }
            String email = account.getEmail();
            String logintype = "googleplus";
            return MemberApi.register2(userId, name, gender, email, birthday, photo, logintype);
        } else {
            return NetworkClient.errorResult("can not get the current person");
        }
    }

    /**
     * The progress display and worker start only when the sign-in result Message is non-null, and
     * its obj must be a GoogleSignInAccount; with a null result nothing is delivered to callback.
     */
    public void loginGooglePlus(final MessagePairCallback callback) {
        resultCallback = callback;
        googlePlusLogin = new GoogleLoginManager(activity);
        googlePlusLogin.requestSignIn(new MessagePairCallback() {
            @Override
            public void handle(Message msg1, final Message result) {
                if (result != null) {
                    showProgress();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LoadResult loadResult = null;
                            loadResult = createUserFromGoogle((GoogleSignInAccount) result.obj);
                            deliverResult(ThirdPartLogin.this, loadResult);
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Clears stored credentials for the session's current login type, compared ignoring case. QQ,
     * Weibo, Twitter and Instagram entries are removed from the data preferences, and Google signs
     * out through GoogleLoginManager. Only the "fb" branch invokes the callback, with two nulls;
     * "wx" and unmatched types do nothing.
     */
    public void logout(MessagePairCallback callback) {
        MemberSession session = MemberSession.getInstance();
        String loginType = session.getLoginType();
        if (loginType.equalsIgnoreCase("fb")) {
            callback.handle(null, null);
            return;
        } else if (loginType.equalsIgnoreCase("googleplus")) {
            GoogleLoginManager gLogin = new GoogleLoginManager(activity);
            gLogin.signOut();
            return;
        } else if (loginType.equalsIgnoreCase("qq")) {
            // commit writes synchronously, so the key is gone before logout returns.
            SharedPreferences.Editor editor = WFApp.getInstance().getDataPreferences().edit();
            editor.remove("qq_logininfo");
            editor.commit();
            return;
        } else if (loginType.equalsIgnoreCase("sina")) {
            SharedPreferences.Editor editor = WFApp.getInstance().getDataPreferences().edit();
            editor.remove("sina_uid");
            editor.remove("sina_token");
            editor.remove("sina_expiresTime");
            editor.commit();
            return;
        } else if (loginType.equalsIgnoreCase("twitter")) {
            SharedPreferences.Editor editor = WFApp.getInstance().getDataPreferences().edit();
            editor.remove("twitter_Token");
            editor.remove("twitter_TokenSecret");
            editor.commit();
            return;
        } else if (loginType.equalsIgnoreCase("instagram")) {
            SharedPreferences.Editor editor = WFApp.getInstance().getDataPreferences().edit();
            editor.remove("Instagram_Token");
            editor.commit();
            return;
        } else if (loginType.equalsIgnoreCase("wx")) {
            return;
        }
    }

    /**
     * Hands the result to every delegate created so far, each receiving all request codes, so any
     * filtering by code happens inside the delegate; Google's handler gets no resultCode.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (qqLogin != null) {
            qqLogin.onActivityResult(requestCode, resultCode, data);
        }
        if (sinaLogin != null) {
            sinaLogin.onActivityResult(requestCode, resultCode, data);
        }
        if (googlePlusLogin != null) {
            googlePlusLogin.handleSignInResult(requestCode, data);
        }
    }

    /**
     * QQ flow: after login the user info is fetched, then registered on a new thread.
     */
    public void loginQq(MessagePairCallback callback) {
        resultCallback = callback;
        qqLogin = new QqDelegate();
        qqLogin.login(activity, new MessagePairCallback() {

            @Override
            public void handle(Message msg1, Message msg2) {
                showProgress();
                qqLogin.fetchUserInfo(activity, new MessagePairCallback() {

                    @Override
                    public void handle(Message msg1, final Message result) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject qqResult = (JSONObject) result.obj;
                                Log.logDebug(getClass(), "qq result:" + qqResult);
                                // The id is "qq#" plus msg1.obj from the user-info callback.
                                // Gender "女" maps to "F", and any other value, including a missing
                                // one, maps to "M". JsonUtils defaults turn missing nickname or
                                // figureurl_qq_2 into empty strings.
                                LoadResult loadResult = MemberApi.register2("qq#" + msg1.obj, JsonUtils.getString(qqResult, "nickname", ""), "女".equalsIgnoreCase(JsonUtils.getString(qqResult, "gender", "")) ? "F" : "M", "", "", JsonUtils.getString(qqResult, "figureurl_qq_2", ""), "qq");
                                deliverResult(ThirdPartLogin.this, loadResult);
                            }
                        }).start();
                    }
                });
            }
        });
    }

    public void loginSina(MessagePairCallback callback) {
        Log.logWarning(ThirdPartLogin.class, "loginSina");
        resultCallback = callback;
        sinaLogin = new WeiboDelegate();
        sinaLogin.login(activity, new MessagePairCallback() {

            @Override
            public void handle(Message msg1, Message msg2) {
                showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LoadResult result = null;
                        // fetchUserInfo runs here on the worker thread, and a null reply is
                        // reported as the network-error string.
                        JSONObject userJsonObject = sinaLogin.fetchUserInfo();
                        if (userJsonObject != null) {
                            try {
                                // A missing id, name, gender or avatar_large field throws and is
                                // reported as an unknown error; gender is upper-cased, e.g. "m"
                                // becomes "M".
                                result = MemberApi.register2("sina#" + userJsonObject.getString("id"), userJsonObject.getString("name"), userJsonObject.getString("gender").toUpperCase(), "", "", userJsonObject.getString("avatar_large"), "sina");
                                deliverResult(ThirdPartLogin.this, result);
                            } catch (Exception e) {
                                e.printStackTrace();
                                deliverResult(ThirdPartLogin.this, NetworkClient.unknownErrorResult());
                            }
                        } else {
                            deliverResult(ThirdPartLogin.this, NetworkClient.errorResult(WFApp.getInstance().getString(R.string.wf_basic_network_error)));
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Posts LogoutTask to dismiss the progress on the UI thread, then calls the stored callback
     * directly on the current thread, usually a worker thread, so the callback must switch threads
     * itself before touching views. Message.obj carries the LoadResult and the first argument is
     * null. With no stored callback the result is dropped once the progress is dismissed.
     */
    static void deliverResult(ThirdPartLogin login, LoadResult result) {
        login.activity.runOnUiThread(new LogoutTask(login));
        if (login.resultCallback != null) {
            Message msg = new Message();
            msg.obj = result;
            login.resultCallback.handle(null, msg);
        }

    }

    /**
     * Twitter flow: TwitterLogin.login calls back at once when a token pair is stored, or after
     * its dialog. fetchUser then runs on a worker thread, and a null user becomes an error result;
     * gender, email and birthday are sent empty.
     */
    public void loginTwitter(MessagePairCallback callback) {
        resultCallback = callback;
        final TwitterLogin twitter = new TwitterLogin();
        twitter.login(activity, new MessagePairCallback() {

            @Override
            public void handle(Message msg1, Message msg2) {
                showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LoadResult result = null;
                        User user = twitter.fetchUser();
                        if (user != null) {

                            result = MemberApi.register2("twitter#" + user.getId(), user.getName(), "", "", "", user.getProfileImageURL(), "twitter");
                            deliverResult(ThirdPartLogin.this, result);
                        } else {
                            result = NetworkClient.errorResult("can not get the current person");
                            deliverResult(ThirdPartLogin.this, result);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Instagram flow: InstagramDialog handles the OAuth step, and its callback starts the profile
     * request.
     */
    public void loginInstagram(MessagePairCallback callback) {
        resultCallback = callback;
        final ThirdPartMarker instagram = new ThirdPartMarker();
        MessagePairCallback oauthCallback = new MessagePairCallback() {

            @Override
            public void handle(Message msg1, Message msg2) {
                showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        LoadResult result = null;
                        JSONObject responseJsonObject = null;
                        // Fetch the profile of the user owning the stored Instagram token
                        // [Instagram] apiUrl names the API's address (a stand-in's on this machine); Instagram's own by default.
                        String api = ConfigManager.getInstance().getString("Instagram", "apiUrl");
                        // The configured base must end with "/" because "users/self" is appended
                        // directly; an empty config value falls back to the v1 base. The token
                        // comes from Instagram_Token and is empty when absent.
                        String url = (api.isEmpty() ? "https://api.instagram.com/v1/" : api) + "users/self?access_token="
                                + WFApp.getInstance().getDataPreferences().getString("Instagram_Token", "");
                        HttpRequest request = new HttpRequest(url);
                        request.get();
                        // A transport error or a body that isn't JSON leaves responseJsonObject
                        // null, which is reported below as the network-error string.
                        if (!request.hasError()) {
                            try {
                                responseJsonObject = new JSONObject(request.getResponseBody());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (responseJsonObject != null) {
                            try {
                                // Success needs a "meta" object whose code is 200; then data's id,
                                // username and profile_picture are registered. Any other response
                                // reports its error_message. If that field or a data field is
                                // missing, the JSONException lands in the catch as an unknown
                                // error.
                                if (responseJsonObject.has("meta")) {
                                    if (responseJsonObject.getJSONObject("meta").getInt("code") == 200) {
                                        JSONObject userJsonObject = responseJsonObject.getJSONObject("data");
                                        result = MemberApi.register2("instagram#" + userJsonObject.getString("id"), userJsonObject.getString("username"), "", "", "", userJsonObject.getString("profile_picture"), "instagram");
                                        deliverResult(ThirdPartLogin.this, result);
                                    } else {
                                        deliverResult(ThirdPartLogin.this, NetworkClient.errorResult(responseJsonObject.getString("error_message")));
                                    }
                                } else {
                                    deliverResult(ThirdPartLogin.this, NetworkClient.errorResult(responseJsonObject.getString("error_message")));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                deliverResult(ThirdPartLogin.this, NetworkClient.unknownErrorResult());
                            }
                        } else {
                            deliverResult(ThirdPartLogin.this, NetworkClient.errorResult(WFApp.getInstance().getString(R.string.wf_basic_network_error)));
                        }
                    }
                }).start();
            }
        };
        // Nothing is registered until the dialog invokes oauthCallback.
        new InstagramDialog(activity, oauthCallback).show();
    }

    /**
     * Posts the blocking progress display to the UI thread; the matching dismissal is the
     * LogoutTask posted by deliverResult.
     */
    public void showProgress() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                WFApp.getInstance().showBlockingProgress(activity, "", "", false);
            }
        });
    }

    /**
     * Only the Google delegate takes permission results, and only the request code is passed on.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (googlePlusLogin != null) {
            googlePlusLogin.handlePermissionResult(requestCode);
        }
    }

}
