/*
 * Posts the text in the comment box as a new comment when send is tapped, checking login first.
 */
package com.galnovio.wonderfie.book.gui;

import android.text.TextUtils;
import android.view.View;

import com.galnovio.wonderfie.member.MemberSession;

class CommentSendClickListener implements View.OnClickListener {
    final BookCommentActivity activity;

    CommentSendClickListener(BookCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // A guest is shown the login options instead, and the typed text stays in the box.
        if (!MemberSession.getInstance().isLogin()) {
            activity.showLoginOptions();
            return;
        }
        String comment = activity.commentEdit.getText().toString();
        // Only null or zero-length text is skipped; text of spaces alone is still posted.
        if (TextUtils.isEmpty(comment)) {
            return;
        }
        BookCommentActivity.postComment(activity, comment);
    }
}
