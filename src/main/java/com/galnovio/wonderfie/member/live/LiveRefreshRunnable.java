/*
 * Syncs the fragment's live list through its data source. When the sync returns a positive count
 * and the fragment still has an activity, it refreshes the list on the UI thread. Either way, it
 * finally clears the fragment's loaded flag.
 */
package com.galnovio.wonderfie.member.live;

import android.app.Activity;

class LiveRefreshRunnable implements Runnable {
    final MyLiveFragment fragment;
    LiveRefreshRunnable(MyLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Activity activity;
        if (fragment.dataSource.syncLiveList() > 0 && (activity = fragment.getActivity()) != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.refreshList();
                }
            });
        }
        fragment.loaded = false;
    }
}
