/*
 * Receives the outcome of deleting lives from the local database. Success hides the blocking
 * progress and refreshes the fragment's list. Failure hides the progress and shows a short
 * delete-failed toast on the fragment's activity.
 */
package com.galnovio.wonderfie.member.live;

import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.cache.LiveDb;
import com.galnovio.wonderfiemember.R;

class MyLiveDeleteCallback implements LiveDb.LocalDeleteCallback {
    final MyLiveFragment fragment;

    MyLiveDeleteCallback(MyLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        WFApp.getInstance().dismissProgress();
        fragment.refreshList();
    }

    @Override
    public void onFailure() {
        WFApp.getInstance().dismissProgress();
        Toast.makeText(fragment.getActivity(), R.string.wf_live_delete_failed, Toast.LENGTH_SHORT).show();
    }
}
