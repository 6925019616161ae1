/*
 * Handles a tap on one page entry in the broadcast target list. It copies that account's name, id,
 * access token and target id into the activity's selection fields, and switches the live action to
 * page privacy. It then leaves the tapped view as the only highlighted row across both the pages
 * and groups containers, and asks the activity to refresh.
 */
package com.torrodor.gui;

import android.view.View;

import com.torrodor.live.FbAccount;

class BroadcastLiveItemClickListener implements View.OnClickListener {

    final BroadcastLiveActivity activity;
    final FbAccount item;

    BroadcastLiveItemClickListener(BroadcastLiveActivity activity, FbAccount item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // -1 is what the start callback later passes to setPrivacy when a page is the target.
        activity.groupType = -1;
        activity.liveName = item.getName();
        activity.selectedPageId = item.getId();
        // The access token goes into selectedGroupId, which the start callback hands to
        // setPageToken.
        activity.selectedGroupId = item.getAccessToken();
        activity.selectedTarget = item.getTargetId();
        this.activity.liveAction.setPagePrivacy(true);

        int pageCount = activity.pagesContainer.getChildCount();
        for (int index = 0; index < pageCount; index++) {
            View pageView = activity.pagesContainer.getChildAt(index);
            pageView.setSelected(pageView == view);
        }

        // Every group row is deselected, so only one target, page or group, stays highlighted.
        int groupCount = activity.groupsContainer.getChildCount();
        for (int index = 0; index < groupCount; index++) {
            View groupView = activity.groupsContainer.getChildAt(index);
            groupView.setSelected(false);
        }

        view.setSelected(true);
        activity.refreshSelection();
    }
}
