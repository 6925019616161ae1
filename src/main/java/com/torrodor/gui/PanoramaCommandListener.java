/*
 * Advances the panorama capture whenever a dock packet with code 210 arrives; isPacketHandled
 * returns false for every packet.
 */
package com.torrodor.gui;

import app.bluetooth.DockController;

class PanoramaCommandListener implements DockController.PacketListener {
    final PanoramaActivity activity;

    PanoramaCommandListener(PanoramaActivity panoramaActivity) {
        activity = panoramaActivity;
    }

    @Override
    public boolean isPacketHandled(byte[] packet) {
        return false;
    }

    @Override
    public void onPacket(int code, byte[] packet) {
        if (code == 210) {
            activity.advanceCapture();
        }
    }
}
