/*
 * Login hook that refreshes the local follow and live caches, while logout does nothing.
 */
package com.galnovio.wonderfie.member;

import com.galnovio.wonderfie.member.cache.FollowDb;
import com.galnovio.wonderfie.member.cache.LiveDb;

public class MemberTrigger implements IMemberTrigger {

	@Override
	public void loginSuccess() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs on a new thread so markLoggedIn does not wait, and follows sync before the
				// live list.
				new FollowDb().syncFollows();
				new LiveDb().syncLiveList();
			}
		}).start();
	}

	@Override
	public void logoutSuccess() {
	}

}
