/*
 * Shows and edits the signed-in member's profile (name, avatar, password, storage usage and
 * counts), with every tap routed through one onClick switch. Storage usage is drawn first from a
 * cached JSON string, then from a forced load and from purchase broadcasts, all through
 * updateSpaceInfo. Counts come from UserCountCache: they are shown at once and re-fetched on a
 * background thread on each resume, guarded by the refreshing flag. Changing the avatar runs as a
 * chain of activity results: result 500 or the camera's 501 leads to a crop into a temp file, and
 * result 503 decodes that file and uploads it. The camera output Uri is saved and restored across
 * recreation so the chain survives it.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.UserCountCache;
import com.galnovio.wonderfie.member.object.LiveStats;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.payment.gui.WFPaymentActivity;
import com.galnovio.wonderfie.source.font.FontHelper;
import com.galnovio.wonderfie.view.MyImageView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberProfileFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Action broadcast with null extras after an avatar upload succeeds.
     */
    public static final String ACTION_MEMBER_UPDATE_PIC = "com.galnovio.wonderfie.action.member_updatephoto";

    private MyImageView avatarView;
    private LinearLayout passwordLayout;

    /**
     * Uri the camera writes into; it is saved under "photoUri" in onSaveInstanceState and restored
     * in onActivityCreated, so result 501 can still find it after the activity is recreated.
     */
    private Uri cameraPhotoUri;
    /**
     * Crop output file. Only createTempFileUri assigns it and result 503 decodes it, so a 503
     * needs an earlier 500 or 501 result in this same instance.
     */
    private File tempFile;
    private MemberRequestHandler memberApi;

    private TextView spaceUsedText;
    private TextView buySpaceText;
    private ProgressBar spaceProgress;

    /**
     * True while a background count fetch is running; it is written from both the UI thread and
     * the fetch thread.
     */
    private boolean refreshing = false;

    private TextView albumCountText;
    private TextView likeCountText;
    private TextView followingCountText;
    private TextView followerCountText;

    private View albumItem;
    private View likeItem;
    private View followingItem;
    private View followerItem;

    /**
     * Creates the request handler on first use, bound to the activity attached at that moment;
     * later calls reuse that instance.
     */
    final MemberRequestHandler getMemberApi() {
        if (memberApi == null) {
            memberApi = new MemberRequestHandler(getActivity());
        }
        return memberApi;
    }

    /**
     * Toasts the localized failure text, a colon and the message, e.g. "<failed text>:timeout".
     */
    static void showUpdateFailure(MemberProfileFragment fragment, String errorMessage) {
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.wf_member_update_failed) + ":" + errorMessage, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Writes the same name to both the header and the account row; the fragment's view must
	 * already exist.
	 */
	final void setUserName(String name){
		((TextView)getView().findViewById(R.id.tv_name)).setText(name);
		((TextView)getView().findViewById(R.id.tv_account_name)).setText(name);
	}

	/**
	 * Renders storage usage from JSON with "expire", "StorageUsed" (bytes as a string) and
	 * "StorageGb". A missing or malformed key throws inside the try, which abandons the rest of
	 * the update. The lock is buySpaceText itself, so loadSpaceInfo must have assigned it before
	 * any call, including one from a broadcast.
	 */
	final void updateSpaceInfo(JSONObject data) {
	    synchronized (buySpaceText) {
            try {
                String endTime = JsonUtils.getString(data, "expire", "");
                // An expire value containing "2099" leaves the buy text as it is; any other value
                // is inserted into the expiry string.
                if (!endTime.contains("2099")) {
                    buySpaceText.setText(getString(R.string.wf_member_space_expired, endTime));
                }
                long storageUsed = Long.valueOf(data.getString("StorageUsed"));
                double storageGb = data.getDouble("StorageGb");
                float showNum = storageUsed;
                String showUnit = "B";
                // Divides by 1024 at most three times, stepping B, K, M, G: 3221225472 bytes gives
                // 3145728 K, then 3072 M, then 3 G. A value of 1024 bytes or less stays in bytes.
                if (storageUsed > 1024) {
                    showNum = showNum / 1024;
                    showUnit = "K";
                    if (showNum > 1024) {
                        showNum = showNum / 1024;
                        showUnit = "M";
                    }
                    if (showNum > 1024) {
                        showNum = showNum / 1024;
                        showUnit = "G";
                    }
                }
                // Rounds to at most one decimal, e.g. 1536 bytes gives 1.5K. The parsed float is
                // printed, so a whole value keeps ".0", e.g. 2048 bytes shows as 2.0K.
                DecimalFormat df = new DecimalFormat("#.#");
                float value = Float.parseFloat(df.format(showNum));
                // Percent of the quota measured in GiB, e.g. 3221225472 bytes used with StorageGb
                // 10 gives 3221225472*100/10737418240 = 30.
                int progress = (int) ((float) storageUsed * 100.0F / (storageGb * 1024 * 1024 * 1024));
                Log.logDebug(getClass(), "progress:" + progress);
                spaceUsedText.setText(getString(R.string.wf_member_space_used, value + showUnit + "/" +
                        storageGb + "G"));
                spaceProgress.setProgress(progress);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
	}

	/**
	 * Binds the storage views and shows the last cached "member_space" JSON at once. It then
	 * starts a forced load whose result comes back through ProfileInfoCallback.
	 */
	private void loadSpaceInfo() {
	    spaceUsedText = (TextView) getView().findViewById(R.id.tv_space);
        buySpaceText = (TextView) getView().findViewById(R.id.tv_buy_space);
        spaceProgress = (ProgressBar) getView().findViewById(R.id.pb_space);
        spaceUsedText.setText(getString(R.string.wf_member_space_used, ""));
        String spaceInfo = WFApp.getInstance().getDataPreferences().getString("member_space", "");
        if (!TextUtils.isEmpty(spaceInfo)) {
            try {
                updateSpaceInfo(new JSONObject(spaceInfo));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        LoadOptions providMemberSpaceOptions = new LoadOptions();
        providMemberSpaceOptions.setForceRefresh(true);
        getMemberApi().load(2014120801, providMemberSpaceOptions, new ProfileInfoCallback(this));
    }

    /**
     * Creates an empty MediaStore image titled with the current time and asks the camera to write
     * into it under request code 501. If any step throws, cameraPhotoUri ends up null.
     */
    final void openCamera() {
        Uri imageUri = null;
        try {
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String time = dateFormat.format(new Date());
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, time);
            imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(openCameraIntent, 501);
        } catch (Exception e) {
            e.printStackTrace();
            imageUri = null;
        }
        cameraPhotoUri = imageUri;
    }

    /**
     * Shows whatever counts the cache already holds, then refreshes them off the UI thread. The
     * follower, following and like texts take the view, like and comment counts respectively.
     */
    private void refreshUserStats() {
        LiveStats stats = new UserCountCache().getUserCount(MemberSession.getInstance().getUserNbr());
        if (stats != null) {
            albumCountText.setText(String.valueOf(stats.getShareCount()));
            followerCountText.setText(String.valueOf(stats.getViewCount()));
            followingCountText.setText(String.valueOf(stats.getLikeCount()));
            likeCountText.setText(String.valueOf(stats.getCommentCount()));

        }

        // Stops overlapping fetches when onResume fires repeatedly. The flag is cleared whether or
        // not the fetch succeeded; after a success only once the re-entry has shown the new cache,
        // so the re-entry starts no fetch of its own.
        if (!refreshing) {
            refreshing = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The fetch runs on the worker thread. Only a true result redraws, and only
                    // while the fragment still has an activity.
                    if (new UserCountCache().fetchUserCount((BaseActivity) getActivity(), MemberSession.getInstance().getUserNbr())) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshUserStats();
                                    refreshing = false;
                                }
                            });
                            return;
                        }
                    }
                    // Reached when the fetch returns false or the fragment has lost its activity.
                    refreshing = false;
                }
            }).start();
        }
    }

    /**
     * Makes a fresh temp file in the app's external cache for the crop output and returns its file
     * Uri, or null if creation fails. tempFile is nulled first so that a failure does not leave
     * the previous file in place for result 503.
     */
    private Uri createTempFileUri() {
        Uri photoUri = null;
        try {
            tempFile = null;
            tempFile = File.createTempFile("345", "", WFApp.getInstance().getExternalCacheDir());
            photoUri = Uri.fromFile(tempFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return photoUri;
    }

    /**
     * Subscribes to the space-purchased action that onBroadcastReceived handles.
     */
    @Override
    protected void registerFilters(IntentFilter filter) {
        addFilterAction("com.galnovio.wonderfie.action.space.purchased", filter);
    }

    @Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            cameraPhotoUri =(Uri) savedInstanceState.getParcelable("photoUri");
        }
		avatarView = (MyImageView)getView().findViewById(R.id.iv_pic);
        // Applies the same radius, 100dp converted to pixels, to all four corners.
        int cornerSize = JsonUtils.dpToPx(getActivity(), 100.0F);
        avatarView.setCornerRadii(cornerSize, cornerSize, cornerSize, cornerSize);
		getView().findViewById(R.id.ll_back).setOnClickListener(this);
		getView().findViewById(R.id.ll_nickname).setOnClickListener(this);
		getView().findViewById(R.id.ll_changepic).setOnClickListener(this);
        getView().findViewById(R.id.ll_msg_settings).setOnClickListener(this);
		passwordLayout = (LinearLayout)getView().findViewById(R.id.ll_password);
		passwordLayout.setOnClickListener(this);
		getView().findViewById(R.id.ll_space).setOnClickListener(this);
		getView().findViewById(R.id.btn_logout).setOnClickListener(this);

        albumCountText = (TextView) getView().findViewById(R.id.tv_album);
        likeCountText = (TextView) getView().findViewById(R.id.tv_like);
        followerCountText = (TextView) getView().findViewById(R.id.tv_follower);
        followingCountText = (TextView) getView().findViewById(R.id.tv_following);

        albumItem = getView().findViewById(R.id.album);
        likeItem = getView().findViewById(R.id.like);
        followingItem = getView().findViewById(R.id.following);
        followerItem = getView().findViewById(R.id.follower);
        albumItem.setOnClickListener(this);
        likeItem.setOnClickListener(this);
        followingItem.setOnClickListener(this);
        followerItem.setOnClickListener(this);

        try {
            // Accounts from a third-party login get no password row.
            if (MemberSession.getInstance().isThirdPartyLogin()){
                passwordLayout.setVisibility(View.GONE);
            }
            setUserName(MemberSession.getInstance().getName());
            NetworkClient.loadAvatarIfMissing(avatarView);

            ((ImageView) getView().findViewById(R.id.iv_mstatus)).setImageResource(NetworkClient.getLoginIconRes());

            loadSpaceInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, so a cancelled step leaves the avatar and
        // the temp state unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // 500 takes the picked image from the result's data Uri and 501 takes the Uri stored
            // by openCamera. Both call cropImage with the same arguments and a new temp file Uri
            // as the output.
            if (requestCode == 500) {
                FontHelper.cropImage(getActivity(), data.getData(), createTempFileUri(), 1, 1, 200, 200);
            } else if (requestCode == 501) {
                FontHelper.cropImage(getActivity(), cameraPhotoUri, createTempFileUri(), 1, 1, 200, 200);
            } else if (requestCode == 503) {
                try {
                    // Clears the camera Uri once this result arrives, then decodes tempFile and
                    // uploads it with a loading indicator. A null tempFile throws, and the catch
                    // below handles it.
                    cameraPhotoUri = null;
                    final Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                    LoadOptions updatePhotoOption = new LoadOptions(bitmap);
                    updatePhotoOption.setForceRefresh(true);
                    updatePhotoOption.setShowLoading(true);
                    getMemberApi().load(2014111805, updatePhotoOption, new LoadCallback() {
                        @Override
                        public void onLoaded(LoadResult loadResult) {
                            // On failure the avatar is left as it was and a toast shows the
                            // message. On success the decoded bitmap is shown directly and the
                            // update action is broadcast.
                            if (loadResult.hasError()) {
                                showUpdateFailure(MemberProfileFragment.this, loadResult.getMessage());
                            } else {
                                avatarView.setImageBitmap(bitmap);
                                WFApp.getInstance().broadcastAction(ACTION_MEMBER_UPDATE_PIC, null);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			getActivity().finish();
			break;
		case R.id.ll_nickname:
			CommonDialog dialog = new CommonDialog(getActivity());
			final EditText editText = new EditText(getActivity());
			String nickname = MemberSession.getInstance().getName();
			editText.setText(nickname);
			// Puts the cursor after the current name.
			editText.setSelection(nickname.length());
			dialog.setContent(editText);
			// Back and outside taps do not close it; only its buttons do.
			dialog.setCancelable(false);
			dialog.setPositiveButton(android.R.string.ok, new ChangeNameClickListener(this, editText));
			dialog.setNegativeButton(android.R.string.cancel, null);
			dialog.show();
			break;
        case R.id.ll_msg_settings:
            startActivityByName(null, "com.galnovio.wonderfiemsg.gui.MsgSettingsActivity");
            break;
        case R.id.ll_changepic:
			final String[] picItems = {getString(R.string.wf_member_selectphoto_fromalbum), getString(R.string.wf_member_selectphoto_takephoto)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.wf_member_head_chg));
            // The listener receives the same array the dialog shows, with the album option first
            // and the camera option second.
            builder.setItems(picItems, new FragmentPhotoOptionClickListener(this, picItems));
            AlertDialog alertDialog = builder.create();
            alertDialog.setCancelable(true);
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
			break;
		case R.id.ll_password:
			CommonDialog passwordDialog = new CommonDialog(getActivity());
			passwordDialog.setCancelable(false);
			View passwordView = LayoutInflater.from(getActivity()).inflate(R.layout.member_changpwd, null);
			final EditText oldPassword = (EditText)passwordView.findViewById(R.id.et_old_pwd);
			final EditText newPassword = (EditText)passwordView.findViewById(R.id.et_new_pwd);
			final EditText cNewPassword = (EditText)passwordView.findViewById(R.id.et_confirm_pwd);
			final TextView tvErrorMsg = (TextView)passwordView.findViewById(R.id.tv_error);
			final ProgressBar pb = (ProgressBar)passwordView.findViewById(R.id.pb_loading);
			passwordDialog.setContent(passwordView);
			// The listener receives the three inputs, the error text, the progress bar and the
			// dialog itself.
			passwordDialog.setPositiveButtonWithDismiss(android.R.string.ok, new ChangePasswordClickListener(this, oldPassword, newPassword, cNewPassword, tvErrorMsg, pb, passwordDialog), false);
			passwordDialog.setNegativeButton(android.R.string.cancel, null);
			passwordDialog.show();
			break;
		case R.id.ll_space:
			showToastRes(R.string.ga_member_profile_buyspace);
			startActivityByClass(null, WFPaymentActivity.class);
			break;
		case R.id.btn_logout:
			// The host must be MemberProfileActivity, or the cast throws. The local logout and the
			// session flag change come before the third-party logout, and finish is called right
			// after that logout is invoked.
			MemberProfileActivity activity = (MemberProfileActivity) getActivity();
			MemberApi.onLogout();
			MemberSession.getInstance().markLoggedOut();
			new ThirdPartLogin(activity).logout(new LoginRefreshCallback(activity));
			getActivity().finish();
			break;
        // The following, follower and album screens receive the current user under "user"; the
        // like list gets no extras.
        case R.id.following:
            ActivityLaunch launch = new ActivityLaunch();
            Bundle bd = new Bundle();
            bd.putParcelable("user", User.getCurrentUser());
            launch.setExtras(bd);
            startActivityByClass(launch, UserFollowingActivity.class);
            break;
        case R.id.follower:
            ActivityLaunch flauch = new ActivityLaunch();
            Bundle bundle = new Bundle();
            bundle.putParcelable("user", User.getCurrentUser());
            flauch.setExtras(bundle);
            startActivityByClass(flauch, UserFollowerActivity.class);
            break;
        case R.id.like:
            startActivityByName(null, "com.galnovio.wonderfie.book.gui.BookLikeListActivity");
            break;
        case R.id.album:
            ActivityLaunch albumlaunch = new ActivityLaunch();
            Bundle albumbundle = new Bundle();
            albumbundle.putParcelable("user", User.getCurrentUser());
            albumlaunch.setExtras(albumbundle);
            startActivityByName(albumlaunch, "com.galnovio.wonderfie.book.gui.UserAlbumActivity");
            break;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Checks the camera permission again instead of reading grantResults, and opens the camera
        // only when it is held; a denial does nothing.
        if (requestCode == 1000) {
            if (PermissionUtils.hasPermission(getActivity(), "android.permission.CAMERA")) {
                openCamera();
            }
        }
    }

    @Override
    public void onResume(){
	    super.onResume();
	    // Runs on every resume, so returning from any launched screen redraws the counts.
	    refreshUserStats();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the camera Uri, possibly null, before the base call writes the rest of the state.
        outState.putParcelable("photoUri", cameraPhotoUri);
        super.onSaveInstanceState(outState);
        Log.logDebug(MemberProfileFragment.class, "onSaveInstanceState");
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        String action = intent.getAction();
        // Expects the purchase result as a JSON string in the "purchase_result" extra, in the
        // shape updateSpaceInfo reads. A malformed string is logged and ignored.
        if ("com.galnovio.wonderfie.action.space.purchased".equals(action)) {
            Bundle bundle = intent.getExtras();
            String result = bundle.getString("purchase_result");
            try {
                updateSpaceInfo(new JSONObject(result));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.member_profile;
    }


}
