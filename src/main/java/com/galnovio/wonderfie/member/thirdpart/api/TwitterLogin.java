/*
 * Keeps a Twitter OAuth token and secret in the app's data preferences and combines them with the
 * consumer key and secret from ThirdPartyConfig to build a twitter4j client. login shows
 * TwitterDialog only when no complete token pair is stored. fetchUser and postStatus each build a
 * fresh client from whatever loadToken returns. ThirdPartLogin.logout removes the same two keys.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.member.ThirdPartyConfig;
import com.galnovio.wonderfie.member.oauth.TwitterDialog;
import com.galnovio.wonderfie.member.oauth.OAuthDialog.ResultCallback;

import java.io.File;
import java.util.Map;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * twitter体系的统一操作
 */
public class TwitterLogin {

    /**
     * The key names must match loadToken, login and ThirdPartLogin.logout; commit writes
     * synchronously.
     */
    public static void saveToken(AccessToken accessToken) {
        SharedPreferences sharedPreferences = WFApp.getInstance().getDataPreferences();
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("twitter_Token", accessToken.getToken());
        edit.putString("twitter_TokenSecret", accessToken.getTokenSecret());
        edit.commit();
    }

    /**
     * Missing keys load as empty strings, so callers always get an AccessToken, even before any
     * login.
     */
    public static AccessToken loadToken() {
        SharedPreferences sharedPreferences = WFApp.getInstance().getDataPreferences();
        String token = sharedPreferences.getString("twitter_Token", "");
        String tokenSecret = sharedPreferences.getString("twitter_TokenSecret", "");

        return new AccessToken(token, tokenSecret);
    }

    /**
     * twitter.getId() asks for the authenticated user's id and showUser fetches that profile. Both
     * are network calls, so this runs off the UI thread. Any failure, including a missing or
     * rejected token, returns null.
     */
    public User fetchUser() {
        String consumerKey = ThirdPartyConfig.twitterAppKey;
        String consumerSecret = ThirdPartyConfig.twitterAppSecret;

        AccessToken accessToken = loadToken();

        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(consumerKey);
        builder.setOAuthConsumerSecret(consumerSecret);

        builder.setOAuthAccessToken(accessToken.getToken());
        builder.setOAuthAccessTokenSecret(accessToken.getTokenSecret());

        Configuration conf = builder.build();

        Twitter twitter = new TwitterFactory(conf).getInstance();

        try {
            return twitter.showUser(twitter.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void login(final Activity activity, final MessagePairCallback callback) {
        //判断是否有accessToken
        SharedPreferences sharedPreferences = WFApp.getInstance().getDataPreferences();
        String token = sharedPreferences.getString("twitter_Token", "");
        String tokenSecret = sharedPreferences.getString("twitter_TokenSecret", "");

        // Both token and secret must be non-empty; with only one stored, the dialog is shown
        // again.
        boolean haveToken = (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(tokenSecret));
        if (haveToken) {
            callback.handle(null, null);
        } else {
            // The dialog's result map is ignored and callback runs whenever onResult fires;
            // fetchUser later shows whether a usable token was saved.
            new TwitterDialog(activity, new ResultCallback() {

                @Override
                public void onResult(Map<String, Object> map) {
                    if (callback != null) {
                        callback.handle(null, null);
                    }
                }
            }).show();
        }
    }

    /**
     * Posts a tweet with the given text and, when picPath is non-empty, that file as media.
     * success and error are invoked synchronously on the calling thread with null arguments, and a
     * TwitterException goes to error.
     */
    public void postStatus(String status, String picPath, MessagePairCallback success, MessagePairCallback error) {

        String consumerKey = ThirdPartyConfig.twitterAppKey;
        String consumerSecret = ThirdPartyConfig.twitterAppSecret;

        AccessToken accessToken = loadToken();
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(consumerKey);
        builder.setOAuthConsumerSecret(consumerSecret);
        builder.setOAuthAccessToken(accessToken.getToken());
        builder.setOAuthAccessTokenSecret(accessToken.getTokenSecret());

        Configuration conf = builder.build();

        Twitter twitter = new TwitterFactory(conf).getInstance();
        StatusUpdate stuts;
        try {
            stuts = new StatusUpdate(status);
            if (!TextUtils.isEmpty(picPath)) {
                stuts.media(new File(picPath));
            }
            twitter4j.Status status2 = twitter.updateStatus(stuts);
            if (status2 != null) {
                success.handle(null, null);
            } else {
                error.handle(null, null);
            }

        } catch (TwitterException e) {
            error.handle(null, null);
            e.printStackTrace();
        }
    }
}
