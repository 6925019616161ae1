/*
 * Toggles following of the profile's user: if the follow store says the user is already followed
 * it unfollows, otherwise it follows. Afterwards the UI thread refreshes the follow button and
 * stats and then dismisses the progress display, so the progress stays up until the views show the
 * new state.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.cache.FollowDb;

class UserProfileFollowTask implements Runnable {
    final UserProfileActivity activity;

    UserProfileFollowTask(UserProfileActivity userProfileActivity) {
        this.activity = userProfileActivity;
    }

    @Override
    public void run() {
        FollowDb followDb = new FollowDb();
        if (followDb.isFollowing(this.activity.user.getUserId())) {
            followDb = new FollowDb();
            followDb.unfollow(this.activity, this.activity.user.getUserId());
        } else {
            followDb = new FollowDb();
            followDb.follow(this.activity, this.activity.user.getUserId());
        }
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserProfileFollowTask.this.activity.updateFollowButton();
                UserProfileFollowTask.this.activity.refreshStats();
                WFApp.getInstance().dismissProgress();
            }
        });
    }
}
