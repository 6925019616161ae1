/*
 * Handles bytes received from the dock for the Connect screen. Each packet is examined on the UI
 * thread and also passed unchanged to connectHelper.sendData on the calling thread. A 6-byte
 * packet matching commandCode3 counts as the dock's connected acknowledgement: it sends an
 * analytics event, switches the dock image to the connected picture for the product type, cancels
 * the dock poll and retry tasks and starts the session. A 6-byte packet whose first three bytes
 * equal commandCode5 is only logged.
 */
package com.torrodor.device;

import app.bluetooth.BluetoothController;
import app.bluetooth.CommandCodes;
import app.device2.ProductConfig;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.manager.Analytics;

import java.util.Arrays;

class DockDataCallback implements BluetoothController.DockDataListener {

    final Connect activity;

    DockDataCallback(Connect activity) {
        this.activity = activity;
    }

    @Override
    public void onData(final byte[] data) {
        // Once the activity is finishing, packets are dropped entirely: no UI work and no
        // forwarding.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (data != null && data.length > 0) {
                        // Only 6-byte packets are examined; shorter or longer ones are still
                        // forwarded below.
                        if (data.length == 6) {
                            // The first three bytes, compared whole against commandCode5;
                            // commandCode3 is tested by CommandCodes.matches on the full packet.
                            byte[] command = Arrays.copyOf(data, 3);
                            if (CommandCodes.matches(data, CommandCodes.commandCode3)) {
                                activity.log("DOCK_SERV_CONNECTED_ACK");
                                if (activity.dockConnection != null) {
                                    Analytics.getInstance()
                                            .sendEventByResId(
                                                    R.string.ga_gw_category_connect,
                                                    R.string.ga_gw_action_connect_dock,
                                                    activity.dockConnection.getSelectedName());
                                }
                                if (activity.dockImage != null) {
                                    activity.refreshStatusViews();
                                    // The first product check that matches picks the image, and
                                    // any product none of them match gets the genie picture.
                                    if (ProductConfig.isSelfieStick(activity.deviceType)) {
                                        activity.dockImage.setImageResource(R.drawable.allproj_magicwand_device_connect);
                                    } else if (ProductConfig.isFiebot(activity.deviceType)) {
                                        activity.dockImage.setImageResource(R.drawable.allproj_device_dock_connect);
                                    } else if (ProductConfig.isGimbalD1(activity.deviceType)) {
                                        activity.dockImage.setImageResource(R.drawable.allproj_device_gimbal_biaxial_connect);
                                    } else if (ProductConfig.isGimbalProduct(activity.deviceType)) {
                                        activity.dockImage.setImageResource(R.drawable.allproj_device_gimbal_connect);
                                    } else {
                                        activity.dockImage.setImageResource(R.drawable.allproj_device_genie_connect);
                                    }
                                }
                                // Both pending tasks are removed before the session starts so they
                                // cannot fire after the acknowledgement.
                                activity.handler.removeCallbacks(activity.dockPollTask);
                                activity.handler.removeCallbacks(activity.retryTask);
                                Connect.startSession(activity);
                            } else if (Arrays.equals(command, CommandCodes.commandCode5)) {
                                activity.log("DOCK_SERV_START_INIT_DONE");
                            }
                        }
                    }
                }
            });

            // Runs on the calling thread, possibly before the posted UI work, and shares the same
            // array with that task.
            activity.connectHelper.sendData(data);
        }
    }
}
