/*
 * Opens the free combination main screen from the book reader with request code 1001 and no
 * fromReader flag. The result's bundle, or a new one when it is null, carries the book id and the
 * current index.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.widget.Toast;

import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class BookActivityResultHandler implements LoadCallback {
    final BookActivity activity;
    BookActivityResultHandler(final BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(LoadResult result) {
        // On error nothing is launched, and only the message from the result is shown.
        if (result.hasError()) {
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            Bundle bundle = (Bundle) result.getData();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putInt("album_seq", activity.book.getBookId());
            bundle.putInt("index", activity.currentIndex);
            ActivityLaunch launch = new ActivityLaunch();
            launch.setExtras(bundle);
            // 1001 differs from the 1000 used by the edit launch, so the two launches have
            // separate request codes.
            launch.setRequestCode(1001);
            activity.startActivityByClass(launch, FreeCombMagMainActivity.class);
        }
    }
}
