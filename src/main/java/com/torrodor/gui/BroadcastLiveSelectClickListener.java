/*
 * Group counterpart of the page listener. On tap it records the group's name, id and target id in
 * the activity, and switches the live action to group privacy. It highlights only the tapped
 * group, clears every page row, and asks the activity to refresh its selection.
 */
package com.torrodor.gui;

import android.view.View;

import com.torrodor.live.FbGroup;

class BroadcastLiveSelectClickListener implements View.OnClickListener {

    final BroadcastLiveActivity activity;
    final FbGroup item;

    BroadcastLiveSelectClickListener(BroadcastLiveActivity activity, FbGroup item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // selectedGroupId is not written here; only the page handler sets it, so it keeps its
        // previous value.
        activity.groupType = -1;
        activity.liveName = item.getName();
        activity.selectedPageId = item.getId();
        activity.selectedTarget = item.getTargetId();
        this.activity.liveAction.setGroupPrivacy(true);

        int groupCount = activity.groupsContainer.getChildCount();
        for (int index = 0; index < groupCount; index++) {
            View groupView = activity.groupsContainer.getChildAt(index);
            groupView.setSelected(groupView == view);
        }

        int pageCount = activity.pagesContainer.getChildCount();
        for (int index = 0; index < pageCount; index++) {
            View pageView = activity.pagesContainer.getChildAt(index);
            pageView.setSelected(false);
        }

        view.setSelected(true);
        activity.refreshSelection();
    }
}
