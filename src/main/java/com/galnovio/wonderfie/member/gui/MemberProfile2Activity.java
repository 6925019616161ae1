/*
 * Shows the member profile as a vertical list of rows, rebuilt from MemberSession and
 * ConfigManager each time the screen resumes or data changes. buildItems fills the items list, and
 * refreshItems turns each item into a view inside ll_list. Each row's click listener opens an
 * editing dialog through a static show* helper. In the photo flow, result codes 500 and 501 send
 * the picked or captured image to FontHelper.cropImage with a new temp file; code 503 decodes that
 * temp file and uploads it through MemberRequestHandler. A successful upload refreshes the list
 * and broadcasts an update. A bind-mobile broadcast refreshes the list, and the logout button ends
 * every session and closes the screen.
 */
package com.galnovio.wonderfie.member.gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.torrodor.hohemstudiox.R;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.source.font.FontHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MemberProfile2Activity extends MemberLoginBaseActivity {

    /**
     * Assigned in readArguments, which must run before refreshItems uses it in onResume.
     */
    private LinearLayout itemContainer;

    /**
     * Set by createTempImageFile when a crop starts, and decoded when result 503 arrives.
     */
    private File tempImageFile;
    /**
     * Holds the MediaStore URI the camera writes to. It is set by openCamera, used for result 501
     * and cleared at 503.
     */
    private Uri cameraImageUri;

    /**
     * Cleared and refilled on every refresh. Both the rebuild and the view pass lock on this list.
     */
    protected final ArrayList<ProfileItem> items = new ArrayList<ProfileItem>();

    protected MemberRequestHandler uploader;

    /**
     * Keeps the open bind-mobile dialog referenced until the bind-mobile broadcast clears it.
     */
    private BindMobileDialog bindMobileTask;

    @Override
    protected int getContentViewRes() {
        return R.layout.member_profile2;
    }

    protected void showUpdateError(String error) {
        Toast.makeText(this, getString(R.string.wf_member_update_failed) + ":" + error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Row order is the screen order, and each row is paired with the row before it when views are
     * created, so inserting or moving entries changes what every later row receives.
     */
    protected void buildItems() {
        items.clear();

        items.add(new ImageItem2(getString(R.string.wf_member_photo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoDialog(MemberProfile2Activity.this);
            }
        }));
        items.add(new DividerItem());

        items.add(new TextItem(getString(R.string.wf_member_nickname), MemberSession.getInstance().getName(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNicknameDialog(MemberProfile2Activity.this);
            }
        }));
        items.add(new DividerItem());

        items.add(new TextItem(getString(R.string.wf_member_name), MemberSession.getInstance().getMemInfoField("real_name"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRealNameDialog(MemberProfile2Activity.this);
            }
        }));
        items.add(new DividerItem());

        //是否强制绑定手机号码
        String forceBindMobile = ConfigManager.getInstance().getString("Member", "forceBindMobile");
        // Only the exact string "true" turns on forced binding. When forced and already bound, the
        // row has no listener and its arrow is hidden, so it is read-only. When not bound, tapping
        // opens the bind dialog. Without forced binding, a read-only mobile row appears only when
        // the member info has a non-empty "mobile" field; otherwise there is no mobile row at all.
        if ("true".equals(forceBindMobile)) {
            if (MemberSession.getInstance().isMobileBound()) {
                items.add(new TextItem(getString(R.string.wf_member_mobile), MemberSession.getInstance().getBindMobile(), null));
            } else {
                items.add(new TextItem(getString(R.string.wf_member_mobile), MemberSession.getInstance().getBindMobile(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showBindMobileDialog(MemberProfile2Activity.this);
                    }
                }));
            }
        } else if (!TextUtils.isEmpty(MemberSession.getInstance().getMemInfoField("mobile"))) {
            items.add(new TextItem(getString(R.string.wf_member_mobile), MemberSession.getInstance().getMemInfoField("mobile"), null));
        }

        items.add(new SpaceItem());

        String gender = "";
        // Only "M" and "F" map to a label. Any other value, including null, shows an empty gender.
        if ("M".equals(MemberSession.getInstance().getGender())) {
            gender = getString(R.string.wf_member_gender_male);
        } else if ("F".equals(MemberSession.getInstance().getGender())) {
            gender = getString(R.string.wf_member_gender_female);
        }
        items.add(new TextItem(getString(R.string.wf_member_gender), gender, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGenderDialog(MemberProfile2Activity.this);
            }
        }));
        items.add(new DividerItem());

        String birthday_str = "";
        try {
            // The birth value is read as year*100+month, so 199005 becomes "1990-5" with no zero
            // padding. A zero, a negative value, null or a non-numeric value leaves the text
            // empty, because the parse exception is swallowed.
            int birthday = Integer.parseInt(MemberSession.getInstance().getBirthYm());
            if (birthday > 0) {
                birthday_str = (birthday / 100) + "-" + (birthday % 100);
            }
        } catch (Exception ex) {
        }
        items.add(new TextItem(getString(R.string.wf_member_birth), birthday_str, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBirthdayDialog(MemberProfile2Activity.this);
            }
        }));
    }

    final void refreshItems() {
        // The list is rebuilt under one lock and the views are built under a second lock, so
        // another thread could change items between the two blocks.
        synchronized (items) {
            buildItems();
        }
        synchronized (items) {
            itemContainer.removeAllViews();
            ProfileItem prevItem = null;
            for (ProfileItem item : items) {
                View v = item.createView(MemberProfile2Activity.this, itemContainer, prevItem);
                // A row that returns no view adds nothing to the screen, but it still becomes
                // prevItem for the next row.
                if (v != null) {
                    itemContainer.addView(v);
                }
                prevItem = item;
            }
        }
    }

    static void showPhotoDialog(final MemberProfile2Activity activity) {
        final String[] items = new String[]{activity.getString(R.string.wf_member_selectphoto_fromalbum), activity.getString(R.string.wf_member_selectphoto_takephoto)};
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getString(R.string.wf_member_head_chg));
        // The same label array shown in the dialog is handed to the listener, so it can tell which
        // option was tapped.
        alertDialogBuilder.setItems(items, new PhotoOptionClickListener(activity, items));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    static void showNicknameDialog(final MemberProfile2Activity activity) {
        CommonDialog dialog = new CommonDialog(activity);
        EditText et = new EditText(activity);
        String nickName = MemberSession.getInstance().getName();
        et.setText(nickName);
        // Places the cursor after the current nickname. This assumes getName() is not null.
        et.setSelection(nickName.length());
        dialog.setContent(et);
        dialog.setCancelable(false);
        dialog.setPositiveButton(android.R.string.ok, new NameChangeClickListener(activity, et));
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    static void showRealNameDialog(final MemberProfile2Activity activity) {
        CommonDialog dialog = new CommonDialog(activity);
        EditText et = new EditText(activity);
        String realName = MemberSession.getInstance().getMemInfoField("real_name");
        et.setText(realName);
        // The same applies to the "real_name" field: setSelection uses its length, so it is
        // expected to be non-null.
        et.setSelection(realName.length());
        dialog.setContent(et);
        dialog.setCancelable(false);
        dialog.setPositiveButton(android.R.string.ok, new RealNameClickListener(activity, et));
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    static void showBindMobileDialog(MemberProfile2Activity activity) {
        // Kept in a field so onBroadcastReceived can drop the dialog once binding completes.
        activity.bindMobileTask = new BindMobileDialog(activity);
        activity.bindMobileTask.show2();
    }

    static void showGenderDialog(final MemberProfile2Activity activity) {
        final String[] items = new String[]{activity.getString(R.string.wf_member_gender_male), activity.getString(R.string.wf_member_gender_female)};
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setItems(items, new GenderDialogClickListener(activity));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    static void showBirthdayDialog(final MemberProfile2Activity activity) {
        CommonDialog dialog = new CommonDialog(activity);
        DatePicker datePicker = new DatePicker(activity);
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);
        // Caps the picker at today, so future dates cannot be chosen.
        datePicker.setMaxDate(System.currentTimeMillis());
        int birtym = 0;
        try {
            birtym = Integer.parseInt(MemberSession.getInstance().getBirthYm());
        } catch (Exception ex) {
        }
        // The stored month is 1-based and DatePicker's is 0-based, so 199005 sets year 1990, month
        // index 4 and day 1. A missing or invalid value defaults to 1 January 1990.
        if (birtym > 0) {
            int year = birtym / 100;
            int month = (birtym % 100) - 1;
            datePicker.updateDate(year, month, 1);
        } else {
            datePicker.updateDate(1990, 0, 1);
        }

        try {
            // Hides the day spinner by looking up the platform's internal "day" id, so only year
            // and month are picked. If the id is 0 or the view is not found, the full date stays
            // visible, and any failure is only logged.
            int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
            if (dayId != 0) {
                View dayPicker = datePicker.findViewById(dayId);
                if (dayPicker != null) {
                    dayPicker.setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        dialog.setContent(datePicker);
        dialog.setCancelable(false);
        dialog.setPositiveButton(android.R.string.ok, new BirthdayClickListener(activity, datePicker));
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    // Lazily creates the request handler used for profile updates
    static MemberRequestHandler getUploader(MemberProfile2Activity activity) {
        // The 503 upload path creates the same field inline, so both paths share one handler per
        // activity.
        if (activity.uploader == null) {
            activity.uploader = new MemberRequestHandler(activity);
        }
        return activity.uploader;
    }

    @Override
    protected void registerFilters(IntentFilter filter) {
        // This action is the one onBroadcastReceived reacts to.
        addFilterAction("com.galnovio.wonderfie.action.bindmobile", filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up session changes made while another screen or dialog
        // was in front.
        refreshItems();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results of any request code are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 500) {
                // Assumes the returned intent carries the picked image URI. The URI and a new temp
                // file are passed to the crop helper.
                Uri uri = data.getData();
                FontHelper.cropImage(MemberProfile2Activity.this, uri, createTempImageFile(), 1, 1, 200, 200);

            } else if (requestCode == 501) {
                // The camera wrote the photo to the URI given as EXTRA_OUTPUT, so that saved URI
                // is used instead of the result intent.
                FontHelper.cropImage(MemberProfile2Activity.this, cameraImageUri, createTempImageFile(), 1, 1, 200, 200);

            } else if (requestCode == 503) {
                try {
                    cameraImageUri = null;
                    Bitmap bmp = BitmapFactory.decodeFile(tempImageFile.getAbsolutePath());
                    // A file that cannot be decoded is turned into an IOException so that it
                    // reaches the same error toast as other failures.
                    if (bmp == null) {
                        throw new IOException("decode failed");
                    }
                    // The decoded bitmap is sent as the request payload, with forced refresh and a
                    // loading indicator.
                    final LoadOptions options = new LoadOptions(bmp);
                    options.setForceRefresh(true);
                    options.setShowLoading(true);
                    if (uploader == null) {
                        uploader = new MemberRequestHandler(this);
                    }
                    uploader.load(2014111805, options, new LoadCallback() {
                        @Override
                        public void onLoaded(LoadResult result) {
                            // On success, the list is rebuilt and other screens are told through a
                            // broadcast that the photo changed.
                            if (result.hasError()) {
                                showUpdateError(result.getMessage());
                            } else {
                                refreshItems();
                                WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.member_updatephoto", null);
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showUpdateError(String.valueOf(ex.getMessage()));
                }
            }
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_member_info);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        itemContainer = (LinearLayout) findViewById(R.id.ll_list);
        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout runs in this order: the API logout, marking the session logged out, then
                // the third-party logout with a refresh callback. The activity finishes right away
                // without waiting for that callback.
                MemberProfile2Activity activity = MemberProfile2Activity.this;
                MemberApi.onLogout();
                MemberSession.getInstance().markLoggedOut();
                new ThirdPartLogin(activity).logout(new LoginRefreshCallback(activity));
                activity.finish();
            }
        });
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        String action = intent.getAction();
        Log.logWarning(MemberProfile2Activity.class, "action:" + intent.getAction());

        if ("com.galnovio.wonderfie.action.bindmobile".equals(action)) {
            // Drops the dialog reference, then rebuilds the rows so the mobile row reflects the
            // new binding.
            if (bindMobileTask != null) {
                bindMobileTask = null;
            }
            refreshItems();
        }
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_member_info);
    }

    /**
     * A row showing a title and the member avatar. The avatar comes from
     * NetworkClient.loadAvatarIfMissing, and the arrow is hidden when there is no click listener.
     */
    protected static class ImageItem2 extends ProfileItem {
        String title;
        View.OnClickListener clickListener;

        public ImageItem2(String t, View.OnClickListener l) {
            this.title = t;
            this.clickListener = l;
        }

        @Override
        public View createView(Context context, LinearLayout parent, ProfileItem prevItem) {
            View view = LayoutInflater.from(context).inflate(R.layout.member_profile2_item_image, parent, false);
            TextView title = (TextView) view.findViewById(android.R.id.title);
            title.setText(this.title);
            ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
            NetworkClient.loadAvatarIfMissing(icon);
            view.setOnClickListener(this.clickListener);

            if (this.clickListener == null) {
                view.findViewById(R.id.iv_arrow).setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * A title and value row. A null listener makes the row inert and hides its arrow.
     */
    protected static class TextItem extends ProfileItem {
        String title;
        String content;
        View.OnClickListener clickListener;

        public TextItem(String t, String c, View.OnClickListener l) {
            this.title = t;
            this.content = c;
            this.clickListener = l;
        }


        @Override
        public View createView(Context context, LinearLayout parent, ProfileItem prevItem) {
            View view = LayoutInflater.from(context).inflate(R.layout.member_profile2_item_text, parent, false);
            TextView title = (TextView) view.findViewById(android.R.id.title);
            title.setText(this.title);
            TextView content = (TextView) view.findViewById(android.R.id.content);
            content.setText(this.content);
            view.setOnClickListener(clickListener);
            if (this.clickListener == null) {
                view.findViewById(R.id.iv_arrow).setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * A 1dp line with 24dp side padding. The white background fills the padded edges, so the
     * divider colour shows only in the inset middle.
     */
    protected static class DividerItem extends ProfileItem {

        public DividerItem() {
        }

        @Override
        public View createView(Context context, LinearLayout parent, ProfileItem prevItem) {
            ImageView iv = new ImageView(context);
            iv.setBackgroundColor(Color.WHITE);
            iv.setImageDrawable(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
            int padding = JsonUtils.dpToPx(context, 24.0F);
            iv.setPadding(padding, 0, padding, 0);
            iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, JsonUtils.dpToPx(context, 1.0F)));
            return iv;
        }
    }

    /**
     * A blank 24dp gap that separates groups of rows.
     */
    protected static class SpaceItem extends ProfileItem {

        public SpaceItem() {
        }

        @Override
        public View createView(Context context, LinearLayout parent, ProfileItem prevItem) {
            View v = new View(context);
            v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, JsonUtils.dpToPx(context, 24.0F)));
            return v;
        }
    }

    /**
     * Every row type builds its own view. The subclasses here ignore prevItem.
     */
    protected static abstract class ProfileItem {
        public abstract View createView(Context context, LinearLayout parent, ProfileItem prevItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1000 matches the permission request in openCamera. The camera opens only if the
        // permission is now granted; a denial does nothing.
        if (requestCode == 1000) {
            if (PermissionUtils.hasPermission(MemberProfile2Activity.this, Manifest.permission.CAMERA)) {
                openCamera();
            }
        }
    }

    /**
     * Without the camera permission, this only requests it, and onRequestPermissionsResult calls
     * back in. With it, this inserts an empty MediaStore image titled with the current timestamp,
     * passes that URI as the camera output, and starts the capture with code 501. cameraImageUri
     * ends up null if the permission was missing or the insert or launch threw.
     */
    final void openCamera() {
        Uri cameraUri = null;
        boolean hasCameraPermission = PermissionUtils.hasPermission(MemberProfile2Activity.this, Manifest.permission.CAMERA);
        if (!hasCameraPermission) {
            PermissionUtils.requestPermission(MemberProfile2Activity.this, Manifest.permission.CAMERA, 1000);
        } else {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 動作
                String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat formatter = new SimpleDateFormat(DATETIME_FORMAT);
                String date = formatter.format(new Date());
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, date);
                Uri insertedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, insertedUri);
                startActivityForResult(intent, 501);
                cameraUri = insertedUri;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cameraImageUri = cameraUri;
    }

    /**
     * Creates a new file in the app's external cache directory and records it in tempImageFile. On
     * IOException, tempImageFile stays null and null is returned.
     */
    private Uri createTempImageFile() {
        try {
            tempImageFile = null;
            File tempFile = File.createTempFile("345", "", WFApp.getInstance().getExternalCacheDir());
            tempImageFile = tempFile;
            return Uri.fromFile(tempFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
