/*
 * Flips the follow state in FollowDb for the user id of the book's owner: unfollow if already
 * following, follow otherwise. It then refreshes the follow button and dismisses the app-wide
 * progress indicator on the UI thread.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.cache.FollowDb;
import com.galnovio.wonderfie.member.object.User;

class BookBottomFavoriteTask implements Runnable {
    final BookBottomFragment owner;

    BookBottomFavoriteTask(BookBottomFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        User user = owner.book.getOwner();

        if (new FollowDb().isFollowing(user.getUserId())) {
            new FollowDb().unfollow((BaseActivity) owner.getActivity(),
                    user.getUserId());
        } else {
            new FollowDb().follow((BaseActivity) owner.getActivity(),
                    user.getUserId());
        }

        // When the fragment has no activity, the UI step is skipped, so neither the button refresh
        // nor the progress dismissal happens here.
        if (owner.getActivity() != null) {
            owner.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    owner.updateFollowButton();
                    WFApp.getInstance().dismissProgress();
                }
            });
        }
    }
}
