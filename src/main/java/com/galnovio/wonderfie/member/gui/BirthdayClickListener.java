/*
 * Handles the confirm button of the birthday picker. It turns the chosen year and month into a
 * yyyyMM string and skips the request when this matches the stored value. Otherwise it uploads the
 * string through the profile activity's uploader; on success it refreshes the items and broadcasts
 * a birthday update.
 */
package com.galnovio.wonderfie.member.gui;

import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfiemember.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 修改出生日期点击事件
 */
class BirthdayClickListener implements CommonDialog.ButtonClickListener {

    final MemberProfile2Activity activity;

    final DatePicker birthPicker;

    BirthdayClickListener(MemberProfile2Activity activity, DatePicker birthPicker) {
        this.activity = activity;
        this.birthPicker = birthPicker;
    }

    @Override
    public void onClick(View v) {
        Calendar calendar = Calendar.getInstance();
        // The day is fixed at 1 because only year and month are kept; DatePicker and Calendar both
        // use zero-based months, so March 1990 gives year 1990 and month 2.
        calendar.set(birthPicker.getYear(), birthPicker.getMonth(), 1);
        Date date = calendar.getTime();
        // Locale.US keeps the digits ASCII; the example above formats to "199003".
        String birthYm = new SimpleDateFormat("yyyyMM", Locale.US).format(date);
        // No request is sent when the value equals the birth month stored in the session.
        if (TextUtils.isEmpty(birthYm) || birthYm.equals(MemberSession.getInstance().getBirthYm())) {
            return;
        }

        activity.showToastRes(R.string.ga_member_update_birth);
        LoadOptions options = new LoadOptions(birthYm);
        options.setForceRefresh(true);
        options.setShowLoading(true);
        MemberProfile2Activity.getUploader(activity).load(2019092402, options, new LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                if (result.hasError()) {
                    // On failure the activity shows the server message; the list is left as it
                    // was.
                    activity.showUpdateError(result.getMessage());
                } else {
                    activity.refreshItems();
                    WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.member_updatebirth", null);
                }
            }
        });
    }
}
