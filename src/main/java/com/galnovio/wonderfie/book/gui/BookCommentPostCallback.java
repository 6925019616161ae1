/*
 * Handles the reply to posting a comment from the comment screen. On success it broadcasts a
 * comment-refresh action, clears the input, raises the shown count by one, replaces the list with
 * the returned comments, scrolls to the top and clears the input state; on error it only shows the
 * result's message.
 */
package com.galnovio.wonderfie.book.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.store.BookCounterHelper;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.List;

class BookCommentPostCallback implements LoadCallback {
    final BookCommentActivity activity;

    BookCommentPostCallback(BookCommentActivity bookCommentActivity) {
        this.activity = bookCommentActivity;
    }

    @Override
    public void onLoaded(LoadResult loadResult) {
        if (loadResult.hasError()) {
            Toast.makeText(this.activity, loadResult.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.book.comment.refresh", null);
        this.activity.commentEdit.setText("");
        BookCounter counter = BookCounterHelper.fetchCounter(this.activity.albumNbr);
        if (counter != null) {
            // With a cached counter the new count is its share count plus one, so a share count of
            // 7 shows 8.
            this.activity.countView.setText(String.valueOf(counter.getShareCount() + 1));
        } else {
            // No cached counter, so increase the number currently shown
            int count;
            try {
                // Text that is not a number, such as an empty view, counts as 0, so the view then
                // shows 1.
                count = Integer.parseInt(this.activity.countView.getText().toString().trim());
            } catch (NumberFormatException e) {
                count = 0;
            }
            this.activity.countView.setText(String.valueOf(count + 1));
        }
        this.activity.comments.clear();
        BookCommentActivity.showComments(this.activity, (List) loadResult.getData());
        this.activity.commentList.setSelection(0);
        BookCommentActivity.clearInputState(this.activity);
    }
}
