/*
 * Watches touches on a view of BookCommentActivity. When a finger lifts while the emoji panel is
 * open, it either shows the app download dialog or hides the panel and puts back the emoji switch
 * icon.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.MotionEvent;
import android.view.View;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfiebook.R;

class EmojiPanelTouchListener implements View.OnTouchListener {
    final BookCommentActivity activity;

    EmojiPanelTouchListener(BookCommentActivity activity) {
        this.activity = activity;
    }

    public boolean onTouch(View view, MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_UP) && (activity.emojiContainer.getVisibility() == View.VISIBLE)) {
            if (NetworkClient.isPaiDuoLaLoginDisabled()) {
                AppDownloadDialog dialog = new AppDownloadDialog(activity);
                dialog.show();
            } else {
                activity.emojiContainer.setVisibility(View.GONE);
                activity.faceSwitch.setImageResource(R.drawable.emoji_switch_emoji);
            }
        }
        // Returning false leaves the touch unconsumed, so the view still handles it as usual.
        return false;
    }
}
