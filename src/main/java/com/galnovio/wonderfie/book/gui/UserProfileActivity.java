/*
 * Shows a user's profile: photo, name, follow button, chat entry, four counters and an album
 * fragment. readArguments reads the user from the intent and wires up the views. onResume binds
 * them, redraws the follow state from FollowDb and the counters from UserCountCache, and starts a
 * background load task. Taps go through one onClick by view id, leading to the following, follower
 * and liked lists, to chat, or to a follow task run on its own thread behind a blocking progress
 * dialog.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.FollowDb;
import com.galnovio.wonderfie.member.cache.UserCountCache;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.gui.UserFollowerActivity;
import com.galnovio.wonderfie.member.gui.UserFollowingActivity;
import com.galnovio.wonderfie.member.object.LiveStats;
import com.galnovio.wonderfie.member.object.User;

public class UserProfileActivity extends MemberLoginBaseActivity implements View.OnClickListener {
    
    /**
     * Profile user from the intent extra "user". Every handler reads it, so it must be present
     * before onResume.
     */
    User user;
    
    private UserPhotoView photoView;
    private TextView nameView;
    private TextView followButton;
    private View chatLayout;
    private TextView albumCountView;
    private TextView likeCountView;
    private TextView followingCountView;
    private TextView followerCountView;
    private View likeLayout;
    private View followingLayout;
    private View followerLayout;

    /**
     * Static helper that takes the activity. It skips the toast once the activity is finishing, so
     * a late error does not show over a closing screen.
     */
    static void showNetworkError(final UserProfileActivity activity) {
        if (!activity.isFinishing()) {
            Toast.makeText(activity, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On one's own profile, hides both follow and chat. Otherwise the label and background follow
     * FollowDb's local record, and chat is offered only while following.
     */
    final void updateFollowButton() {
        MemberSession session = MemberSession.getInstance();
        // equals is called on the session's user number only after isLogin has returned true.
        if (session.isLogin() && session.getUserNbr().equals(user.getUserId())){
            followButton.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
        } else {
            FollowDb db = new FollowDb();
            if (db.isFollowing(user.getUserId())) {
                followButton.setText(R.string.wf_follow_ing);
                followButton.setBackgroundResource(R.drawable.user_btn_follow);
                chatLayout.setVisibility(View.VISIBLE);
            } else {
                followButton.setText(R.string.wf_follow_add);
                followButton.setBackgroundResource(R.drawable.user_btn_not_follow);
                chatLayout.setVisibility(View.GONE);
            }
            // Made visible here so the button reappears if an earlier call hid it.
            followButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads cached counters for the user; with no cache entry, the views keep their current text.
     */
    final void refreshStats() {
        LiveStats stats = new UserCountCache().getUserCount(user.getUserId());
        if (stats != null) {
            albumCountView.setText(String.valueOf(stats.getShareCount()));
            followerCountView.setText(String.valueOf(stats.getViewCount()));
            followingCountView.setText(String.valueOf(stats.getLikeCount()));
            likeCountView.setText(String.valueOf(stats.getCommentCount()));
        }
    }
    
    @Override
    protected String getPageName() {
        return getString(R.string.ga_user_profile);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.user_profile;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_member_user_profile);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        user = getIntent().getParcelableExtra("user");
        
        photoView = (UserPhotoView) findViewById(R.id.iv_user);
        photoView.setClickable(false);
        
        nameView = (TextView) findViewById(R.id.tv_name);
        
        followButton = (TextView) findViewById(R.id.tv_follow);

        chatLayout = findViewById(R.id.ll_chat);
        
        albumCountView = (TextView) findViewById(R.id.tv_album);
        likeCountView = (TextView) findViewById(R.id.tv_like);
        followingCountView = (TextView) findViewById(R.id.tv_following);
        followerCountView = (TextView) findViewById(R.id.tv_follower);

        likeLayout = findViewById(R.id.like);
        followingLayout = findViewById(R.id.following);
        followerLayout = findViewById(R.id.follower);
        
        // The activity is the single listener for all five tappable views; onClick tells them
        // apart by id.
        followButton.setOnClickListener(this);
        chatLayout.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        followingLayout.setOnClickListener(this);
        followerLayout.setOnClickListener(this);
        
        // The album fragment is added only on a fresh start. After recreation the fragment manager
        // restores the one tagged user_album, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            UserAlbumFragment albumFragment = new UserAlbumFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, albumFragment, "user_album").commit();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Following needs login; a logged-out user gets the login options instead.
        if (viewId == R.id.tv_follow) {
            if (MemberSession.getInstance().isLogin()) {
                // The progress is shown before the follow task starts on a new thread, so the
                // request runs off the UI thread.
                WFApp.getInstance().showBlockingProgress(this, "", getString(R.string.wf_basic_loading), false);
                new Thread(new UserProfileFollowTask(this)).start();
            } else {
                showLoginOptions();
            }
        } else if (viewId == R.id.following) {
            ActivityLaunch launch = new ActivityLaunch();
            Bundle extras = new Bundle();
            extras.putParcelable("user", user);
            launch.setExtras(extras);
            startActivityByClass(launch, UserFollowingActivity.class);
        } else if (viewId == R.id.follower) {
            ActivityLaunch launch = new ActivityLaunch();
            Bundle extras = new Bundle();
            extras.putParcelable("user", user);
            launch.setExtras(extras);
            startActivityByClass(launch, UserFollowerActivity.class);
        } else if (viewId == R.id.like) {
            // On one's own profile, the liked list opens with no extras; for any other user, that
            // user is passed to the other-user liked list.
            if (MemberSession.getInstance().isLogin() && MemberSession.getInstance().getUserNbr().equals(user.getUserId())) {
                startActivityByClass(null, BookLikeListActivity.class);
            } else {
                ActivityLaunch launch = new ActivityLaunch();
                Bundle extras = new Bundle();
                extras.putParcelable("user", user);
                launch.setExtras(extras);
                startActivityByClass(launch, UserBookLikeListActivity.class);
            }
        } else if (viewId == R.id.ll_chat) {
            // Chat opens only when logged in and the profile is not one's own. It is started by
            // class name, with the user id as ChatId.
            if (MemberSession.getInstance().isLogin()
                    && !MemberSession.getInstance().getUserNbr().equals(user.getUserId())) {
                ActivityLaunch launch = new ActivityLaunch();
                Bundle extras = new Bundle();
                extras.putString("ChatId", user.getUserId());
                launch.setExtras(extras);
                startActivityByName(launch, "com.galnovio.wonderfiemsg.gui.ChatActivity");
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Redone on each resume so the profile reflects follow or cache changes made on other
        // screens; then UserProfileLoadTask runs on a new thread.
        photoView.bind(user, null);
        nameView.setText(user.getUserName());
        updateFollowButton();
        refreshStats();
        new Thread(new UserProfileLoadTask(this)).start();
    }
    
}
