/*
 * Finishes the panorama activity on every dock packet except codes 61 and 92; isPacketHandled
 * returns false for every packet.
 */
package com.torrodor.gui;

import app.bluetooth.DockController;

class PanoramaExitListener implements DockController.PacketListener {
    final PanoramaActivity activity;

    PanoramaExitListener(PanoramaActivity panoramaActivity) {
        activity = panoramaActivity;
    }

    @Override
    public boolean isPacketHandled(byte[] packet) {
        return false;
    }

    @Override
    public void onPacket(int code, byte[] packet) {
        // The negated test is true for code 61 or 92, so code 61 returns here while code 210
        // reaches finish.
        if (!(code != 61 && code != 92))
            return;
        activity.finish();
    }
}
