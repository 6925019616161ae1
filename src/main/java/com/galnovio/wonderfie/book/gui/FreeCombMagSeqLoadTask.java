/*
 * Background task that picks a book name for the list fragment. It takes a random title from the
 * magazine's own detail, or from the detail with seq 1 when that gives nothing. The name is stored
 * in fragment.bookName and may be null.
 */
package com.galnovio.wonderfie.book.gui;

import android.text.TextUtils;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.source.mag.MagDetail;
import com.galnovio.wonderfie.source.mag.MagDetailDao;

class FreeCombMagSeqLoadTask implements Runnable {

    final FreeCombMagListFragment fragment;

    FreeCombMagSeqLoadTask(final FreeCombMagListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        String bookName = null;
        int bookSeq = fragment.magazine.getSeq();

        // A non-positive seq, or a detached fragment, skips the first lookup.
        if (!(bookSeq <= 0 || fragment.getActivity() == null)) {
            MagDetail magDetail = MagDetailDao.fetchMagDetail((BaseActivity) fragment.getActivity(), bookSeq);
            if (magDetail != null) {
                bookName = JsonUtils.pickRandomItem(magDetail.getTitle());
            }
        }

        // Fall back to the detail with seq 1
        if (TextUtils.isEmpty(bookName)){
            // Skipped when seq is already 1, since that detail was just tried. For example, seq 5
            // with no usable title tries 5 and then 1.
            if (bookSeq != 1 && (fragment.getActivity() != null)) {
                MagDetail magDetail = MagDetailDao.fetchMagDetail((BaseActivity) fragment.getActivity(), 1);
                if (magDetail != null) {
                    bookName = JsonUtils.pickRandomItem(magDetail.getTitle());
                }
            }
        }

        fragment.bookName = bookName;
    }
}
