/*
 * Lets a signed-in user set up a Facebook live broadcast. It switches between a login panel and a
 * description panel according to the member session and the access token's permissions, fills
 * lists of pages and groups, and records a privacy choice. It can show a camera preview and, while
 * resumed, scans Bluetooth for a matching dock and connects to it. readArguments builds every view
 * and listener, then picks a panel and starts loading. The loaded flags prevent duplicate list
 * requests, and the resumed flag stops scans and dock reconnects while paused.
 */
package com.torrodor.gui;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.BluetoothDeviceScanner;
import app.bluetooth.DockController;
import app.device2.DeviceModelChecker;
import app.device2.ProductConfig;

import com.facebook.AccessToken;
import com.torrodor.camera.CameraParams;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.PrefUtils;
import com.torrodor.live.FbAccount;
import com.torrodor.live.FbGroup;
import com.torrodor.live.LiveActionFb;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.gui.BindMobileDialog;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BroadcastLiveActivity extends MemberLoginBaseActivity {
	String description;
	String liveName;
	/**
	 * Privacy type as mapped by selectGroupType and refreshSelection: 0 public, 1 private, 2
	 * friends.
	 */
	int groupType = 0;

	/**
	 * Cleared to empty whenever the privacy type changes.
	 */
	String selectedPageId = "";
	String selectedGroupId = "";
	String selectedTarget = "";

	RelativeLayout loggedInLayout;
	RelativeLayout loginLayout;
	LinearLayout groupsContainer;
	private View groupsProgress;
	private View groupsEmpty;
	LinearLayout pagesContainer;
	private View pagesProgress;
	private View pagesEmpty;
	View descriptLayout;
	RelativeLayout rootLayout;
	CameraView cameraView;
	private ImageLoader imageLoader;
	private Drawable placeholderDrawable;
	LiveActionFb liveAction;

	private DockController liveHelper;
	private CameraParams cameraParams;

	/**
	 * Set to true before the asynchronous load starts, so repeated calls do not start a second
	 * request; cleared on reinitialise failure and in onUiRefresh, which allows a retry.
	 */
	private boolean pagesLoaded = false;
	private boolean groupsLoaded = false;
	private Handler mainHandler;
	/**
	 * True only between onResume and onPause; scanning and dock reconnects check it.
	 */
	private boolean resumed = false;
	private BluetoothDeviceScanner bluetoothScanner;

	/**
	 * Does nothing when finishing or paused. Any previous scanner is stopped before a new one is
	 * made, so only one scan runs.
	 */
	private void startBluetoothScan() {
		if (!isFinishing()) {
			if (this.resumed) {
				if (this.bluetoothScanner != null) {
					this.bluetoothScanner.stopScan();
				}
				this.bluetoothScanner = new BluetoothDeviceScanner(this, ProductConfig.getChoiceProduct(this));
				this.bluetoothScanner.setListener(new BluetoothDeviceScanner.ScanListener() {
					// This starts at zero, so the first matching device is acted on at once.
					private long lastActionTime;

					// Connects to the first matching dock found, at most once per second
					@Override
					public void onDevicesUpdated(Map<String, BluetoothDevice> normal, Map<String, BluetoothDevice> ble) {
						// When the dock connection exists but is not connected, it searches for a
						// device; when it is null or already connected, scanning stops.
						if (liveHelper.getDockConnection() != null && !liveHelper.getDockConnection().connected) {
							if (!isFinishing() && resumed) {
								for (Map.Entry<String, BluetoothDevice> foEntry : normal.entrySet() ) {
									// Checked again on every device, so a pause or finish partway
									// through stops the loop.
									if (isFinishing() || (! resumed)) {
										break;
									}
									BluetoothDevice device = foEntry.getValue();
									// Only the classic device map is searched, never the ble one.
									// The one-second throttle means a match at 5000 ms followed by
									// another at 5600 ms skips the second.
									if (DeviceModelChecker.matchesDevice(BroadcastLiveActivity.this, ProductConfig.getChoiceProduct(BroadcastLiveActivity.this), device) && System.currentTimeMillis() - lastActionTime > 1000L) {
										lastActionTime = System.currentTimeMillis();
										liveHelper.getDockConnection().connect(device, "1");
										liveHelper.getDockConnection().setSelectedName(DockController.getDeviceName(BroadcastLiveActivity.this, device));
										// Stores the chosen dock's address and name.
										PrefUtils.savePreference(BroadcastLiveActivity.this, "TorroDor", "Select_Dock_Address", device.getAddress(), false);
										DockController.saveDeviceName(BroadcastLiveActivity.this, liveHelper.getDockConnection().getSelectedName(), device.getAddress());
										// Returning after the first attempt ensures at most one
										// connect per update.
										return;
									}
								}
							}
						} else {
							BroadcastLiveActivity.this.bluetoothScanner.stopScan();
						}
					}

					@Override
					public void onScanReady() {
					}

					@Override
					public void onScanUnavailable(boolean bluetoothUnsupported, boolean permissionDenied, boolean bluetoothDisabled) {
					}
				});
				this.bluetoothScanner.startScan();
			}

		}
	}

	/**
	 * Reinitialises liveAction, then requests groups; a null or empty result shows the empty
	 * message instead of the list. If reinitialising fails, the flag is cleared so a later call
	 * can try again.
	 */
	private void loadGroups() {
		if(!groupsLoaded){
			groupsContainer.removeAllViews();
			groupsProgress.setVisibility(View.VISIBLE);
			groupsLoaded = true;
			liveAction.reinitialize(new LiveActionFb.ResetCallback() {
				@Override
				public void onSuccess() {
					liveAction.loadGroups(new LiveActionFb.GroupsCallback() {
						@Override
						public void onGroupsLoaded(List<FbGroup> groups) {
							groupsProgress.setVisibility(View.GONE);

							if(groups == null ||groups.size() == 0){
								groupsContainer.setVisibility(View.GONE);
								groupsEmpty.setVisibility(View.VISIBLE);

							}else{
								BroadcastLiveActivity.showGroups(BroadcastLiveActivity.this,groups);
								groupsContainer.setVisibility(View.VISIBLE);
								groupsEmpty.setVisibility(View.GONE);
							}
						}
					});
				}

				@Override
				public void onFailure(int resId) {
					groupsLoaded = false;
					groupsProgress.setVisibility(View.GONE);
					groupsContainer.setVisibility(View.GONE);
					groupsEmpty.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private void loadPages() {
		if(!pagesLoaded){
			pagesContainer.removeAllViews();
			pagesProgress.setVisibility(View.VISIBLE);
			pagesLoaded = true;
			liveAction.reinitialize(new LiveActionFb.ResetCallback() {
				@Override
				public void onSuccess() {
					liveAction.loadAccounts(new LiveActionFb.AccountsCallback() {
						@Override
						public void onAccountsLoaded(List<FbAccount> accounts) {
							pagesProgress.setVisibility(View.GONE);

							if(accounts == null || accounts.size() == 0){
								pagesContainer.setVisibility(View.GONE);
								pagesEmpty.setVisibility(View.VISIBLE);
							}else{
								BroadcastLiveActivity.showPages(BroadcastLiveActivity.this,accounts);
								pagesContainer.setVisibility(View.VISIBLE);
								pagesEmpty.setVisibility(View.GONE);
							}
						}
					});
				}

				@Override
				public void onFailure(int resId) {
					pagesLoaded = false;
					pagesProgress.setVisibility(View.GONE);
					pagesContainer.setVisibility(View.GONE);
					pagesEmpty.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Clears all three privacy indicators, then selects the one for groupType; any other value
	 * leaves all unselected. The loads at the end do nothing if the lists are already loaded.
	 */
	final void refreshSelection() {
		findViewById(R.id.ivPublicSelect).setSelected(false);
		findViewById(R.id.ivFriendSelect).setSelected(false);
		findViewById(R.id.ivPrivateSelect).setSelected(false);
		switch (this.groupType) {
			case 0:
			findViewById(R.id.ivPublicSelect).setSelected(true);
			break;
			case 1:
			findViewById(R.id.ivPrivateSelect).setSelected(true);
			break;
			case 2:
			findViewById(R.id.ivFriendSelect).setSelected(true);
			break;
		}
		loadPages();
		loadGroups();
	}
	
	/**
	 * Once the description panel is visible and permissions hold, only the selection is refreshed.
	 */
	final void refreshLayouts() {
		if (descriptLayout.getVisibility() == View.VISIBLE && hasPublishPermissions()) {
			refreshSelection();
			return;
		}
		
		//refresh login/unlogin layouts
		loggedInLayout.setVisibility(View.GONE);
		loginLayout.setVisibility(View.GONE);
		
		// The profile name is only cleared, in the logged-out branch.
		TextView tvProfileName = loggedInLayout.findViewById(R.id.ivProfileName);

		// The recursive call finds the description panel visible with permissions held, takes the
		// early branch into refreshSelection and stops there, so recursion goes one level deep.
		// The logged-in panel stays hidden in both branches.
		if (hasPublishPermissions()) {
			descriptLayout.setVisibility(View.VISIBLE);
			loggedInLayout.setVisibility(View.GONE);
			refreshLayouts();
		} else {
			descriptLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
			tvProfileName.setText("");
		}
	}

	/**
	 * An unknown view id keeps the current type but still clears the chosen page, group and
	 * target, deselects every row in both lists, and refreshes.
	 */
	static void selectGroupType(BroadcastLiveActivity activity, int groupTypeRes) {
		if (groupTypeRes == R.id.privateGroup) {
			activity.groupType = 1;
		} else if (groupTypeRes == R.id.publicGroup) {
			activity.groupType = 0;
		} else if (groupTypeRes == R.id.friendGroup) {
			activity.groupType = 2;
		}
		activity.selectedPageId = "";
		activity.selectedGroupId = "";
		activity.selectedTarget = "";
		int childCount = activity.pagesContainer.getChildCount();
		int i = 0;
		for (i = 0; i < childCount; i++) {
			activity.pagesContainer.getChildAt(i).setSelected(false);
		}
		int groupCount = activity.groupsContainer.getChildCount();
		for (i = 0; i < groupCount; i++) {
			activity.groupsContainer.getChildAt(i).setSelected(false);
		}
		activity.refreshSelection();
	}

	/**
	 * Replaces the page rows with one inflated row per account. The icon loads from the picture
	 * URL when an image loader exists and the URL is non-empty; otherwise it uses the grey
	 * placeholder.
	 */
	static void showPages(BroadcastLiveActivity activity, List<FbAccount> accounts) {
		activity.pagesContainer.removeAllViews();


		for (FbAccount account : accounts) {
			View itemView = LayoutInflater.from(activity).inflate(R.layout.broadcast_live_dialog_fb_obj_item, activity.pagesContainer, false);
			ImageView imageView = itemView.findViewById(android.R.id.icon);
			String pictureUrl = account.getPictureUrl();

			if (activity.imageLoader != null && (!TextUtils.isEmpty(pictureUrl))) {
				activity.imageLoader.displayImage(pictureUrl, imageView, null);
			} else {
				imageView.setImageDrawable(activity.placeholderDrawable);
			}

			TextView tvTitle = itemView.findViewById(android.R.id.title);
			tvTitle.setText(account.getName());
            activity.pagesContainer.addView(itemView);
			itemView.setOnClickListener(new BroadcastLiveItemClickListener(activity, account));
		}
	}

	/**
	 * Builds the group rows the same way as showPages, and adds the same open-group string to
	 * every row's second text line.
	 */
	static void showGroups(BroadcastLiveActivity activity, List<FbGroup> groups) {
		activity.groupsContainer.removeAllViews();
		for (FbGroup group : groups) {
			View itemView = LayoutInflater.from(activity).inflate(R.layout.broadcast_live_dialog_fb_obj_item, activity.groupsContainer, false);
			ImageView imageView = itemView.findViewById(android.R.id.icon);
			String pictureUrl = group.getPictureUrl();

			if (activity.imageLoader != null && (!TextUtils.isEmpty(pictureUrl))) {
				activity.imageLoader.displayImage(pictureUrl, imageView, null);
			} else {
				imageView.setImageDrawable(activity.placeholderDrawable);
			}

			TextView tvTitle = itemView.findViewById(android.R.id.title);
			tvTitle.setText(group.getName());

			TextView tvText1 = itemView.findViewById(android.R.id.text1);
			tvText1.setText(com.torrodor.ui.R.string.gw_live_group_open);

			activity.groupsContainer.addView(itemView);
			itemView.setOnClickListener(new BroadcastLiveSelectClickListener(activity, group));
		}
	}

	/**
	 * Reinitialises liveAction and passes the outcome to a start callback bound to this activity.
	 */
	static void fetchLiveTargets(BroadcastLiveActivity activity) {
		activity.liveAction.reinitialize(new BroadcastLiveStartCallback(activity));
	}

	/**
	 * Missing permissions log the user out of Facebook and switch to the login panel. Returning
	 * false tells callers to skip loading lists.
	 */
	final boolean ensureLogin() {
		if(hasPublishPermissions()){
			return true;
		}else{
			logoutFacebook();
			refreshLayouts();
			return false;
		}
	}

	/**
	 * Requires a logged-in member session, an active access token and all five named permissions;
	 * lacking any one returns false.
	 */
	public boolean hasPublishPermissions(){
		if(!MemberSession.getInstance().isLogin()){
			return false;
		}

		AccessToken.isCurrentAccessTokenActive();
		if(!AccessToken.isCurrentAccessTokenActive()){
			return false;
		}

		AccessToken token = AccessToken.getCurrentAccessToken();
		Set<String> permissions = token.getPermissions();
		permissions.toString();
		if( permissions.contains("publish_video") && permissions.contains("manage_pages") && permissions.contains("publish_pages") && permissions.contains("publish_to_groups") && permissions.contains("groups_access_member_info")  ){
			return true;
		}
		return false;
	}

	/**
	 * Stops the camera, returns liveAction to the caller under its class's canonical name with
	 * RESULT_OK, and turns off the exit animation.
	 */
	public void finishWithResult() {
		if (this.cameraView != null) {
			this.cameraView.stopCamera();
		}
		Intent intent = new Intent();
		intent.putExtra(LiveActionFb.class.getCanonicalName(), this.liveAction);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onLoginSuccess() {
		// Login completes only when mobile binding is skipped or already done. Otherwise a bind
		// dialog appears, and cancelling it logs out of both Facebook and the member session.
		if (NetworkClient.isMobileBindingSkipped() || MemberSession.getInstance().isMobileBound()) {
			super.onLoginSuccess();
		} else {
			BindMobileDialog dialog = new BindMobileDialog(this);
			dialog.setCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					BroadcastLiveActivity.this.logoutFacebook();
					MemberSession.getInstance().markLoggedOut();
				}
			});

			dialog.show2();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing resumed before stopping keeps a dock callback posted to the handler from
		// restarting the scan. Nulling the scanner lets the next scan build a fresh one.
		this.resumed = false;
		if (this.bluetoothScanner != null) {
			this.bluetoothScanner.stopScan();
			this.bluetoothScanner = null;
		}
		if (this.cameraView != null) {
			this.cameraView.stopCamera();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		this.resumed = true;
		// A scan starts only while no dock is connected.
		if (!this.liveHelper.getDockConnection().connected) {
			startBluetoothScan();
		}
		if (this.cameraView != null) {
			this.cameraView.startCamera();
		}
	}
	
	@Override
	public void onUiRefresh() {
		// Acts only for the "fb" login type. Refreshing picks the panel, and the loaded flags are
		// cleared so both lists reload even if loaded before.
		if("fb".equalsIgnoreCase(MemberSession.getInstance().getLoginType())){
			if (NetworkClient.isMobileBindingSkipped() || MemberSession.getInstance().isLogin()) {
				refreshLayouts();

				if (!ensureLogin()) {
					return;
				}
				pagesLoaded = false;
				groupsLoaded = false;
				loadPages();
				loadGroups();
			}
		}


	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);


		// This may be null, in which case no camera view is made; the later camera start and stop
		// calls check for that.
		cameraParams = getIntent().getParcelableExtra(CameraParams.class.getCanonicalName());

		rootLayout =  (RelativeLayout) findViewById(R.id.rl_root);
		liveAction = new LiveActionFb();
		// A single grey drawable serves as both the image loader's placeholder and the fallback
		// icon for rows without a picture URL.
		placeholderDrawable = new ColorDrawable(Color.parseColor("#e7e7e7"));
		imageLoader = new ImageLoader(placeholderDrawable, true);

		// The Handler is bound to the looper of the thread running readArguments. liveAction and
		// the dock listener both post to it.
		mainHandler = new Handler();

		liveAction.setHandler(mainHandler);

		this.liveHelper = new DockController(this);
		// The status is checked on the handler's thread; if the dock is disconnected while the
		// screen is resumed, scanning starts again.
		this.liveHelper.setDockConnectListener(status -> {
            mainHandler.post(() -> {
                if (!BroadcastLiveActivity.this.liveHelper.getDockConnection().connected && BroadcastLiveActivity.this.resumed) {
                    BroadcastLiveActivity.this.startBluetoothScan();
                }
            });
        });

		if (cameraParams != null) {
			// The camera view is added before the panels, so the panels draw over it.
			cameraView = new CameraView(this, cameraParams.isEnabled());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rootLayout.addView(cameraView, params);
		}

		loggedInLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.broadcast_live_dialog_fb_logined, rootLayout, false);
		loginLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.broadcast_live_dialog_fb_unlogin, rootLayout, false);
		descriptLayout = LayoutInflater.from(this).inflate(R.layout.broadcast_live_dialog_fb_descript, rootLayout, false);
		// The panels draw in the order added, so later ones lie on top. All three stay hidden
		// until refreshLayouts shows one.
		rootLayout.addView(descriptLayout);
		rootLayout.addView(loggedInLayout);
		rootLayout.addView(loginLayout);
		loggedInLayout.setVisibility(View.GONE);
		loginLayout.setVisibility(View.GONE);
		descriptLayout.setVisibility(View.GONE);
		pagesContainer = (LinearLayout) descriptLayout.findViewById(R.id.ll_pages);
		pagesProgress = descriptLayout.findViewById(R.id.pb_pages);
		pagesEmpty = descriptLayout.findViewById(R.id.tv_nopage);
		groupsContainer =  (LinearLayout) descriptLayout.findViewById(R.id.ll_groups);
		groupsProgress = descriptLayout.findViewById(R.id.pb_groups);
		groupsEmpty = descriptLayout.findViewById(R.id.tv_nogroup);

		RelativeLayout loginBtn = loginLayout.findViewById(R.id.rlytLoginBtn);
		ImageView ivLoginClose = (ImageView) loginLayout.findViewById(R.id.ivClose);
		Button btnStartDes = loggedInLayout.findViewById(R.id.btnStartDes);
		Button btnSignOut = loggedInLayout.findViewById(R.id.btnSignOut);
		ImageView ivCloseLoggedIn = loggedInLayout.findViewById(R.id.ivClose);
		Button btnStartLive =  descriptLayout.findViewById(R.id.btnStartLive);
		final EditText descriptText =  descriptLayout.findViewById(R.id.etDescript);
		descriptText.setOnEditorActionListener(new BroadcastLiveEditorActionListener(this));
		descriptText.addTextChangedListener(new DescriptionWatcher(this, descriptText));
		ImageView ivCloseDescript = descriptLayout.findViewById(R.id.ivClose);
		View groupPublic =  descriptLayout.findViewById(R.id.publicGroup);
		View groupPrivate =  descriptLayout.findViewById(R.id.privateGroup);
		View groupFriend =  descriptLayout.findViewById(R.id.friendGroup);
		// One listener is shared by every button and close icon, and the EditText is passed to it.
		final BroadcastLiveClickListener clickListener = new BroadcastLiveClickListener(this, descriptText);
		loginBtn.setOnClickListener(clickListener);
		btnStartDes.setOnClickListener(clickListener);
		btnStartLive.setOnClickListener(clickListener);
		groupPublic.setOnClickListener(clickListener);
		groupPrivate.setOnClickListener(clickListener);
		groupFriend.setOnClickListener(clickListener);
		btnSignOut.setOnClickListener(clickListener);
		ivCloseDescript.setOnClickListener(clickListener);
		ivCloseLoggedIn.setOnClickListener(clickListener);
		ivLoginClose.setOnClickListener(clickListener);
		refreshLayouts();
		// Lists load at once only when the user already has every needed permission.
		if (ensureLogin()) {
			this.loadPages();
			this.loadGroups();
		}
	}

	/**
	 * The analytics page of the screen is its class name, as for the other live setup screens.
	 */
	@Override
	protected String getPageName() {
		return getClass().getSimpleName();
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.broadcast_create;
	}

	@Override
	protected void setupActionBar() {
	}

	@Override
	protected void onPreCreate(Bundle savedInstanceState) {
		super.onPreCreate(savedInstanceState);
		// Portrait is locked before the content view is created.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
