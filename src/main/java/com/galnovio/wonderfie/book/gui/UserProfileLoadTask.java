/*
 * Loads what the profile screen needs in three steps: the user record, the user's counts and, for
 * a logged-in member, the follow list. Each step that succeeds or fails posts its own UI update,
 * and a step that returns false does not skip the later ones.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.cache.UserCountCache;
import com.galnovio.wonderfie.member.cache.FollowDb;

class UserProfileLoadTask implements Runnable {
    final UserProfileActivity activity;

    UserProfileLoadTask(UserProfileActivity userProfileActivity) {
        this.activity = userProfileActivity;
    }

    @Override
    public void run() {
        UserCache userCache = new UserCache();
        // Only fetch the user from the server when it isn't cached yet
        if (userCache.getUser(this.activity.user.getUserId()) == null && !userCache.refreshUser(this.activity, this.activity.user)) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserProfileActivity.showNetworkError(UserProfileLoadTask.this.activity);
                }
            });
        }
        // Stats are refreshed only when the count fetch returns true.
        if (new UserCountCache().fetchUserCount(this.activity, this.activity.user.getUserId())) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserProfileLoadTask.this.activity.refreshStats();
                }
            });
        }
        if (MemberSession.getInstance().isLogin()) {
            FollowDb followDb = new FollowDb();
            new FollowDb();
            // The follow list is synced only while the member's "myfollow_finish_" preference flag
            // is false; the key ends in the member number, so member 42 reads myfollow_finish_42.
            if (!WFApp.getInstance().getDataPreferences().getBoolean(new StringBuilder().append("myfollow_finish_").append(MemberSession.getInstance().getUserNbr()).toString(), false) && followDb.syncFollows()) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserProfileLoadTask.this.activity.updateFollowButton();
                    }
                });
            }
        }
    }
}
