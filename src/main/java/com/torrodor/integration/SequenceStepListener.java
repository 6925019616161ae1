/*
 * Reacts to gimbal sequence positions on Main's handler: position 0 starts a recording session
 * with startValue, and position count - 1 stops tracking and shows the move fast dialog.
 */
package com.torrodor.integration;

import app.gimbal.GimbalSequencer;
import app.gimbal.PanTiltPose;

class SequenceStepListener implements GimbalSequencer.PositionListener {
    final Main main;
    final int startValue;
    final int count;

    SequenceStepListener(Main main, int startValue, int count) {
        this.main = main;
        this.startValue = startValue;
        this.count = count;
    }

    @Override
    public void onPositionChanged(final int position, PanTiltPose pose) {
        main.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With count 1, position 0 takes this branch, so the last-position branch never
                // runs; middle positions do nothing.
                if (position == 0) {
                    Main.startRecordingSession(main, startValue);
                } else {
                    if (position == count - 1) {
                        main.toggleTracking(false);
                        Main.showMoveFastDialog(main);
                    }
                }
            }
        });
    }
}
