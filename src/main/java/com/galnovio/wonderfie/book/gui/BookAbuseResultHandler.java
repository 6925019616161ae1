/*
 * Receives the result of an abuse report. On error it shows the returned message; otherwise it
 * shows a success toast and closes the report screen.
 */
package com.galnovio.wonderfie.book.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfiebook.R;

class BookAbuseResultHandler implements LoadCallback {

    final BookAbuseActivity activity;
    
    BookAbuseResultHandler(final BookAbuseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(LoadResult result) {
        if (result.hasError()) {
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.wf_book_explore_abuse_success, Toast.LENGTH_SHORT).show();
            // The screen closes only on success, so after an error the user stays on it and can
            // send the report again.
            activity.finish();
        }
    }
    
}
