/*
 * Handles the result of a remote delete of broadcast records. On success it hides the progress
 * dialog, then removes the deleted records from the activity's item list and refreshes the list;
 * on failure it hides the progress and shows a short toast.
 */
package com.galnovio.wonderfie.member.live;

import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.cache.LiveRemote;
import com.galnovio.wonderfiemember.R;

import java.util.List;

class BroadcastDeleteCallback implements LiveRemote.DeleteLiveCallback {
    final List records;
    final BroadcastLiveRecordActivity activity;
    BroadcastDeleteCallback(BroadcastLiveRecordActivity activity, List records) {
        this.activity = activity;
        this.records = records;
    }

    @Override
    public void onSuccess() {
        WFApp.getInstance().dismissProgress();
        // Locking activity.items keeps this removal and refresh from interleaving with page loads,
        // which append to the same list under the same lock.
        synchronized (activity.items) {
            activity.items.removeAll(records);
            BroadcastLiveRecordActivity.refreshList(activity);
        }
    }

    @Override
    public void onFailure() {
        WFApp.getInstance().dismissProgress();
        Toast.makeText(activity, R.string.wf_live_delete_failed, Toast.LENGTH_SHORT).show();
    }
}
