/*
 * Dialog button handler that submits a new display name typed into an EditText. Empty input is
 * ignored. Otherwise it shows a toast and sends the name through the activity's uploader,
 * requesting a forced refresh with a loading indicator. On success it refreshes the profile items
 * and broadcasts the member_updatename action app-wide. On error it passes the result's message to
 * showUpdateError.
 */
package com.galnovio.wonderfie.member.gui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfiemember.R;

class NameChangeClickListener implements CommonDialog.ButtonClickListener{
    private final MemberProfile2Activity activity;
    private final EditText nameInput;

    NameChangeClickListener(MemberProfile2Activity activity, EditText nameInput) {
        this.activity = activity;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(View v) {
        String name = nameInput.getText().toString();
        // An empty name sends no request and shows no toast or message.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        activity.showToastRes(R.string.ga_member_profile_changename);
        LoadOptions options = new LoadOptions(name);
        options.setForceRefresh(true);
        options.setShowLoading(true);
        MemberProfile2Activity.getUploader(activity).load(2014111803, options, new LoadCallback() {

            @Override
            public void onLoaded(LoadResult result) {
                // The callback reaches the activity through the captured field, so it runs even if
                // the dialog has already closed.
                if (result.hasError()) {
                    activity.showUpdateError(result.getMessage());
                } else {
                    activity.refreshItems();
                    WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.member_updatename", null);
                }
            }

        });
    }
}
