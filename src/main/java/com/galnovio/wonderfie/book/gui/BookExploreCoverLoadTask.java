/*
 * Picks share content for the detail screen in the background: it reads the MagDetail whose id is
 * the book's status, takes one random item from its path and falls back to the detail with id 1
 * when that gives nothing. The result is stored on the activity in onPostExecute, on the UI
 * thread.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.source.mag.MagDetail;
import com.galnovio.wonderfie.source.mag.MagDetailDao;

class BookExploreCoverLoadTask extends AsyncTask<Void, Void, String> {
    final BookExploreDetailActivity activity;

    BookExploreCoverLoadTask(BookExploreDetailActivity bookExploreDetailActivity) {
        this.activity = bookExploreDetailActivity;
    }

    @Override
    protected String doInBackground(Void[] voidArr) {
        String shareContent = null;
        int magId = this.activity.book.getStatus();
        // A status of zero or below skips the first lookup and goes straight to the fallback.
        if (magId > 0) {
            MagDetail magDetail = MagDetailDao.fetchMagDetail(this.activity, magId);
            if (magDetail != null) {
                shareContent = JsonUtils.pickRandomItem(magDetail.getPath());
            }
        }
        // Fall back to the first template when this one gives nothing
        if (TextUtils.isEmpty(shareContent) && magId != 1) {
            MagDetail fallbackDetail = MagDetailDao.fetchMagDetail(this.activity, 1);
            if (fallbackDetail != null) {
                shareContent = JsonUtils.pickRandomItem(fallbackDetail.getPath());
            }
        }
        return shareContent;
    }

    @Override
    protected void onPostExecute(String shareContent) {
        this.activity.shareContent = shareContent;
    }
}
