/*
 * Shows a long toast with the saved-to-system message each time the load it is given to finishes,
 * whatever the result holds.
 */
package com.galnovio.wonderfie.book.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfiebook.R;

class BookActivitySaveResultHandler implements LoadCallback {
    final BookActivity activity;
    BookActivitySaveResultHandler(final BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(LoadResult result) {
        // LENGTH_LONG keeps this message up longer than the short toasts used elsewhere.
        Toast.makeText(activity, activity.getString(R.string.wf_myphoto_save_sys_succeed), Toast.LENGTH_LONG).show();
    }
}
