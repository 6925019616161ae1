/*
 * Opens the tag selection screen for the list fragment. It passes the fragment's current tag seq
 * as tag_seq and sets request code 14110, so the result of this launch can be matched to it.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.View;

import com.galnovio.wonderfie.loader.ActivityLaunch;

class FreeCombMagTagClickListener implements View.OnClickListener {
    final FreeCombMagListFragment fragment;

    FreeCombMagTagClickListener(final FreeCombMagListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("tag_seq", fragment.tagSeq);
        ActivityLaunch activityLaunch = new ActivityLaunch();
        activityLaunch.setExtras(bundle);
        activityLaunch.setRequestCode(14110);
        fragment.startActivityByClass(activityLaunch, BookTagSelectActivity.class);
    }
}
