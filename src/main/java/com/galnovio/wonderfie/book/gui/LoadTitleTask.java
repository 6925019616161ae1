/*
 * On a background thread, picks a random title from a stored magazine detail and puts it in
 * activity.shareContent; book.getStatus() gives the detail's number, and detail 1 is tried when
 * that yields nothing.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.source.mag.MagDetail;
import com.galnovio.wonderfie.source.mag.MagDetailDao;

class LoadTitleTask extends AsyncTask<Void, Void, Void> {

    final BookActivity activity;

    LoadTitleTask(final BookActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(final Void[] params) {
        // With no book or a status of 0 or less the first lookup is skipped, e.g. status 0 goes
        // straight to detail 1.
        int magSeq = activity.book != null ? activity.book.getStatus() : 0;
        String title = null;
        if (magSeq > 0) {
            final MagDetail magDetail = MagDetailDao.fetchMagDetail(activity, magSeq);
            if (magDetail != null) {
                title = JsonUtils.pickRandomItem(magDetail.getTitle());
            }
        }
        // 没有标题时退回到第一个模板
        if (TextUtils.isEmpty(title) && magSeq != 1) {
            final MagDetail magDetail = MagDetailDao.fetchMagDetail(activity, 1);
            if (magDetail != null) {
                title = JsonUtils.pickRandomItem(magDetail.getTitle());
            }
        }
        // shareContent is written from the background thread and stays null when neither detail
        // yields a title.
        activity.shareContent = title;
        return null;
    }
}
