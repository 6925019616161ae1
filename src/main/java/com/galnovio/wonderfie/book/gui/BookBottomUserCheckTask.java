/*
 * Refreshes a user through the user cache on the thread that runs this task and, when that
 * succeeds and the fragment still has an activity and is attached, binds the user to the fragment
 * on the UI thread.
 */
package com.galnovio.wonderfie.book.gui;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;

class BookBottomUserCheckTask implements Runnable {
    final BookBottomFragment fragment;
    final UserCache memberService;
    final User user;

    BookBottomUserCheckTask(BookBottomFragment bookBottomFragment, UserCache userCache, User user) {
        this.fragment = bookBottomFragment;
        this.memberService = userCache;
        this.user = user;
    }

    @Override
    public void run() {
        // The refresh runs first, so a failed refresh skips the attachment checks and leaves the
        // view unchanged.
        if (this.memberService.refreshUser((BaseActivity) this.fragment.getActivity(), this.user) && this.fragment.getActivity() != null && !this.fragment.isDetached()) {
            this.fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BookBottomFragment.bindUser(BookBottomUserCheckTask.this.fragment, BookBottomUserCheckTask.this.user);
                }
            });
        }
    }
}
