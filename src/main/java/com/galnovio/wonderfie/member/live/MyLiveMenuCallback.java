/*
 * Supplies the edit action bar for the fragment's live list, with two buttons: id 100 selects
 * every record and id 101 deletes the selected ones. Deletion gathers the selected records, shows
 * a blocking progress and passes their ids to the local database, with a callback that refreshes
 * or reports failure. Cancelling hands control back to the fragment to leave select mode.
 */
package com.galnovio.wonderfie.member.live;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.MenuEntry;
import com.galnovio.wonderfie.member.cache.LiveDb;
import com.galnovio.wonderfiemember.R;

import java.util.ArrayList;

class MyLiveMenuCallback extends BaseFragment.EditActionBar {
    final MyLiveFragment fragment;

    MyLiveMenuCallback(MyLiveFragment fragment) {
        // EditActionBar is an inner class of BaseFragment, so its constructor needs an enclosing
        // fragment instance, supplied with this qualified super call.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void initEditButtons() {
        // Runs from EditActionBar's constructor, before the fragment field is set.
        addEditButton(new MenuEntry(100, WFApp.getInstance().getString(R.string.wf_basic_select_all), 0));
        addEditButton(new MenuEntry(101, WFApp.getInstance().getString(R.string.wf_basic_delete), 0));
    }

    @Override
    public void onEditCancel() {
        MyLiveFragment.exitSelectMode(fragment);
    }

    @Override
    public void onEditButtonClick(int i) {
        // Putting each record under its liveId makes repeated select-all presses overwrite rather
        // than duplicate entries.
        if (i == 100) {
            for (LiveVideo item : fragment.adapter.getRecords()) {
                fragment.selectedItems.put(item.liveId, item);
            }
            fragment.adapter.notifyDataSetChanged();
        } else if (i == 101) {
            final ArrayList<LiveVideo> toDeleteItems = new ArrayList<>();
            // Reads values in key order through keyAt, because the selection map is keyed by
            // liveId rather than indexed by position.
            for (int j = 0; j < fragment.selectedItems.size(); j++) {
                toDeleteItems.add(fragment.selectedItems.get(fragment.selectedItems.keyAt(j)));
            }
            WFApp.getInstance().showBlockingProgress(fragment.getActivity(), "", "", true);
            ArrayList<Integer> liveIds = new ArrayList<>();
            for (LiveVideo item : toDeleteItems) {
                liveIds.add(Integer.valueOf(item.liveId));
            }
            // The selection map is left as it is here; only the delete callback's refresh follows.
            LiveDb.deleteLocalLives(liveIds, new MyLiveDeleteCallback(fragment));
        }
    }
}
