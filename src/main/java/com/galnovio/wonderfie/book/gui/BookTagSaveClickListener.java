/*
 * Saves the text from the tag dialog. An empty label, or one equal to the existing tag's label,
 * does nothing; a null tag means a new tag is added, and otherwise the tag is renamed. Either
 * change is followed by reloading the tag list.
 */
package com.galnovio.wonderfie.book.gui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galnovio.wonderfie.book.object.BookStats;
import com.galnovio.wonderfie.book.sync.BookTagSync;
import com.galnovio.wonderfie.dialog.CommonDialog;

import com.galnovio.wonderfiebook.R;

class BookTagSaveClickListener implements CommonDialog.ButtonClickListener {
    final BookTagActivity activity;
    final EditText editText;
    final BookStats tag;

    BookTagSaveClickListener(BookTagActivity bookTagActivity, EditText editText, BookStats bookStats) {
        this.activity = bookTagActivity;
        this.editText = editText;
        this.tag = bookStats;
    }

    @Override
    public void onClick(View view) {
        String label = this.editText.getText().toString();
        if (!TextUtils.isEmpty(label) && (this.tag == null || !label.equals(this.tag.getLabel()))) {
            if (this.tag == null) {
                // A new tag first schedules a tag sync, then is stored with the current time, and
                // the book picker opens for the id the store returns.
                BookTagSync.getInstance().scheduleRefresh(true);
                int tagId = this.activity.tagDao.addTag(label, System.currentTimeMillis());
                this.activity.openBookSelect(tagId, label);
                this.activity.showToastRes(R.string.ga_add);
            } else {
                this.activity.tagDao.renameTag(this.tag, label);
            }
            this.activity.loadTags();
        }
    }
}
