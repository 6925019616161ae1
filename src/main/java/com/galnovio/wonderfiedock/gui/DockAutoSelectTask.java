/*
 * Flags the list activity as scanning, waits 500 ms on its handler, then connects, passing true,
 * to the lone scanned dock if exactly one name was found and either the saved-docks filter is off
 * or the saved models contain it.
 */
package com.galnovio.wonderfiedock.gui;

import com.galnovio.wonderfiedock.model.DockManager;

final class DockAutoSelectTask implements Runnable {

    final DockListActivity activity;

    DockAutoSelectTask(DockListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.setScanning(true);
        // Connect automatically when exactly one dock was found
        this.activity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(activity.scannedNames.size() == 1) {
                    String name = activity.scannedNames.get(0);
                    if(!activity.myDocksEnabled || DockManager.getInstance().loadMyModels().contains(name)) {
                        activity.connectDock(name, true);
                    }
                }
                // Reached in every case, so scanning ends even when nothing connects.
                activity.setScanning(false);
            }
        }, 500);
    }
}
