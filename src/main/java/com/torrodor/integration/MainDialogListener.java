/*
 * Acts on items chosen in Main's common dialog by tag: "records" opens the live list activity,
 * "start" launches the live flow for the session's source type, and "home" goes back.
 */
package com.torrodor.integration;

import android.content.Intent;
import android.view.View;

import com.torrodor.gui.CommonDialog;
import com.galnovio.wonderfie.member.live.MyLiveActivity;

class MainDialogListener implements CommonDialog.DialogItemListener {
    final Main main;

    MainDialogListener(Main main) {
        this.main = main;
    }

    @Override
    public void onItemSelected(View view, String tag) {
        if ("records".equals(tag)) {
            main.startActivity(new Intent(main, MyLiveActivity.class));
        } else if ("start".equals(tag)) {
            // Source types 0 to 3 each pick a live launcher (0 Facebook, 1 YouTube, as the sessions
            // and LiveSession.publish number them). Any other type launches nothing.
            if (main.liveAction.getSourceType() == 0) {
                Main.launchFacebookLive(main);
            } else if (main.liveAction.getSourceType() == 1) {
                Main.launchYoutubeLive(main);
            } else if (main.liveAction.getSourceType() == 2) {
                main.startCustomLive();
            } else if (main.liveAction.getSourceType() == 3) {
                Main.launchRestreamLive(main);
            }
        } else if ("home".equals(tag)) {
            main.onBackPressed();
        }

        // The dialog is hidden after every selection, including a tag that none of the branches
        // match or a source type that launched nothing.
        main.dialogController.hide();
    }
}
