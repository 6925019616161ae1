/*
 * Receives one page of live records at a time. Each non-empty page is appended to the activity's
 * items under their lock, and the list is refreshed. Until the server reports the end, it bumps
 * pageNo and requests the next page, so pages are fetched one after another. At the end it marks
 * the activity idle and stops the refresh spinner; failures go to the activity's failure handler.
 */
package com.galnovio.wonderfie.member.live;

import com.galnovio.wonderfie.member.cache.LiveRemote;

import java.util.List;

class LiveListLoadCallback implements LiveRemote.LiveListCallback {
    final BroadcastLiveRecordActivity activity;
    LiveListLoadCallback(BroadcastLiveRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(List<LiveVideo> records, boolean endFlag) {
        if (records.size() > 0) {
            synchronized (activity.items) {
                activity.items.addAll(records);
            }
        }
        BroadcastLiveRecordActivity.refreshList(activity);
        if (endFlag) {
            activity.idle = true;
            activity.refreshLayout.setRefreshing(false);
        } else {
            activity.pageNo++;
            BroadcastLiveRecordActivity.loadNextPage(activity);
        }
    }

    @Override
    public void onFailure() {
        BroadcastLiveRecordActivity.onLoadFailed(activity);
    }
}
