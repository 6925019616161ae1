/*
 * Reacts to camera mode changes on Main's screen. Plain mode changes reset face tracking and mark
 * the mode button. Face tracking mode changes update the alert bar and mode button, then show a
 * tip dialog for the mode, with a "(Resume)" prefix when state is not RESULT_OK, and start or stop
 * rotation polling. Mode 600 uses the IR tip and skips the connection check; modes 501 to 504 each
 * have their own tip.
 */
package com.torrodor.integration;

import android.app.Activity;
import android.view.View;

import com.torrodor.camare.GestureController;
import com.torrodor.camera.CameraControl;
import com.torrodor.ui.R;

class MainModeListener implements CameraControl.ModeListener {
    final Main main;

    MainModeListener(Main main) {
        this.main = main;
    }

    @Override
    public void onModeChanged(int mode) {
        // Mode 700 leaves face tracking and the mode button untouched.
        if (mode == 700) {
            return;
        }

        main.resetFaceTracking();
        Main.setModeButtonState(main, mode, false);
    }

    @Override
    public void onManualModeEntered() {
        Main.showTipDialog(main, main.getString(R.string.Manual_Mode),
                main.getString(R.string.Exit_manual_mode_by_taking_picture),
                com.torrodor.ui.R.drawable.allproj_menu_03_hover_selfie);
    }

    @Override
    public void onFaceTrackingModeChanged(int mode, int state) {
        // The record controller is reset for every mode, before any return below.
        main.recordController.reset();
        if (mode != 600) {
            // The alert bar is set up only when it is hidden, so a repeat call leaves an already
            // visible bar as it is; currentEv keeps the mode for ControlClickListener to reapply.
            if (main.alertBarContainer.getVisibility() == View.GONE) {
                main.alertBarContainer.setVisibility(View.VISIBLE);
                main.showPicMenu();
                main.faceTrackingIcon.setSelected(true);
                main.alertBarContainer.setTag("FaceTracking");
            }
            Main.setModeButtonState(main, mode, true);
            main.currentEv = mode;
        }

        // Without a connected device, any mode other than 600 ends here, so no tip is shown and
        // rotation polling stays as it was.
        if (!main.isDeviceConnected() && mode != 600) {
            main.showNotConnectedDialog();
            return;
        }

        // For example, mode 502 with state RESULT_OK shows the Couple_Mode tip, while any other
        // state titles it "(" + Resume + ")" followed by Couple_Mode.
        if (state == Activity.RESULT_OK) {
            if (mode != 600) {
                switch (mode) {
                    case 503:
                        Main.showTipDialog(main, main.getString(R.string.Auto_Mode),
                                main.getString(R.string.Auto_tracking_multiple_face),
                                com.torrodor.ui.R.drawable.gw_face_tracking_multi);
                        break;
                    case 501:
                        Main.showTipDialog(main, main.getString(R.string.Single_Mode),
                                main.getString(R.string.Auto_tracking_single_face),
                                com.torrodor.ui.R.drawable.gw_face_tracking_single);
                        break;
                    case 502:
                        Main.showTipDialog(main, main.getString(R.string.Couple_Mode),
                                main.getString(R.string.Auto_tracking_couple_face),
                                com.torrodor.ui.R.drawable.gw_face_tracking_double);
                        break;
                    case 504:
                        // Under RESULT_OK the 504 tip is skipped while the gesture controller
                        // runs; the resume branch below shows it regardless.
                        if (!GestureController.getInstance().isRunning()) {
                            Main.showTipDialog(main, main.getString(R.string.Tracking_Mode),
                                    main.getString(R.string.Tracking_single_face_only),
                                    com.torrodor.ui.R.drawable.gw_face_tracking_no_take);
                        }
                        break;
                    // Modes other than 501 to 504 and 600 show no tip but still reach the polling
                    // step.
                    default:
                        break;
                }
            } else {
                Main.showTipDialog(main, main.getString(R.string.IR_Mode),
                        main.getString(R.string.Auto_tracking_remotes_IR),
                        com.torrodor.ui.R.drawable.gw_face_tracking_ir);
            }
        } else if (mode != 600) {
            switch (mode) {
                case 503:
                    Main.showTipDialog(main, "("+ main.getString(R.string.Resume)+")" + main.getString(R.string.Auto_Mode),
                            main.getString(R.string.Auto_tracking_multiple_face),
                            com.torrodor.ui.R.drawable.gw_face_tracking_multi);
                    break;
                case 502:
                    Main.showTipDialog(main, "(" + main.getString(R.string.Resume)+")" + main.getString(R.string.Couple_Mode),
                            main.getString(R.string.Auto_tracking_couple_face),
                            com.torrodor.ui.R.drawable.gw_face_tracking_double);
                    break;
                case 501:
                    Main.showTipDialog(main, "("+main.getString(R.string.Resume)+")" + main.getString(R.string.Single_Mode),
                            main.getString(R.string.Auto_tracking_single_face),
                            com.torrodor.ui.R.drawable.gw_face_tracking_single);
                    break;
                case 504:
                    Main.showTipDialog(main, "(" + main.getString(R.string.Resume)+")" + main.getString(R.string.Tracking_Mode),
                            main.getString(R.string.Tracking_single_face_only),
                            com.torrodor.ui.R.drawable.gw_face_tracking_no_take);
                    break;
                default:
                    break;
            }
        } else {
            Main.showTipDialog(main, "("+main.getString(R.string.Resume)+")" + main.getString(R.string.IR_Mode),
                    main.getString(R.string.Auto_tracking_remotes_IR),
                    com.torrodor.ui.R.drawable.gw_face_tracking_ir);
        }

        // Polling stops for tracking modes 501 to 504 and starts for any other mode, 600 included.
        if (mode == 503
                || mode == 502
                || mode == 501
                || mode == 504) {
            main.stopRotationPolling();
        } else {
            main.startRotationPolling();
        }
    }
}
