/*
 * Wraps the Facebook SDK for login and sharing from an Activity or a Fragment. registerCallbacks
 * creates the CallbackManager that every login and share call registers its callback on, so it
 * must run first. The host must forward onActivityResult here so that results reach those
 * callbacks. Share methods first check that the Facebook app is installed and that ShareDialog can
 * show the content type; if not, they show an error dialog whose dismissal reports onCancel, and
 * they return false. unregisterCallbacks detaches the login callback and stops the two trackers
 * created in registerCallbacks.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfiemember.R;

import java.util.Collections;
import java.util.List;

public class FBDelegate {

    /**
     * Parcelable holder of the four optional fields for a link share; fields left null are not set
     * on the ShareLinkContent. Setters return this so calls chain, e.g. new
     * Link().setContentUrl(u).setContentTitle(t).
     */
    public static class Link implements Parcelable {
        public static final Creator<Link> CREATOR = new Creator<Link>() {
            public Link createFromParcel(Parcel in) {
                return new Link(in);
            }

            public Link[] newArray(int size) {
                return new Link[size];
            }
        };
        private String contentUrl;
        private String contentTitle;
        private String contentDescription;
        private String imageUrl;

        public Link() {
        }

        public Link setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Link setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Link setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Link setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        @Override
        public int describeContents() {
            // 0 because the parcel holds only strings and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The four strings are written in a fixed order that Link(Parcel) reads back in the
            // same order; reordering one side without the other swaps the fields.
            dest.writeString(contentUrl);
            dest.writeString(contentTitle);
            dest.writeString(contentDescription);
            dest.writeString(imageUrl);
        }

        protected Link(Parcel in) {
            contentUrl = in.readString();
            contentTitle = in.readString();
            contentDescription = in.readString();
            imageUrl = in.readString();
        }
    }



    /**
     * Only the public_profile permission is requested by both login methods.
     */
    private List<String> readPermissions = Collections.singletonList("public_profile");

    /**
     * Null until registerCallbacks runs; login and share methods register on it and
     * onActivityResult feeds it, so all of them need registerCallbacks to have run first.
     */
    CallbackManager callbackManager;
    AccessTokenTracker accessTokenTracker;
    AccessToken accessToken;
    ProfileTracker profileTracker;

    /**
     * Default login callback registered by registerCallbacks; its handlers do nothing, so a login
     * result is dropped unless loginWithActivity or loginWithFragment has replaced it.
     */
    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {

        }
    };
    /**
     * Shows an error dialog with a single OK button. Any dismissal, by the button or otherwise,
     * calls callback.onCancel, so a failed share still ends the caller's callback flow; callback
     * must be non-null here.
     */
    private void showShareError(Context context, final FacebookCallback<Sharer.Result> callback) {
        CommonDialog dialog = new CommonDialog(context);
        dialog.setMessage(R.string.wf_member_share_fb_error);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onCancel();
            }
        });
        dialog.show();
    }
    /**
     * 判断FB Android是否安装
     */
    private boolean isFacebookAppInstalled(Context context) {
        return ScreenUtils.isAppInstalled(context, "com.facebook.katana");
    }

    /**
     * True only when the SDK holds a current access token that is still active.
     */
    public boolean isLoggedIn() {
        return AccessToken.isCurrentAccessTokenActive();
    }

    /**
     * The login result comes back through onActivityResult, then callbackManager, then the
     * caller's callback, registered here in place of the one from registerCallbacks.
     */
    public void loginWithActivity(Activity activity, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logIn(activity, readPermissions);
    }

    /**
     * Same flow as loginWithActivity, except that the fragment receives the login activity result.
     */
    public void loginWithFragment(Fragment fragment, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logIn(fragment, readPermissions);
    }

    /**
     * Clears the SDK's login state; the callbacks and trackers stay registered.
     */
    public void logOut2() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Must be called from the host's onActivityResult; the callbackManager routes the result to
     * whichever login or share callback is registered on it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void registerCallbacks() {
        // Replaces any previous manager, so callbacks registered on an older one no longer receive
        // results.
        callbackManager = CallbackManager.Factory.create();

        // Constructing the trackers starts them. Both handlers are empty, and unregisterCallbacks
        // stops the trackers.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {

            }
        };

        accessToken = AccessToken.getCurrentAccessToken();


        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(
                    Profile oldProfile,
                    Profile currentProfile) {

            }
        };
        isLoggedIn();

        // Sets the default callback; a later login call replaces it on the same manager.
        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
    }

    /**
     * Needs registerCallbacks to have run, because both trackers are dereferenced here.
     */
    public void unregisterCallbacks() {
        LoginManager.getInstance().unregisterCallback(callbackManager);

        accessTokenTracker.stopTracking();

        profileTracker.stopTracking();
    }

    /**
     * Returns false without sharing when the Facebook app is missing or the dialog cannot show
     * link content; the error dialog then reports onCancel. When it returns true, the outcome
     * reaches callback through onActivityResult.
     */
    public boolean shareLinkWithActivity(Activity activity, Link link, FacebookCallback<Sharer.Result> callback) {
        if (!isFacebookAppInstalled(activity) || !ShareDialog.canShow(ShareLinkContent.class)) {
            showShareError(activity, callback);
            return false;
        }
        ShareDialog dialog = new ShareDialog(activity);
        dialog.registerCallback(callbackManager, callback);

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();

        // Only non-null fields are set. The two URLs go through Uri.parse, while the title and
        // description are passed as strings.
        if (link.contentUrl != null)
            builder.setContentUrl(Uri.parse(link.contentUrl));
        if (link.imageUrl != null)
            builder.setImageUrl(Uri.parse(link.imageUrl));
        if (link.contentTitle != null)
            builder.setContentTitle(link.contentTitle);
        if (link.contentDescription != null)
            builder.setContentDescription(link.contentDescription);

        dialog.show(builder.build());
        return true;
    }

    /**
     * Fragment variant of shareLinkWithActivity. fragment.getContext() is used for the checks and
     * the error dialog, so the fragment must be attached.
     */
    public boolean shareLinkWithFragment(Fragment fragment, Link link, FacebookCallback<Sharer.Result> callback) {
        if (!isFacebookAppInstalled(fragment.getContext()) || !ShareDialog.canShow(ShareLinkContent.class)) {
            showShareError(fragment.getContext(), callback);
            return false;
        }
        ShareDialog dialog = new ShareDialog(fragment);
        dialog.registerCallback(callbackManager, callback);

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();

        if (link.contentUrl != null)
            builder.setContentUrl(Uri.parse(link.contentUrl));
        if (link.imageUrl != null)
            builder.setImageUrl(Uri.parse(link.imageUrl));
        if (link.contentTitle != null)
            builder.setContentTitle(link.contentTitle);
        if (link.contentDescription != null)
            builder.setContentDescription(link.contentDescription);

        dialog.show(builder.build());
        return true;
    }

    /**
     * Shares one bitmap as photo content, with the same checks, error path and return value as the
     * link share.
     */
    public boolean shareBitmapWithActivity(Activity activity, Bitmap image, FacebookCallback<Sharer.Result> callback) {
        if (!isFacebookAppInstalled(activity) || !ShareDialog.canShow(SharePhotoContent.class)) {
            showShareError(activity, callback);
            return false;
        }
        ShareDialog dialog = new ShareDialog(activity);
        dialog.registerCallback(callbackManager, callback);

        // A single photo built from the bitmap is the only item in the content.
        SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();

        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

        dialog.show(content);
        return true;
    }

    /**
     * Fragment variant of shareBitmapWithActivity; fragment.getContext() is used for the checks
     * and the error dialog.
     */
    public boolean shareBitmapWithFragment(Fragment fragment, Bitmap image, FacebookCallback<Sharer.Result> callback) {
        if (!isFacebookAppInstalled(fragment.getContext()) || !ShareDialog.canShow(SharePhotoContent.class)) {
            showShareError(fragment.getContext(), callback);
            return false;
        }
        ShareDialog dialog = new ShareDialog(fragment);
        dialog.registerCallback(callbackManager, callback);

        SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();

        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

        dialog.show(content);
        return true;
    }
}
