/*
 * Saves the book title and public-sharing choice from the edit dialog: it skips the request when
 * nothing changed, otherwise sends the book, new name and checkbox state through the shelf loader
 * with forced refresh and a loading indicator, and on success updates the activity's title.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfiebook.R;

import java.util.HashMap;
import java.util.Map;

class BookTitleSaveClickListener implements CommonDialog.ButtonClickListener {

    final BookActivity activity;
    final EditText editText;
    final CheckBox checkBox;

    BookTitleSaveClickListener(final BookActivity activity, final EditText editText, final CheckBox checkBox) {
        this.activity = activity;
        this.editText = editText;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(final View v) {
        final String title = editText.getText().toString();
        // Both values must match for the early return; e.g. the same title with the checkbox
        // toggled still sends a request, and a null bookTitle never equals the text, so that case
        // always saves.
        if (title.equals(activity.bookTitle) && checkBox.isChecked() == activity.book.isPublicAllowed()) {
            return;
        }

        ScreenUtils.showKeyboard();

        // The keys "book", "name" and "sharePublicAllowed" are what the shelf loader receives for
        // this request code.
        final Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("book", activity.book);
        dataMap.put("name", title);
        dataMap.put("sharePublicAllowed", checkBox.isChecked());

        final LoadOptions updateLoadOptions = new LoadOptions(dataMap);
        updateLoadOptions.setForceRefresh(true);
        updateLoadOptions.setShowLoading(true);

        // 更新书名与公开设置
        activity.getShelfLoader().load(2014101101, updateLoadOptions, new LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                // bookTitle changes only on success, so after a failed save the next comparison
                // still uses the old title.
                if (!result.hasError()) {

                    activity.bookTitle = title;
                    activity.setTitle3(activity.bookTitle);

                    activity.showToastRes(R.string.ga_bookbasic_view_titleAndPer);
                } else {
                    Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
