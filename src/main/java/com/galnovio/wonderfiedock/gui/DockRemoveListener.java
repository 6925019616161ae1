/*
 * Click handler bound to one dock name: it adds that name to the saved models in DockManager, then
 * has DockListActivity select the dock for the given activity.
 */
package com.galnovio.wonderfiedock.gui;

import android.view.View;

import com.galnovio.wonderfiedock.model.DockManager;

final class DockRemoveListener implements View.OnClickListener {

    final DockListActivity activity;
    final String dockName;

    DockRemoveListener(DockListActivity activity, String dockName) {
        this.activity = activity;
        this.dockName = dockName;
    }

    @Override
    public void onClick(View v) {
        DockManager.getInstance().addToMyModels(this.dockName);
        DockListActivity.selectDock(this.activity, this.dockName);
    }
}
