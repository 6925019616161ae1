/*
 * Round avatar view. Binding a User either loads the signed-in member's own avatar through
 * NetworkClient, or loads the user's image through an ImageLoader with a default-drawable
 * fallback. Tapping the view opens the member's own profile or the other user's profile screen.
 * The loader and default drawable are static, created by the first instance and shared by all
 * later ones.
 */
package com.galnovio.wonderfie.book.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.book.gui.UserProfileActivity;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiebook.R;

public class UserPhotoView extends MyImageView implements View.OnClickListener {
    private static ImageLoader photoLoader;
    private static Drawable defaultDrawable;
    private User user;

    public UserPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Applies the same 100dp radius to all four corners, converted to pixels for the screen
        // density.
        float r = JsonUtils.dpToPx(context, 100.0F);
        setCornerRadii(r, r, r, r);

        // Static fields are filled only once; later instances reuse the first context's drawable
        // and loader.
        if (defaultDrawable == null) {
            defaultDrawable = context.getResources().getDrawable(R.drawable.basic_ic_user_default_photo);
        }
        if (photoLoader == null) {
            photoLoader = new ImageLoader(FileStorage.userDir(), defaultDrawable, true);
        }

        setOnClickListener(this);
    }

    /**
     * Must be called before clicks do anything, since onClick returns while user is null. The
     * user's id is compared with the session's user number, and imgLoadCallBack is used only for
     * other users.
     */
    public void bind(User user, MessagePairCallback imgLoadCallBack) {
        this.user = user;

        String userId = MemberSession.getInstance().getUserNbr();
        if (user.getUserId().equals(userId)) {
            NetworkClient.loadUserAvatar(this);
        } else {
            // The value from getEmail is used as the image source; an empty value shows the
            // default drawable immediately.
            String photoUrl = user.getEmail();
            if (photoLoader != null && !TextUtils.isEmpty(photoUrl)) {
                photoLoader.displayImageWithListeners(photoUrl, this, imgLoadCallBack, null);
            } else {
                setImageDrawable(defaultDrawable);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (user == null) {
            return;
        }
        // Launches from the top activity tracked by ActivityStack; if there is none, the click is
        // ignored.
        BaseActivity activity = ActivityStack.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }

        String userId = MemberSession.getInstance().getUserNbr();
        if (user.getUserId().equals(userId)) {
            activity.startActivityByClass(null, MemberProfileActivity.class);
        } else {
            // Other users are passed as a Parcelable under the "user" key, for UserProfileActivity
            // to read.
            Bundle bundle = new Bundle();
            bundle.putParcelable("user", user);
            ActivityLaunch launch = new ActivityLaunch();
            launch.setExtras(bundle);
            activity.startActivityByClass(launch, UserProfileActivity.class);
        }
    }
}
