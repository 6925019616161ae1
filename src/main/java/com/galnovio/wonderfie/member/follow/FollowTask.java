/*
 * Runs off the UI thread to toggle whether the logged-in user follows one user. It mirrors the
 * result into the adapter's followedIds and then hands the button update to UiUpdater on the UI
 * thread.
 */
package com.galnovio.wonderfie.member.follow;

import android.widget.TextView;

import com.galnovio.wonderfie.member.cache.FollowDb;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.object.User;

class FollowTask implements Runnable {
	final FollowListAdapter adapter;
	final User user;
	final MemberLoginBaseActivity activity;
	final TextView view;

	FollowTask(FollowListAdapter adapter, User user, MemberLoginBaseActivity activity, TextView followBtn) {
		this.adapter = adapter;
		this.user = user;
		this.activity = activity;
		this.view = followBtn;
	}

	@Override
	public void run() {
		// Reads the current state from FollowDb and does the opposite: unfollows a followed user,
		// follows anyone else.
		if (new FollowDb().isFollowing(user.getUserId())) {
			new FollowDb().unfollow(activity, user.getUserId());
		} else {
			new FollowDb().follow(activity, user.getUserId());
		}
		// Reads the state again rather than trusting the toggle, so followedIds matches what
		// FollowDb reports even if the follow or unfollow call did not take effect.
		if (new FollowDb().isFollowing(user.getUserId())) {
			adapter.followedIds.add(user.getUserId());
		} else {
			adapter.followedIds.remove(user.getUserId());
		}
		// Views may only be touched on the UI thread, so the restyle is posted there.
		activity.runOnUiThread(new UiUpdater(this));
	}
}
