/*
 * When the load finishes, the selection activity sets RESULT_OK and closes, whatever the
 * LoadResult holds, including an error.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class BookSelectResultListener implements LoadCallback {
    final BookSelectActivity owner;

    BookSelectResultListener(BookSelectActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onLoaded(LoadResult loadResult) {
        owner.setResult(Activity.RESULT_OK);
        owner.finish();
    }
}
