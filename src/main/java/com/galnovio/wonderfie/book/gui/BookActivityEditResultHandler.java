/*
 * Handles a loaded result in the book reader by opening the free combination edit screen with
 * request code 1000. The extras come from the result plus the book id and the current page index.
 * An error only shows a toast.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.widget.Toast;

import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class BookActivityEditResultHandler implements LoadCallback {
    final BookActivity activity;
    BookActivityEditResultHandler(final BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(LoadResult result) {
        if (result.hasError()) {
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            Bundle bundle = (Bundle) result.getData();
            // A missing bundle is replaced by an empty one, so the keys below can always be added.
            if (bundle == null) {
                bundle = new Bundle();
            }
            // fromReader marks this launch as coming from the reader; album_seq carries the book
            // id.
            bundle.putBoolean("fromReader", true);
            bundle.putInt("album_seq", activity.book.getBookId());
            bundle.putInt("index", activity.currentIndex);
            ActivityLaunch launch = new ActivityLaunch();
            launch.setExtras(bundle);
            launch.setRequestCode(1000);
            activity.startActivityByClass(launch, FreeCombMagEditActivity.class);
        }
    }
}
