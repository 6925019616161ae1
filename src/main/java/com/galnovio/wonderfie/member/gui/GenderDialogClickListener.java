/*
 * Handles a choice in the gender dialog on the profile activity. It maps the picked index to a
 * gender code and skips the request when that equals the session's value. Otherwise it uploads the
 * code and, on success, refreshes the items and broadcasts a gender update.
 */
package com.galnovio.wonderfie.member.gui;

import android.content.DialogInterface;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfiemember.R;

/**
 * 修改性别点击事件
 */
class GenderDialogClickListener implements DialogInterface.OnClickListener {

    final MemberProfile2Activity activity;

    GenderDialogClickListener(MemberProfile2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Index 0 maps to "M" and any other index to "F"; for example, which = 1 gives "F".
        final String gender = which == 0 ? "M" : "F";
        // Picking the current gender sends nothing.
        if (gender.equals(MemberSession.getInstance().getGender())) {
            return;
        }

        activity.showToastRes(R.string.ga_member_update_gender);
        LoadOptions options = new LoadOptions(gender);
        options.setForceRefresh(true);
        options.setShowLoading(true);
        MemberProfile2Activity.getUploader(activity).load(2019051001, options, new LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                if (result.hasError()) {
                    // On failure the activity shows the server message and the items are not
                    // refreshed.
                    activity.showUpdateError(result.getMessage());
                } else {
                    activity.refreshItems();
                    WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.member_updategender", null);
                }
            }
        });
    }
}
