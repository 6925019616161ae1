/*
 * Plays a camera's RTSP stream with the WlMedia player into a texture view, connects a dock and a
 * remote over Bluetooth LE, and optionally broadcasts the picture live by copying frames from that
 * view into RtspRecorder. initContent builds the views, player, recorder and DockController, and
 * registers packet and connection listeners; onResume registers them again, after onPause cleared
 * them, and restarts scanning. A live session runs from startLiveByPlatform through
 * onActivityResult, startLiveUi and RtspStartTask to the recorder callbacks, then onLiveConnected
 * and TimeTicker, and ends in stopLive or endLive. The flags liveRunning, streamStarted and
 * liveConnected are shared by these steps, while uiState picks which panel set setUiState shows.
 * Device orientation feeds updateRotation and applyRotation, which turn views and open dialogs to
 * match.
 */
package com.torrodor.rtsp;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.camera.CameraView;
import com.torrodor.camera.RecordSessionListener;
import com.torrodor.device.DeviceListPanel;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.CommentAdapter;
import com.torrodor.gui.CommonDialog;
import com.torrodor.gui.CreateYtLiveActivity;
import com.torrodor.gui.FloatingImageAnimator;
import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.AppSettings;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PrefUtils;
import com.torrodor.live.LiveActionFb;
import com.torrodor.live.LiveActionYt;
import com.torrodor.live.LiveItem;
import com.torrodor.live.LiveSession;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.media.record.MediaEncoder;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.ProgressControl;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.manager.Analytics;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.photo.object.MediaItem;
import com.galnovio.wonderfiedock.model.DockManager;
import com.ywl5320.wlmedia.WlMedia;
import com.ywl5320.wlmedia.enums.WlCodecType;
import com.ywl5320.wlmedia.enums.WlMute;
import com.ywl5320.wlmedia.enums.WlPlayModel;
import com.ywl5320.wlmedia.enums.WlSampleRate;
import com.ywl5320.wlmedia.listener.WlOnCompleteListener;
import com.ywl5320.wlmedia.listener.WlOnErrorListener;
import com.ywl5320.wlmedia.listener.WlOnLoadListener;
import com.ywl5320.wlmedia.listener.WlOnPauseListener;
import com.ywl5320.wlmedia.listener.WlOnPcmDataListener;
import com.ywl5320.wlmedia.listener.WlOnPreparedListener;
import com.ywl5320.wlmedia.listener.WlOnVideoViewListener;
import com.ywl5320.wlmedia.surface.WlTextureView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import app.analytics.AppConfig;
import app.analytics.BluetoothDeviceScanner;
import app.analytics.GaEvents;
import app.analytics.KeyDispatcher;
import app.bluetooth.BluetoothController;
import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;
import app.device.DeviceReport;
import app.device2.DeviceModelChecker;
import app.device2.DirectoryConfig;
import app.device2.ProductConfig;
import app.dialog.LoadingDialog;
import app.dialog.RotationController;
import app.dialog.RotationToast;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class RtspActivity extends CustomActivity implements ProgressControl {
	/**
	 * Created in initContent and set to null in onDestroy; most methods use it without a null
	 * check, so they rely on running between those two points.
	 */
	DockController deviceClient;
	/**
	 * Last elapsed live time in milliseconds, written by TimeTicker on each tick.
	 */
	long elapsedMs;
	private RotationToast rotationHelper;
	/**
	 * Set when initContent sends a stop to an already connected dock; dock packet 260 logs the
	 * time since then into DeviceReport.
	 */
	private long commandSentAt;
	private ImageLoader thumbLoader;
	private ImageView liveMenuBtn;
	ViewGroup privacyContainer;
	private View broadcastArea;
	LiveSession liveAction;
	private ImageView ivFaceTrack;
	private ImageView ivLiveBle;
	private RelativeLayout rlytLiving;
	private RelativeLayout rlytEnd;
	private TextView tvState;
	private TextView tvTime;
	TimeTicker timeTicker;
	private ImageView ivStart;
	private ImageView ivStop;
	private ListView lvComment;
	CommentAdapter commentAdapter;
	private DisplayMetrics displayMetrics;
	Handler messageHandler;
	private WlMedia wlMedia;
	private RelativeLayout rlytMoodComment;
	private WlTextureView textureView;
	FloatingImageAnimator moodPanel;
	RtspRecorder recorder;
	/**
	 * True from startLiveUi until stopLive; handleOutage and the live callbacks act only while
	 * this and liveRunning are both true.
	 */
	boolean streamStarted;
	private ViewGroup leftPanel;
	/**
	 * True while a live broadcast is in progress; endLive and stopLive clear it, and when it is
	 * false, scans run even without the force flag.
	 */
	boolean liveRunning;
	private ImageView photoThumb;
	/**
	 * Set by onLiveConnected, so a recorder restart can show "reconnecting" instead of
	 * "connecting".
	 */
	private boolean liveConnected;
	private View galleryView;
	private ViewGroup rightPanel;
	/**
	 * Non-null only while an LE scan started by startBleScan is running; stopLeScan sets it back
	 * to null. Reads and writes happen under scanLock.
	 */
	private BluetoothAdapter bluetoothAdapter;
	private ImageView bleStatusBtn;
	private BluetoothAdapter.LeScanCallback leScanCallback;
	private ImageView videoModeBtn;
	private RotateLayout rotateOuter;
	private RelativeLayout rlOuter;
	/**
	 * Time of the last dock match taken from an LE scan; a new match within scanIntervalMs of it
	 * is ignored.
	 */
	long lastDockScanAt;
	private FrameLayout connectLayout;
	/**
	 * Same throttle as lastDockScanAt, but for remote controls.
	 */
	long lastRemoteScanAt;
	private RotateLayout videoLayout;
	private ImageView videoCancelBtn;
	DeviceListPanel deviceController;
	private ImageView videoIcon;
	private BluetoothDeviceScanner bleScanner;
	private ImageView videoStartBtn;
	ImageView videoStopBtn;
	CommonDialog endDialog;
	private TextView videoText;
	/**
	 * Panel mode set by setUiState: 0 main side panels, 1 to 3 video panel variants, 4 live
	 * broadcast running, 5 live ended.
	 */
	private int uiState;
	private long startTime;
	private int sideWidth = 0;
	Handler uiHandler = new Handler();
	Handler mainHandler = new Handler();
	/**
	 * Device orientation snapped to 0, 90, 180 or 270 by updateRotation.
	 */
	private int rotationDeg = 0;
	private OrientationEventListener orientationListener = null;
	/**
	 * Rotation applied to icons and toasts; always (360 - dialogRotation) % 360, as set in
	 * applyRotation.
	 */
	private int uiRotation = 0;
	/**
	 * Device orientation plus display rotation, modulo 360; applied to rotate layouts and
	 * RotationController dialogs.
	 */
	private int dialogRotation = 0;
	RotationController connectErrorDialog = null;
	private RotationController ispDialog = null;
	private RotationController bluetoothDialog = null;
	RotationController networkErrorDialog = null;
	private RotationController pendingDialog = null;
	/**
	 * Set by remote packets 60 and 61; when true, handleStreamError and onDestroy call startRemote
	 * on the device client.
	 */
	private boolean cameraOn = false;
	List<LiveItem> commentList;
	/**
	 * Lock shared by startBleScan and stopLeScan so that starting and stopping the LE scan, and
	 * the bluetoothAdapter field, never interleave.
	 */
	private final Object scanLock;
	private Runnable scanRestarter;
	private Runnable dialogDismisser;
	/**
	 * Minimum gap in milliseconds between two connection attempts for the same device kind during
	 * an LE scan.
	 */
	long scanIntervalMs;
	private Runnable releaseScanTask;
	/**
	 * Milliseconds subtracted from the live clock; onLiveConnected resets it to 0, and both
	 * TimeTicker and handleStreamError subtract it.
	 */
	private long pausedMs;
	Runnable frameEncoder;

	public RtspActivity() {
		new Timer(true);
		commentList = new ArrayList<>();
		scanLock = new Object();
		// Posted 3500 ms after each startBleScan that leaves an adapter in place, so every LE scan
		// stops after at most 3.5 s unless it is posted again.
		scanRestarter = new Runnable() {
			@Override
			public void run() {
				if (bluetoothAdapter != null) {
					stopLeScan();
				}
			}
		};
		// Dismisses the shared LoadingDialog when the delay set in showTimedDialog runs out; it
		// checks that the dialog exists and is showing first.
		dialogDismisser = new Runnable() {
			@Override
			public void run() {
				if (LoadingDialog.isCreated() && LoadingDialog.getDialog().isShowing()) {
					LoadingDialog.getDialog().dismiss();
				}
			}
		};
		scanIntervalMs = 1000L;
		// Posted 3500 ms after startDockScan begins a scan, to stop the scanner and refresh the
		// device panel's empty view.
		releaseScanTask = new Runnable() {
			@Override
			public void run() {
				stopScanning();
			}
		};
		pausedMs = 0L;
		// The loop tests recorder.recording before each frame, so it stops once the recorder
		// reports it is no longer recording or the field becomes null. A null bitmap from the view
		// is skipped and the loop tries again at once.
		frameEncoder = new Runnable() {
			@Override
			public void run() {
				// Grabs preview frames, scales them to 800x600 and feeds them to the recorder as NV21
				while (recorder != null && recorder.recording) {
					Bitmap frame = textureView.getBitmap();
					if (frame != null) {
						int width = frame.getWidth();
						int height = frame.getHeight();
						Matrix matrix = new Matrix();
						// The scale maps any view size onto 800x600; for example, a 1440x1080 view
						// gets factors 0.5556 and 0.5556.
						matrix.postScale((float) 800 / width, (float) 600 / height);
						Bitmap scaled = Bitmap.createBitmap(frame, 0, 0, width, height, matrix, true);
						if (scaled != null) {
							int scaledWidth = scaled.getWidth();
							int scaledHeight = scaled.getHeight();
							// The chroma write position starts right after the luma plane; for
							// 800x600 that is index 480000.
							int chromaIndex = scaledWidth * scaledHeight;
							int[] pixels = new int[chromaIndex];
							scaled.getPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);
							// NV21 needs width*height luma bytes plus half as many chroma bytes;
							// 800x600 gives 480000 + 240000 = 720000.
							byte[] yuv = new byte[chromaIndex * 3 / 2];
							int lumaIndex = 0;
							int pixelIndex = 0;
							for (int row = 0; row < scaledHeight; row++) {
								int col = 0;
								while (col < scaledWidth) {
									int argb = pixels[pixelIndex];
									int red = (argb & 0xff0000) >> 16;
									int green = (argb & 0xff00) >> 8;
									int blue = (argb & 0xff) >> 0;
									// Integer BT.601 conversion, where the shift applies to the
									// whole sum. For a white pixel (255,255,255), luma = ((255*220
									// + 128) >> 8) + 16 = 219 + 16 = 235, and both chroma sums are
									// 0, so U = V = 128.
									int luma = (blue * 25 + (green * 129 + red * 66) + 128 >> 8) + 16;
									int chromaU = (blue * 112 + (red * -38 - green * 74) + 128 >> 8) + 128;
									int chromaV = (red * 112 - green * 94 - blue * 18 + 128 >> 8) + 128;
									if (luma < 0) {
										luma = 0;
									} else if (luma > 255) {
										luma = 255;
									}
									yuv[lumaIndex++] = (byte) luma;
									// One chroma pair is written per 2x2 block, on even rows and
									// even pixels. The test uses the running pixel index, which
									// has the same parity as the column because each 800-pixel row
									// is even. That gives 300 rows × 400 pairs = 240000 bytes.
									if (row % 2 == 0 && pixelIndex % 2 == 0) {
										if (chromaV < 0) {
											chromaV = 0;
										} else if (chromaV > 255) {
											chromaV = 255;
										}
										// V is stored before U in each pair, which is the NV21
										// interleave order.
										yuv[chromaIndex++] = (byte) chromaV;
										if (chromaU < 0) {
											chromaU = 0;
										} else if (chromaU > 255) {
											chromaU = 255;
										}
										yuv[chromaIndex++] = (byte) chromaU;
									}
									pixelIndex++;
									col++;
								}
							}
							// Both bitmaps are recycled on every pass because this loop keeps
							// running as long as the recorder reports recording. The yuv array is
							// new on each pass, so writeFrame owns the one it is given.
							scaled.recycle();
							recorder.writeFrame(yuv);
						}
						frame.recycle();
					}
				}
			}
		};
	}

	/**
	 * Delegates to DeviceModelChecker with this activity's device client.
	 */
	static boolean isBleReady(RtspActivity activity) {
		return DeviceModelChecker.hasBiaxialDock(activity.deviceClient);
	}

	/**
	 * Sets up the WlMedia player on the texture view and creates the recorder with its session and
	 * error callbacks; called once from initContent before the panels are sized.
	 */
	private void initPlayer() {
		textureView = findViewById(R.id.wlsurfaceview);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
		// The view width is set to a 4:3 box at full screen height; for example, a height of 1080
		// gives a width of 1440.
		layoutParams.width = (height * 4) / 3;
		wlMedia = new WlMedia();
		wlMedia.setPlayModel(WlPlayModel.PLAYMODEL_AUDIO_VIDEO);
		wlMedia.setCodecType(WlCodecType.CODEC_MEDIACODEC);
		wlMedia.setMute(WlMute.MUTE_CENTER);
		wlMedia.setVolume(80);
		wlMedia.setPitch(1.0f);
		wlMedia.setSpeed(1.0f);
		wlMedia.setTimeOut(30);
		wlMedia.setShowPcm(true);
		wlMedia.setSampleRate(WlSampleRate.SAMPLE_RATE_44100);
		textureView.setWlMedia(wlMedia);
		// Playback starts only after prepare finishes, which in turn runs only after the surface
		// exists.
		wlMedia.setOnPreparedListener(new WlOnPreparedListener() {
			@Override
			public void onPrepared() {
				wlMedia.start();
			}
		});
		wlMedia.setOnLoadListener(new WlOnLoadListener() {});
		wlMedia.setOnErrorListener(new WlOnErrorListener() {});
		wlMedia.setOnCompleteListener(new WlOnCompleteListener() {});
		wlMedia.setOnPauseListener(new WlOnPauseListener() {});
		wlMedia.setOnPcmDataListener(new WlOnPcmDataListener() {});
		// The source is set and prepare is called only when the texture surface is created, so the
		// player always has a surface to draw on.
		textureView.setOnVideoViewListener(new WlOnVideoViewListener() {
			@Override
			public void onSurfaceCreated() {
				// The camera's stream address is a setting: the code names none.
				wlMedia.setSource(ConfigManager.getInstance().getString("Gw", "plugInCameraUrl"));
				wlMedia.prepare();
			}
		});
		// The recorder gets this activity and reports session events through
		// RecordSessionListener.
		recorder = new RtspRecorder(this);
		recorder.setCallback(new RecordSessionListener() {
			// Prevents a second RecordListener from being installed while one reconnect is still
			// waiting for progress or a state change; either callback clears it.
			private boolean reconnectPending = false;

			@Override
			public void onFailed(String errorMsg) {
				handleOutage(errorMsg);
				Log.logDebug(getClass(), "live:OnNetworkOutage:" + errorMsg);
			}

			@Override
			public void onNetworkPoor(String errorMsg) {
				Log.logDebug(getClass(), "live:OnNetworkInstability:" + errorMsg);
				String message = getString(R.string.gw_live_networkAbnormal);
				// The -1 type and the 2000 ms delay go to showTimedDialog, which dismisses the
				// notice on its own.
				showTimedDialog("", message, -1, 2000);
			}

			@Override
			public void onRestart() {
				Log.logDebug(getClass(), "live:OnReStart");
				if (liveConnected) {
					tvState.setText(R.string.gw_live_connected);
				} else {
					tvState.setText(R.string.gw_live_connecting);
				}
			}

			@Override
			public void onStopped() {
				Log.logDebug(getClass(), "live:OnReStarting");
				if (liveConnected) {
					tvState.setText(R.string.gw_live_reconnecting);
				} else {
					tvState.setText(R.string.gw_live_connecting);
				}

				// Only the first onStopped of a reconnect installs a listener; later calls change
				// the state text only.
				if (!reconnectPending) {
					reconnectPending = true;
					liveAction.setRecordListener(new LiveSession.RecordListener() {
						@Override
						public void onProgress(int progress) {
							reconnectPending = false;
						}

						@Override
						public void onStateChanged(boolean ended) {
							reconnectPending = false;
							if (ended) {
								// When the broadcast has ended, handleOutage is called with no error
								// text. It ends the live session and shows the network error only
								// if a live stream was running.
								handleOutage(null);
							}
						}
					});
				}
			}

			// Does nothing unless a stream has started and is still live. In that case it hides
			// the progress, ends the session through endLive and shows the one network error
			// dialog.
			void handleOutage(String error) {
				if (streamStarted && liveRunning) {
					WFApp.getInstance().dismissProgress();
					endLive(RtspActivity.this);
					showNetworkError(RtspActivity.this, error);
				}
			}

			@Override
			public void onStart() {
				Log.logDebug(getClass(), "live:OnStart");
				liveAction.setLiveCallback(new LiveSession.LiveCallback() {
					@Override
					public void onSuccess() {
						WFApp.getInstance().dismissProgress();
						onLiveConnected();
					}

					@Override
					public void onFailure(int code) {
						WFApp.getInstance().dismissProgress();
						if (streamStarted && liveRunning) {
							// stopLive sets the UI to state 5; the setUiState(0) right after
							// overrides that and returns to the main panels.
							stopLive();
							setUiState(0);
						}
					}

					@Override
					public void onError(int total, int current, String message) {
						if (liveRunning) {
							// The text is the message followed by a percentage; for example, total
							// 200 and current 50 give message + "25%". A total of 0 turns the
							// division into infinity or NaN, which the int cast makes
							// Integer.MAX_VALUE or 0.
							String text = message + (int) (current * 100.0 / total) + "%";
							WFApp app = WFApp.getInstance();
							app.showOrUpdateProgress(RtspActivity.this, text, uiRotation, false, true, null);
						}
					}
				});
			}
		});
		recorder.setErrorListener(new CameraView.RecordingListener() {
			@Override
			public void onStorageFull() {
				// Storage-full and encoder errors are ignored while uiState is 4; otherwise
				// force=true makes handleStreamError stop at once, whatever the elapsed time.
				if (recorder != null && recorder.recording && uiState != 4) {
					showTimedDialog(null, getString(R.string.gw_not_enough_storage_space), -1, 3000);
					handleStreamError(240, true);
				}
			}

			@Override
			public void onError(MediaEncoder.ErrorCode errorCode, String message) {
				if (recorder != null && recorder.recording && uiState != 4) {
					handleStreamError(240, true);
				}
			}
		});
	}

	/**
	 * Sends one remote command when starting and one dock command otherwise.
	 */
	static void toggleSession(RtspActivity activity, boolean start) {
		if (start) {
			activity.deviceClient.sendRemoteCommandM();
		} else {
			activity.deviceClient.sendDockCommandE();
		}
	}

	/**
	 * Shows the first image of the first album as a square thumbnail sideWidth pixels wide, or the
	 * gallery drawable when there is no album, no image, no readable file or no decoded bitmap.
	 */
	private void refreshThumbnail() {
		if (photoThumb != null) {
			File topImage = null;
			Bitmap bitmap = null;

			List<AlbumItem> albums = AlbumLoader.getAlbums(true);
			if (albums.size() > 0) {
				List<ImageItem> images = albums.get(0).getImages();
				if (images.size() > 0) {
					MediaItem item = images.get(0);
					topImage = new File(item.getPath());
				}
			}

			if (topImage != null && topImage.isFile()) {
				bitmap = thumbLoader.loadBitmapFromSource(topImage, new ImageSize(sideWidth, sideWidth));
			}

			if (bitmap == null) {
				photoThumb.setImageResource(R.drawable.allproj_media_gallery);
			} else {
				photoThumb.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Shows a non-cancelable OK dialog; it is skipped when the activity is finishing, because
	 * there is then no window to attach it to.
	 */
	static void showMessageDialog(RtspActivity activity, String title, String message) {
		MessageClickListener listener = new MessageClickListener(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(activity.getString(R.string.OK), listener);
		builder.setCancelable(false);
		if (!activity.isFinishing()) {
			builder.show();
		}
	}

	/**
	 * Both the main Bluetooth button and the live Bluetooth button show the on icon only when the
	 * dock connection exists and is connected; each button may be null and is then skipped.
	 */
	private void updateMenuIcons() {
		if (deviceClient.getDockConnection() != null && deviceClient.getDockConnection().connected) {
			if (bleStatusBtn != null) {
				bleStatusBtn.setImageResource(R.drawable.allproj_selector_fiebot_menu01);
			}

			if (ivLiveBle != null) {
				ivLiveBle.setImageResource(R.drawable.allproj_selector_fiebot_menu01);
			}
		} else {
			if (bleStatusBtn != null) {
				bleStatusBtn.setImageResource(R.drawable.allproj_selector_fiebot_menu01_off);
			}

			if (ivLiveBle != null) {
				ivLiveBle.setImageResource(R.drawable.allproj_selector_fiebot_menu01_off);
			}
		}
	}

	/**
	 * Either opens the in-screen device list panel, created once and reused, or starts the dock
	 * manager's connect activity with no transition. The panel path also rotates the panel and
	 * forces a dock scan.
	 */
	static void openDockSetup(RtspActivity activity) {
		if (AppConfig.getInstance().isConnectPop()) {
			if (activity.deviceController == null) {
				activity.deviceController = new DeviceListPanel(activity, activity.connectLayout, activity.deviceClient);
				activity.deviceController.setListener(new DeviceSelectListener(activity));
			}

			activity.deviceController.show();
			activity.deviceController.setRotateAngle(activity.uiRotation);
			activity.startDockScan(true);
		} else {
			Intent intent = new Intent(activity, DockManager.getInstance().getConnectClass());
			intent.putExtra("From", "Main");
			activity.startActivity(intent);
			activity.overridePendingTransition(0, 0);
		}
	}

	/**
	 * Fills the privacy button on the end screen. While the session is not live, it shows the
	 * status text as an image URL on a grey placeholder, with the device model as the label. While
	 * live, it shows the icon and label for privacy 0, 1 or 2.
	 */
	final void updatePrivacyView() {
		ViewGroup container = broadcastArea.findViewById(R.id.btnPrivacy);
		ImageView icon = container.findViewById(R.id.ivPrivacy);
		TextView label = container.findViewById(R.id.tvPrivacy);

		if (liveAction != null) {
			if (!liveAction.isLive()) {
				// An empty status text leaves the grey placeholder, because displayImage is called
				// only for a non-empty value.
				String cover = liveAction.getStatusText();
				icon.setImageDrawable(new ColorDrawable(Color.parseColor("#e7e7e7")));

				if (!TextUtils.isEmpty(cover)) {
					com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
					loader.displayImage(cover, new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(icon), null, null, null);
				}

				label.setText(liveAction.getDeviceModel());
			} else {
				// 0 is public, 1 is private and 2 is friends, the same mapping that
				// onPrivacyChosen writes; any other value leaves the icon and label unchanged.
				int state = liveAction.getPrivacy();
				if (state != 0) {
					if (state != 1) {
						if (state == 2) {
							icon.setImageResource(R.drawable.gw_live_share_friend);
							label.setText(R.string.gw_live_share_friend);
						}
					} else {
						icon.setImageResource(R.drawable.gw_live_share_user);
						label.setText(R.string.gw_live_share_private);
					}
				} else {
					icon.setImageResource(R.drawable.gw_live_share_all);
					label.setText(R.string.gw_live_share_all);
				}
			}
		}
	}

	/**
	 * Clears the selected state of the three menu buttons, any of which may be null.
	 */
	final void clearSelection() {
		if (bleStatusBtn != null) {
			bleStatusBtn.setSelected(false);
		}

		if (videoModeBtn != null) {
			videoModeBtn.setSelected(false);
		}

		if (liveMenuBtn != null) {
			liveMenuBtn.setSelected(false);
		}
	}

	/**
	 * Installs the dock and remote packet listeners and the two connection-state listeners.
	 * onPause sets all four to null and onResume calls this again, so events reach the screen only
	 * while it is resumed.
	 */
	private void registerCallbacks() {
		deviceClient.setDockPacketListener(new DockController.PacketListener() {
			@Override
			public void onPacket(int command, byte[] payload) {
				// Packets are ignored once textureView is null.
				if (textureView != null) {
					switch (command) {
						case 220:
							RtspActivity.showIspDialog(RtspActivity.this, false);
							break;
						case 230:
							IspAlertListener listener = new IspAlertListener(RtspActivity.this, false);
							AlertDialog.Builder builder = new AlertDialog.Builder(RtspActivity.this);
							builder.setTitle(getString(R.string.ispAlertTitle));
							builder.setMessage(getString(R.string.ispRestartMsg));
							builder.setPositiveButton(getString(R.string.ispUpdate), listener);
							builder.setCancelable(false);
							if (!isFinishing()) {
								builder.show();
							}
							break;
						case 240:
							deviceClient.startDockIsp(new IspCallback(RtspActivity.this));
							break;
						case 260:
							// Logs the time since commandSentAt; for example, a stop sent at 10000
							// ms and this packet at 10120 ms logs 120ms.
							DeviceReport.appendReport("BLE Command Transmission:" + (System.currentTimeMillis() - commandSentAt) + "ms\n");
							break;
						case 300:
							log("DOCK_START_INIT_DONE");
							break;
						// Refreshes the icons, forces an LE scan, dismisses and clears the
						// not-connected dialog so that it can be shown again later, and resets the
						// panel's dock address.
						case 301:
							updateMenuIcons();
							startBleScan(true);
							if (connectErrorDialog != null) {
								connectErrorDialog.dismiss();
								connectErrorDialog = null;
							}

							if (deviceController != null) {
								deviceController.setDockAddress(null);
								deviceController.notifyDataChanged();
								startDockScan(true);
							}
					}
				}

			}

			@Override
			public boolean isPacketHandled(byte[] payload) {
				return false;
			}
		});

		deviceClient.setRemotePacketListener(new DockController.PacketListener() {
			@Override
			public void onPacket(int command, byte[] payload) {
				if (textureView != null) {
					switch (command) {
						// These two packets set cameraOn, which decides later whether startRemote
						// is called on teardown and after stream errors.
						case 60:
							cameraOn = true;
							GaEvents.trackRemoteIr(deviceClient.getDockConnection(), true);
							break;
						case 61:
							cameraOn = false;
							GaEvents.trackRemoteIr(deviceClient.getDockConnection(), false);
							break;
						case 70:
							GaEvents.trackRemoteArrowClickUp(deviceClient.getDockConnection());
							break;
						case 71:
							GaEvents.trackRemoteArrowClickDown(deviceClient.getDockConnection());
							break;
						case 72:
							GaEvents.trackRemoteArrowClickLeft(deviceClient.getDockConnection());
							break;
						case 73:
							GaEvents.trackRemoteArrowClickRight(deviceClient.getDockConnection());
							break;
						case 74:
							GaEvents.trackRemoteArrowLongClickUp(deviceClient.getDockConnection());
							break;
						case 75:
							GaEvents.trackRemoteArrowLongClickDown(deviceClient.getDockConnection());
							break;
						case 76:
							GaEvents.trackRemoteArrowLongClickLeft(deviceClient.getDockConnection());
							break;
						case 77:
							GaEvents.trackRemoteArrowLongClickRight(deviceClient.getDockConnection());
							break;
						case 90:
							showIspDialog(RtspActivity.this, true);
							break;
						// Forces an LE scan and, when the device panel exists, clears its remote
						// address and rescans.
						case 100:
							RtspActivity.this.startBleScan(true);
							if (deviceController != null) {
								deviceController.setRemoteAddress(null);
								deviceController.notifyDataChanged();
								startDockScan(true);
							}
							break;
						case 101:
							deviceClient.startRemoteIsp(new IspCallback(RtspActivity.this));
					}
				}

			}

			@Override
			public boolean isPacketHandled(byte[] payload) {
				return false;
			}
		});

		// Each state change is posted to mainHandler, a Handler created with the activity, so the
		// views are updated on the main thread. mainHandler is null after onDestroy, so events
		// after teardown are dropped.
		deviceClient.setDockConnectListener(new BluetoothController.StateListener() {
			@Override
			public void onStateChanged(int state) {
				if (!isFinishing()) {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (bleScanner != null) {
									bleScanner.removeDevice(deviceClient.getDockConnection().getAddress());
								}

								if (deviceController != null) {
									deviceController.setDockAddress(null);
									deviceController.notifyDataChanged();
									startDockScan(true);
								}

								// The not-connected dialog appears only when the dock is not
								// connected and the device panel is not already showing.
								if (!isDockConnected(RtspActivity.this)) {
									if (deviceController == null || !deviceController.isShowing()) {
										showNotConnectedDialog(RtspActivity.this);
									}
								}

								updateMenuIcons();
								startBleScan(true);
							}
						});
					}
				}
			}
		});

		deviceClient.setRemoteConnectListener(new BluetoothController.StateListener() {
			@Override
			public void onStateChanged(int state) {
				if (!isFinishing()) {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (bleScanner != null) {
									bleScanner.removeDevice(deviceClient.getRemoteConnection().getAddress());
								}

								if (deviceController != null) {
									deviceController.setRemoteAddress(null);
									deviceController.notifyDataChanged();
									startDockScan(true);
								}

								startBleScan(true);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * This and the three helpers below look a view up by id or take it directly, and skip it
	 * silently when it is missing.
	 */
	private void setViewSelected(int viewId, boolean isSelected) {
		View button = findViewById(viewId);
		if (button != null) {
			button.setSelected(isSelected);
		}
	}

	private void rotateViewById(int viewId, int degrees) {
		rotateView(findViewById(viewId), degrees);
	}

	private void rotateView(View target, int degrees) {
		if (target != null) {
			target.setRotation((float) degrees);
		}
	}

	private void setViewVisibilityById(int viewId, int visibility) {
		View view = findViewById(viewId);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Reuses the single LoadingDialog and rotates it to uiRotation. Removing the pending dismisser
	 * first means that only the newest call's delay counts; for example, a 3000 ms notice followed
	 * by a 1000 ms one closes after the second delay.
	 */
	private void showTimedDialog(String title, String message, int type, int durationMs) {
		LoadingDialog.init(this);
		LoadingDialog.showMessage(this, title, message, type);
		LoadingDialog.setRotation(uiRotation);
		mainHandler.removeCallbacks(dialogDismisser);
		mainHandler.postDelayed(dialogDismisser, durationMs);
	}

	/**
	 * Starts the live clock from now with no paused time, clears the comments and posts
	 * TimeTicker. While the session is running, it also saves the current frame as a cover image.
	 */
	private void onLiveConnected() {
		liveConnected = true;
		tvState.setText(R.string.gw_live_connected);
		timeTicker = new TimeTicker(tvTime, "HH:mm:ss", 1000);
		startTime = System.currentTimeMillis();
		pausedMs = 0L;
		if (commentAdapter != null) {
			commentAdapter.setComments(null);
		}
		uiHandler.post(timeTicker);
		if (liveAction.isRunning()) {
			try {
				// The raw pixel bytes of the view bitmap are handed to the recorder to write to a
				// temp file in the external cache. Only the IOException from creating the temp
				// file is caught.
				File coverFile = File.createTempFile("345", ".jpg", getExternalCacheDir());
				String coverPath = coverFile.getAbsolutePath();
				Bitmap bitmap = textureView.getBitmap();
				ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
				bitmap.copyPixelsToBuffer(buffer);
				recorder.saveFile(buffer.array(), coverPath, false);
				liveAction.setCoverPath(coverPath);
				bitmap.recycle();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Both messages are removed again in stopLive, so they are tied to a connected live
		// session.
		messageHandler.sendEmptyMessage(101);
		messageHandler.sendEmptyMessage(102);
	}

	/**
	 * Marks the live session as ended and stops both the on-screen clock and the recorder's timer,
	 * without releasing the recorder or changing uiState.
	 */
	static void endLive(RtspActivity activity) {
		activity.liveRunning = false;
		activity.liveConnected = false;
		activity.uiHandler.removeCallbacks(activity.timeTicker);
		activity.recorder.cancelTimer();
		activity.tvState.setText(R.string.gw_live_end);
	}

	/**
	 * Scans only while the device panel is showing. The scanner is created once, and a scan starts
	 * when forced or when no live session is running; it always stops after 3500 ms through
	 * releaseScanTask.
	 */
	final void startDockScan(boolean force) {
		if (deviceController != null && deviceController.isShowing()) {
			if (bleScanner == null) {
				bleScanner = new BluetoothDeviceScanner(this, ProductConfig.getChoiceProduct(this));
				bleScanner.setListener(new BluetoothDeviceScanner.ScanListener() {
					@Override
					public void onScanReady() {}

					@Override
					public void onDevicesUpdated(Map<String, BluetoothDevice> dockDevices, Map<String, BluetoothDevice> remoteDevices) {
						String summary = "ScanResult docks:" + dockDevices.size() + " remote:" + remoteDevices.size();
						Log.logDebug(getClass(), summary);
						if (deviceController != null) {
							deviceController.updateDevices(dockDevices, remoteDevices);
						}

					}

					@Override
					public void onScanUnavailable(boolean bluetoothOn, boolean bluetoothAdapterAvailable, boolean isBluetoothEnabled) {
						// The three flags are checked in order, so only the first failure is
						// reported. A missing adapter also finishes the activity, and Bluetooth
						// turned off opens the enable dialog.
						if (!bluetoothOn) {
							Toast.makeText(RtspActivity.this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
						} else if (!bluetoothAdapterAvailable) {
							Toast.makeText(RtspActivity.this, "error_bluetooth_not_supported", Toast.LENGTH_SHORT).show();
							finish();
						} else if (!isBluetoothEnabled) {
							showBluetoothDialog(RtspActivity.this);
						}
					}
				});
			}

			if (force || !liveRunning) {
				bleScanner.startScan();
				if (deviceController != null) {
					deviceController.startLoading();
				}

				// Removing and posting again keeps a single stop timer, which restarts from the
				// latest scan.
				mainHandler.removeCallbacks(releaseScanTask);
				mainHandler.postDelayed(releaseScanTask, 3500L);
			}
		}
	}

	/**
	 * While networkErrorDialog holds a dialog, further calls do nothing, so repeated outages show
	 * a single dialog.
	 */
	static void showNetworkError(RtspActivity activity, String error) {
		if (activity.networkErrorDialog == null) {
			activity.networkErrorDialog = new RotationController(activity, R.layout.custom_rotate_dialog);
			activity.networkErrorDialog.setRotation(activity.dialogRotation);
			String errorMsg = activity.getString(R.string.gw_live_netwrokUnavailable);
			activity.networkErrorDialog.show(activity.getString(R.string.wf_basic_network_error), errorMsg, activity.getString(R.string.wf_basic_confirm), new NetworkErrorListener(activity), null, null);
		}

	}

	/**
	 * Runs a short LE scan that connects the first matching dock or remote that is still
	 * disconnected. It is skipped when the activity is finishing or not resumed. A non-null
	 * bluetoothAdapter marks a running scan, so a second call never starts another scan and only
	 * pushes back the 3.5 s stop timer.
	 */
	private void startBleScan(boolean force) {
		if (!isFinishing() && isResumed()) {
			synchronized (scanLock) {
				if (bluetoothAdapter == null && (force || !liveRunning)) {
					// The adapter is fetched only if the dock connection exists and is
					// disconnected, or if the chosen product supports a remote whose connection
					// exists and is disconnected; when neither device needs a connection, no scan
					// starts.
					if (deviceClient.getDockConnection() != null && !deviceClient.getDockConnection().connected
							|| DeviceModelChecker.isSupportedModelExtended(ProductConfig.getChoiceProduct(this)) && deviceClient.getRemoteConnection() != null && !deviceClient.getRemoteConnection().connected) {
						bluetoothAdapter = ((BluetoothManager) getSystemService("bluetooth")).getAdapter();
					}

					// A disabled adapter is dropped so that the next call can try again.
					if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
						if (leScanCallback == null) {
							leScanCallback = new BluetoothAdapter.LeScanCallback() {
								@Override
								public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
									boolean remoteSupported = DeviceModelChecker.isSupportedModelExtended(ProductConfig.getChoiceProduct(RtspActivity.this));
									// Once neither device needs a connection, the callback stops
									// the scan itself.
									if (deviceClient != null && (!deviceClient.isDockConnected() || remoteSupported && !deviceClient.isRemoteConnected())) {
										if (DeviceModelChecker.matchesDevice(RtspActivity.this, ProductConfig.getChoiceProduct(RtspActivity.this), device)) {
											// A dock match is acted on at most once per
											// scanIntervalMs; for example, with 1000 ms, matches
											// at 0, 400 and 1200 ms schedule work only at 0 and
											// 1200.
											if (deviceClient.getDockConnection() != null && !deviceClient.getDockConnection().connected && !isFinishing() && mainHandler != null && isResumed() && System.currentTimeMillis() - lastDockScanAt > scanIntervalMs) {
												lastDockScanAt = System.currentTimeMillis();
												// The connect runs 100 ms later and checks again
												// that the activity is resumed and the dock still
												// disconnected, because another match or callback
												// may have connected it meanwhile.
												mainHandler.postDelayed(new Runnable() {
													@Override
													public void run() {
														if (!isFinishing() && isResumed() && deviceClient != null && deviceClient.getDockConnection() != null && !deviceClient.getDockConnection().connected) {
															DeviceEntry entry = new DeviceEntry();
															entry.setAddress(device.getAddress());
															entry.setName(DockController.getDeviceName(RtspActivity.this, device));
															entry.setType("1");
															// The chosen address is saved to preferences before
															// connecting.
															PrefUtils.savePreference(RtspActivity.this, "TorroDor", "Select_Dock_Address", device.getAddress(), false);
															// Both scans stop before the connect starts; if
															// initBluetooth returns false, nothing is connected
															// and the scan keeps running until its timer.
															if (deviceClient.initBluetooth()) {
																stopScanning();
																stopLeScan();
																deviceClient.connectDock(entry, new DockController.ConnectResultListener() {
																	@Override
																	public void onResult(boolean success) {}
																});
																if (deviceController != null) {
																	deviceController.setDockAddress(entry.getAddress());
																	deviceController.notifyDataChanged();
																}
															}
														}

													}
												}, 100L);
											}
										} else if (DeviceModelChecker.matchesRemoteDevice(RtspActivity.this, ProductConfig.getChoiceProduct(RtspActivity.this), device) && remoteSupported && deviceClient.getRemoteConnection() != null && !deviceClient.getRemoteConnection().connected && System.currentTimeMillis() - lastRemoteScanAt > scanIntervalMs) {
											lastRemoteScanAt = System.currentTimeMillis();
											if (!isFinishing() && mainHandler != null && isResumed()) {
												mainHandler.postDelayed(new Runnable() {
													@Override
													public void run() {
														if (!isFinishing() && isResumed() && deviceClient != null && deviceClient.getRemoteConnection() != null && !deviceClient.getRemoteConnection().connected) {
															DeviceEntry entry = new DeviceEntry();
															entry.setAddress(device.getAddress());
															entry.setName(DockController.getDeviceName(RtspActivity.this, device));
															entry.setType("2");
															PrefUtils.savePreference(RtspActivity.this, "TorroDor", "Select_Remote_Address", device.getAddress(), false);
															if (deviceClient.initBluetooth()) {
																stopScanning();
																stopLeScan();
																deviceClient.connectRemote(entry, new DockController.ConnectResultListener() {
																	@Override
																	public void onResult(boolean success) {}
																});
																if (deviceController != null) {
																	deviceController.setRemoteAddress(entry.getAddress());
																	deviceController.notifyDataChanged();
																}
															}
														}

													}
												}, 100L);
											}
										}
									} else {
										stopLeScan();
									}

								}
							};
						}

						bluetoothAdapter.startLeScan(leScanCallback);
					} else {
						bluetoothAdapter = null;
					}
				}

				// Each call that leaves a scan running posts the stop timer again, so a scan ends
				// 3.5 s after the latest call.
				if (bluetoothAdapter != null) {
					mainHandler.removeCallbacks(scanRestarter);
					mainHandler.postDelayed(scanRestarter, 3500L);
				}
			}

		}
	}

	/**
	 * Full teardown of a live session: clears the flags, comments, pending messages and clock,
	 * releases the recorder, sends the dock command and shows the end screen, state 5.
	 */
	final void stopLive() {
		liveRunning = false;
		liveConnected = false;
		streamStarted = false;
		commentList.clear();
		messageHandler.removeMessages(102);
		messageHandler.removeMessages(101);
		uiHandler.removeCallbacks(timeTicker);
		recorder.release();
		deviceClient.sendDockCommandO();
		setUiState(5);
	}

	/**
	 * Stops the device-panel scanner and lets the panel refresh its empty view; each step runs
	 * only when its object exists.
	 */
	final void stopScanning() {
		if (bleScanner != null) {
			bleScanner.stopScan();
		}
		if (deviceController != null) {
			deviceController.updateEmptyView();
		}
	}

	/**
	 * Stops the LE scan and clears both the adapter and the callback under scanLock, so the next
	 * startBleScan builds them again. When no scan is running, it does nothing.
	 */
	final void stopLeScan() {
		synchronized (scanLock) {
			if (bluetoothAdapter != null) {
				bluetoothAdapter.stopLeScan(leScanCallback);
				bluetoothAdapter = null;
				leScanCallback = null;
			}

		}
	}

	/**
	 * Stops a recording after an error unless it started less than 2 s ago, counting live time
	 * without paused time; force bypasses that wait.
	 */
	private void handleStreamError(int errorCode, boolean force) {
		// For example, with startTime 10000, pausedMs 0 and now 11500, the difference is 1500 and
		// nothing happens without force; at 12500 it proceeds.
		if (System.currentTimeMillis() - startTime - pausedMs > 2000L || force) {
			recorder.release();
			deviceClient.sendDockCommandO();
			// Only code 408 returns to the video panel, state 1; every other code, including the
			// 240 used here, returns to the main panels.
			if (errorCode == 408) {
				setUiState(1);
			} else {
				setUiState(0);
			}

			uiHandler.removeCallbacks(timeTicker);
			// A camera reported on by remote packet 60 gets startRemote again after the stream
			// stops.
			if (cameraOn) {
				deviceClient.startRemote();
			}
		}

	}

	/**
	 * Records the album event, then opens the photo album with no transition.
	 */
	static void openMainScreen(RtspActivity activity) {
		GaEvents.trackAlbum(activity.deviceClient.getDockConnection());
		activity.startActivity(com.blankj.utilcode.util.DeviceHelper.getPhotoAlbumIntent(activity));
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Switches on the string's hash and then checks equals, so an unknown platform, or a different
	 * string with the same hash, opens nothing. The request codes 102 and 101 are the ones that
	 * onActivityResult handles.
	 */
	static void startLiveByPlatform(RtspActivity activity, String platform) {
		Intent intent;
		switch (platform.hashCode()) {
			case -991745245:
				if (platform.equals("youtube")) {
					intent = new Intent(activity, CreateYtLiveActivity.class);
					activity.startActivityForResult(intent, 102);
					activity.overridePendingTransition(0, 0);
				}
				break;
			case 497130182:
				if (platform.equals("facebook")) {
					intent = new Intent(activity, BroadcastLiveActivity.class);
					activity.startActivityForResult(intent, 101);
					activity.overridePendingTransition(0, 0);
				}
		}

	}

	/**
	 * Non-cancelable prompt to turn Bluetooth on; it is skipped when the activity is finishing.
	 */
	static void showBluetoothDialog(RtspActivity activity) {
		BluetoothDialogListener listener = new BluetoothDialogListener(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.BlueTooth));
		builder.setMessage(activity.getString(R.string.BlueToothOPEN));
		builder.setPositiveButton(activity.getString(R.string.OK), listener);
		builder.setCancelable(false);
		if (!activity.isFinishing()) {
			builder.show();
		}

	}

	/**
	 * Marks the stream as started and connecting, resets the clock text, stops both scans so that
	 * they do not run during the broadcast, and starts RtspStartTask after 500 ms.
	 */
	static void startLiveUi(RtspActivity activity) {
		activity.ivStop.setVisibility(View.VISIBLE);
		activity.liveRunning = true;
		activity.liveConnected = false;
		activity.streamStarted = true;
		activity.deviceClient.sendDockCommandM();
		activity.tvState.setText(R.string.gw_live_connecting);
		activity.tvTime.setText("00:00:00");
		activity.stopLeScan();
		activity.stopScanning();
		activity.uiHandler.postDelayed(new RtspStartTask(activity), 500L);
	}

	/**
	 * Ignores unknown orientation (-1) and any reading within 60 degrees of the current angle,
	 * going the short way round. This gives hysteresis: from 0, a reading of 330 gives a
	 * difference of 30 and is ignored.
	 */
	static void updateRotation(RtspActivity activity, int orientation) {
		if (orientation != -1) {
			int diff = Math.abs(orientation - activity.rotationDeg);
			diff = Math.min(360 - diff, diff);
			if (diff > 60) {
				// Rounds to the nearest quarter turn; for example, 100 gives (145 / 90) * 90 = 90,
				// and 290 gives 335 / 90 * 90 = 270.
				orientation = (orientation + 45) / 90 * 90;
				orientation %= 360;
				if (orientation != activity.rotationDeg) {
					activity.rotationDeg = orientation;
					activity.applyRotation();
				}
			}
		}

	}

	/**
	 * Asks whether to update, with update and cancel buttons; isRemote tells ConfirmClickListener
	 * which device the dialog is for.
	 */
	static void showIspDialog(RtspActivity activity, boolean isRemote) {
		ConfirmClickListener listener = new ConfirmClickListener(activity, isRemote);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.ispAlertTitle));
		builder.setMessage(activity.getString(R.string.ispMsgBarDialog));
		builder.setPositiveButton(activity.getString(R.string.ispUpdate), listener);
		builder.setNegativeButton(activity.getString(R.string.Cancel), listener);
		builder.setCancelable(false);
		if (!activity.isFinishing()) {
			builder.show();
		}

	}

	/**
	 * Runs handleStreamError without force, so the 2 s wait applies and code 408 can return to
	 * state 1.
	 */
	static void retryStreamError(RtspActivity activity, int errorCode) {
		activity.handleStreamError(errorCode, false);
	}

	/**
	 * Mode 0 shows the delete tip and any other mode shows the publish tip. The four item keys are
	 * what LiveEndItemListener receives.
	 */
	static void showLiveEndDialog(RtspActivity activity, int mode) {
		int messageRes;
		if (mode == 0) {
			messageRes = R.string.gw_live_end_tip_delete;
		} else {
			messageRes = R.string.gw_live_end_tip_publish;
		}

		activity.endDialog.reset();
		activity.endDialog.setTitle(activity.getString(R.string.gw_live_end_title));
		activity.endDialog.setMessage(activity.getString(messageRes));
		ArrayList<CommonDialog.DialogItem> items = new ArrayList<>();
		items.add(new CommonDialog.DialogItem("records", activity.getString(R.string.gw_live_end_records)));
		items.add(new CommonDialog.DialogItem("start", activity.getString(R.string.gw_live_end_start)));
		items.add(new CommonDialog.DialogItem("home", activity.getString(R.string.gw_live_end_home)));
		items.add(new CommonDialog.DialogItem("close", activity.getString(R.string.gw_live_end_close)));
		activity.endDialog.setItems(items);
		activity.endDialog.setItemLayout(R.layout.gw_dialog_item_live_end);
		activity.endDialog.setListener(new LiveEndItemListener(activity));
		activity.endDialog.show();
	}

	/**
	 * Shows the message for 1000 ms in the shared LoadingDialog, with no title.
	 */
	static void showTimedMessage(RtspActivity activity, String title, String message, int type) {
		activity.showTimedDialog(null, message, type, 1000);
	}

	/**
	 * Rebuilds the privacy chooser from the layout id returned by liveAction.getMode(), attaches
	 * one listener to all three groups, then marks only the option that matches the current
	 * privacy.
	 */
	static void setupPrivacyGroup(RtspActivity activity) {
		activity.privacyContainer.removeAllViews();
		View privacyRoot = LayoutInflater.from(activity).inflate(activity.liveAction.getMode(), activity.privacyContainer, false);
		activity.privacyContainer.addView(privacyRoot);
		PrivacyGroupClickListener listener = new PrivacyGroupClickListener(activity);
		privacyRoot.findViewById(R.id.publicGroup).setOnClickListener(listener);
		privacyRoot.findViewById(R.id.friendGroup).setOnClickListener(listener);
		privacyRoot.findViewById(R.id.privateGroup).setOnClickListener(listener);
		activity.setViewSelected(R.id.ivPublicSelect, false);
		activity.setViewSelected(R.id.ivFriendSelect, false);
		activity.setViewSelected(R.id.ivPrivateSelect, false);
		int state = activity.liveAction.getPrivacy();
		if (state != 0) {
			if (state != 1) {
				if (state == 2) {
					activity.setViewSelected(R.id.ivFriendSelect, true);
				}
			} else {
				activity.setViewSelected(R.id.ivPrivateSelect, true);
			}
		} else {
			activity.setViewSelected(R.id.ivPublicSelect, true);
		}

	}

	/**
	 * False when the dock connection object is missing as well as when it is disconnected.
	 */
	static boolean isDockConnected(RtspActivity activity) {
		return activity.deviceClient.getDockConnection() != null && activity.deviceClient.getDockConnection().connected;
	}

	/**
	 * Maps the tapped group to a privacy value (private 1, public 0, friends 2); -1 marks an id
	 * outside these three.
	 */
	static void onPrivacyChosen(final RtspActivity activity, int viewId) {
		int state = -1;
		if (viewId == R.id.privateGroup) {
			state = 1;
		} else if (viewId == R.id.publicGroup) {
			state = 0;
		} else if (viewId == R.id.friendGroup) {
			state = 2;
		}

		// A new value shows progress and asks the session to apply it; an unknown id, no session
		// or the same value only hides the chooser.
		if (state != -1 && activity.liveAction != null && state != activity.liveAction.getPrivacy()) {
			WFApp.getInstance().showProgressWithFlag(activity, null, null, false, true);
			activity.liveAction.startStream(state, new PrivacyChoiceListener(activity, state));
		} else {
			activity.privacyContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * While connectErrorDialog is set, further calls do nothing; dock packet 301 dismisses and
	 * clears it.
	 */
	static void showNotConnectedDialog(RtspActivity activity) {
		if (activity.connectErrorDialog == null) {
			activity.connectErrorDialog = new RotationController(activity, R.layout.custom_rotate_dialog);
			activity.connectErrorDialog.setRotation(activity.dialogRotation);
			activity.connectErrorDialog.show(activity.getString(R.string.Non_connected), activity.getString(R.string.faceTracking_StartError), activity.getString(R.string.Connect), new ConnectClickListener(activity), activity.getString(R.string.Cancel), new CancelClickListener(activity));
		}

	}

	/**
	 * Hides every panel first, then shows the set for the new state, so each state's result does
	 * not depend on the state before it.
	 */
	public void setUiState(int state) {
		uiState = state;
		// The broadcast views are created only when broadcast live is enabled, so they are reset
		// only then.
		if (AppConfig.getInstance().isEnableBroadcastLive()) {
			broadcastArea.setVisibility(View.GONE);
			rlytEnd.setVisibility(View.GONE);
			privacyContainer.setVisibility(View.GONE);
			photoThumb.setVisibility(View.VISIBLE);
			liveMenuBtn.setVisibility(View.VISIBLE);
			bleStatusBtn.setVisibility(View.VISIBLE);
		}

		leftPanel.setVisibility(View.GONE);
		rightPanel.setVisibility(View.GONE);
		videoLayout.setVisibility(View.GONE);
		clearSelection();
		if (uiState == 0) {
			leftPanel.setVisibility(View.VISIBLE);
			rightPanel.setVisibility(View.VISIBLE);
		} else if (uiState == 1) {
			videoLayout.setVisibility(View.VISIBLE);
			if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
				videoLayout.setAngle(dialogRotation);
			}

			videoCancelBtn.setVisibility(View.VISIBLE);
			videoStartBtn.setVisibility(View.VISIBLE);
			setViewVisibilityById(R.id.videoPrepareFrame, View.VISIBLE);
			if (videoIcon != null) {
				videoIcon.setVisibility(View.GONE);
			}

			videoText.setVisibility(View.GONE);
			videoStopBtn.setVisibility(View.GONE);
		} else if (uiState == 2) {
			videoLayout.setVisibility(View.VISIBLE);
			if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
				videoLayout.setAngle(dialogRotation);
			}

			videoCancelBtn.setVisibility(View.GONE);
			videoStartBtn.setVisibility(View.GONE);
			setViewVisibilityById(R.id.videoPrepareFrame, View.GONE);
			if (videoIcon != null) {
				videoIcon.setVisibility(View.GONE);
			}

			videoText.setVisibility(View.GONE);
			videoStopBtn.setVisibility(View.GONE);
			if (videoModeBtn != null) {
				videoModeBtn.setSelected(false);
			}
		} else if (uiState == 3) {
			videoLayout.setVisibility(View.VISIBLE);
			if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
				videoLayout.setAngle(dialogRotation);
			}

			videoCancelBtn.setVisibility(View.GONE);
			videoStartBtn.setVisibility(View.GONE);
			setViewVisibilityById(R.id.videoPrepareFrame, View.GONE);
			if (videoIcon != null) {
				videoIcon.setVisibility(View.VISIBLE);
			}

			videoText.setVisibility(View.VISIBLE);
			videoStopBtn.setVisibility(View.VISIBLE);
		} else if (uiState == 4) {
			broadcastArea.setVisibility(View.VISIBLE);
			liveMenuBtn.setVisibility(View.GONE);
			rlytEnd.setVisibility(View.GONE);
			rlytLiving.setVisibility(View.VISIBLE);
			ivStart.setVisibility(View.VISIBLE);
			ivStop.setVisibility(View.GONE);
			bleStatusBtn.setVisibility(View.GONE);
		} else if (uiState == 5) {
			broadcastArea.setVisibility(View.VISIBLE);
			leftPanel.setVisibility(View.GONE);
			rlytEnd.setVisibility(View.VISIBLE);
			// The delete button is made INVISIBLE rather than GONE, so it still holds its place in
			// the layout.
			if (liveAction != null && liveAction.isRecordingEnabled()) {
				View deleteBtn = rlytEnd.findViewById(R.id.btnDelete);
				if (deleteBtn != null) {
					deleteBtn.setVisibility(View.VISIBLE);
				}
			} else {
				View deleteBtn = rlytEnd.findViewById(R.id.btnDelete);
				if (deleteBtn != null) {
					deleteBtn.setVisibility(View.INVISIBLE);
				}
			}

			rlytLiving.setVisibility(View.GONE);
			updatePrivacyView();
		}

	}

	/**
	 * Combines the snapped device angle with the display rotation and pushes the result to every
	 * open dialog, the rotate layouts, the loading dialog, the device panel and each icon.
	 */
	public void applyRotation() {
		int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
		int baseAngle = 0;
		switch (displayRotation) {
			case 0:
				baseAngle = 0;
				break;
			case 1:
				baseAngle = 90;
				break;
			case 2:
				baseAngle = 180;
				break;
			case 3:
				baseAngle = 270;
		}

		// For example, display rotation 1 (base 90) with rotationDeg 270 gives dialogRotation 0
		// and uiRotation 0; rotationDeg 90 with base 0 gives 90 and 270.
		dialogRotation = (rotationDeg + baseAngle) % 360;
		uiRotation = (360 - dialogRotation) % 360;
		log("ui_rotation:" + uiRotation);
		RotationController dialog;
		if (connectErrorDialog != null) {
			dialog = connectErrorDialog;
			dialog.setRotation(dialogRotation);
		}

		if (ispDialog != null) {
			dialog = ispDialog;
			dialog.setRotation(dialogRotation);
		}

		if (bluetoothDialog != null) {
			dialog = bluetoothDialog;
			dialog.setRotation(dialogRotation);
		}

		if (networkErrorDialog != null) {
			dialog = networkErrorDialog;
			dialog.setRotation(dialogRotation);
		}

		if (pendingDialog != null) {
			dialog = pendingDialog;
			dialog.setRotation(dialogRotation);
		}

		// The dock connection also receives uiRotation; this line assumes it exists.
		deviceClient.getDockConnection().setRotation(uiRotation);
		if (rotateOuter != null) {
			rotateOuter.setAngle(dialogRotation);
		}

		if (videoLayout != null && !AppConfig.getInstance().isNoVideoAreaRotation()) {
			videoLayout.setAngle(dialogRotation);
		}

		if (rotationHelper != null) {
			rotationHelper.setRotation(uiRotation);
		}

		rotateViewById(R.id.iv_switch_camera, uiRotation);
		rotateViewById(R.id.iv_flashLight, uiRotation);
		rotateView(photoThumb, uiRotation);
		rotateView(galleryView, uiRotation);
		rotateViewById(R.id.iv_connect_ble, uiRotation);
		rotateViewById(R.id.iv_camera, uiRotation);
		rotateViewById(R.id.iv_fun, uiRotation);
		rotateViewById(R.id.iv_camera_capture, uiRotation);
		rotateViewById(R.id.iv_video, uiRotation);
		rotateViewById(R.id.iv_setting, uiRotation);
		rotateViewById(R.id.iv_app, uiRotation);
		rotateViewById(R.id.iv_photoRatio, uiRotation);
		rotateViewById(R.id.ivBetaOption, uiRotation);
		rotateViewById(R.id.ivBroadcastLive, uiRotation);
		if (LoadingDialog.isCreated()) {
			LoadingDialog.setRotation(uiRotation);
		}
		if (deviceController != null) {
			deviceController.setRotateAngle(uiRotation);
		}
	}

	/**
	 * Keys that KeyDispatcher reports as handled are consumed and never reach the normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		return KeyDispatcher.isHandledKey(keyEvent.getKeyCode()) || super.dispatchKeyEvent(keyEvent);
	}

	/**
	 * Removes this activity from ActivityStack, which initContent added it to.
	 */
	@Override
	public void finish() {
		super.finish();
		ActivityStack.getInstance().removeActivity(this);
	}

	/**
	 * Builds the screen in a fixed order: player and recorder first, then the side panels sized
	 * from the screen, the buttons, the device client and its callbacks, the optional broadcast
	 * area and finally the orientation listener.
	 */
	@Override
	protected void initContent(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		PermissionUtils.requestPermission(this, "android.permission.RECORD_AUDIO", 1001);
		setContentView(R.layout.gw_rtsp_main);
		thumbLoader = new ImageLoader();
		ActivityStack.getInstance().addActivity(this);
		DirectoryConfig.initDirectories(this, FileStorage.getExternalStorage() + "/Fiedora", FileStorage.cameraVideoDir(), FileStorage.videoDir(false), FileStorage.cameraDir(), FileStorage.internalFilesDir() + "ImageIcon", FileStorage.internalFilesDir() + "Capture", FileStorage.cameraDir());
		displayMetrics = com.blankj.utilcode.util.DeviceHelper.getDisplayMetrics(this);
		float density = displayMetrics.density;
		int height = displayMetrics.heightPixels;
		// The side panels take half the gap between a 16:9 width and a 4:3 width, plus one dp. For
		// example, height 1080 and density 3 give 1920, (int)(1.33*1080) = 1436, and 3 + 484/2 =
		// 245.
		int width = 16 * height / 9;
		int expectedWidth = (int) (1.33F * (float) height);
		sideWidth = (int) (1.0F * density) + (width - expectedWidth) / 2;
		initPlayer();
		leftPanel = (ViewGroup) findViewById(R.id.leftLinLay);
		ViewGroup.LayoutParams leftLayoutParams = leftPanel.getLayoutParams();
		leftLayoutParams.width = sideWidth;
		rightPanel = (ViewGroup) findViewById(R.id.rightLinLay);
		ViewGroup.LayoutParams rightLayoutParams = rightPanel.getLayoutParams();
		rightLayoutParams.width = sideWidth;
		photoThumb = (ImageView) findViewById(R.id.iv_photo_thumb);
		galleryView = findViewById(R.id.viewPhotoGallery);
		bleStatusBtn = (ImageView) findViewById(R.id.iv_connect_ble);
		ImageView settingsBtn = (ImageView) findViewById(R.id.iv_setting);
		settingsBtn.setImageResource(R.drawable.allproj_fblive_new);
		setViewVisibilityById(R.id.ivBetaOption, View.GONE);
		setViewVisibilityById(R.id.iv_camera, View.GONE);
		setViewVisibilityById(R.id.iv_fun, View.GONE);
		setViewVisibilityById(R.id.iv_switch_camera, View.GONE);
		setViewVisibilityById(R.id.iv_flashLight, View.GONE);
		setViewVisibilityById(R.id.iv_video, View.GONE);
		liveMenuBtn = (ImageView) findViewById(R.id.ivBroadcastLive);
		liveMenuBtn.setImageResource(R.drawable.allproj_selector_live_menu_yt);
		refreshThumbnail();
		MainClickListener clickListener = new MainClickListener(this);
		if (bleStatusBtn != null) {
			bleStatusBtn.setOnClickListener(clickListener);
		}

		if (photoThumb != null) {
			photoThumb.setOnClickListener(clickListener);
		}

		if (galleryView != null) {
			galleryView.setOnClickListener(clickListener);
		}

		if (liveMenuBtn != null) {
			liveMenuBtn.setOnClickListener(clickListener);
		}

		settingsBtn.setOnClickListener(clickListener);
		rotateOuter = (RotateLayout) findViewById(R.id.rotateLayoutOuter);
		rlOuter = (RelativeLayout) rotateOuter.findViewById(R.id.rlOuter);
		endDialog = new CommonDialog(this, rlOuter);
		videoLayout = (RotateLayout) findViewById(R.id.videoLay);
		videoIcon = (ImageView) findViewById(R.id.iv_videoIcon);
		videoText = (TextView) findViewById(R.id.tv_videoTxt);
		videoCancelBtn = (ImageView) findViewById(R.id.iv_videoCancel);
		videoCancelBtn.setOnClickListener(new VideoCancelListener(this));
		videoStartBtn = (ImageView) findViewById(R.id.iv_videoStart);
		videoStartBtn.setOnClickListener(new VideoStartListener(this));
		videoStopBtn = (ImageView) findViewById(R.id.iv_videoStop);
		videoStopBtn.setOnClickListener(new VideoStopListener(this));
		connectLayout = (FrameLayout) findViewById(R.id.connectLay);
		deviceClient = new DockController(this);
		registerCallbacks();
		// A dock or remote that is already connected is sent a stop when this screen opens; only
		// the dock's send time is recorded, for packet 260.
		if (deviceClient.getDockConnection().connected) {
			deviceClient.getDockConnection().sendStop();
			commandSentAt = System.currentTimeMillis();
		}

		if (deviceClient.getRemoteConnection().connected) {
			deviceClient.getRemoteConnection().sendStop();
		}

		// The whole broadcast area, with its controls, comments, emoticon animator and message
		// handler, exists only under this setting.
		if (AppConfig.getInstance().isEnableBroadcastLive()) {
			broadcastArea = LayoutInflater.from(this).inflate(R.layout.allproj_fiebot_main_broadcast_area, rlOuter, false);
			rlOuter.addView(broadcastArea);
			broadcastArea.setVisibility(View.GONE);
			rlytLiving = (RelativeLayout) broadcastArea.findViewById(R.id.rlytBroadcastLiving);
			rlytEnd = (RelativeLayout) broadcastArea.findViewById(R.id.rlytBroadcastEnd);
			tvState = (TextView) rlytLiving.findViewById(R.id.tvBroadcastState);
			tvTime = (TextView) rlytLiving.findViewById(R.id.tvBroadcastTime);
			ivStart = (ImageView) rlytLiving.findViewById(R.id.ivVideoStart);
			ivStop = (ImageView) rlytLiving.findViewById(R.id.ivVideoStop);
			ivFaceTrack = (ImageView) rlytLiving.findViewById(R.id.ivLiveFaceTrack);
			View switchCameraBtn = rlytLiving.findViewById(R.id.ivLiveSwitchCamera);
			ivLiveBle = (ImageView) rlytLiving.findViewById(R.id.ivLiveConnectBle);
			lvComment = (ListView) rlytLiving.findViewById(R.id.lvComment);
			commentAdapter = new CommentAdapter(this);
			lvComment.setAdapter(commentAdapter);
			rlytMoodComment = (RelativeLayout) rlytLiving.findViewById(R.id.rlytMoodComment);
			moodPanel = new FloatingImageAnimator(this, rlytMoodComment);
			View publishBtn = rlytEnd.findViewById(R.id.btnPublish);
			View deleteBtn = rlytEnd.findViewById(R.id.btnDelete);
			ViewGroup privacyBtn = (ViewGroup) rlytEnd.findViewById(R.id.btnPrivacy);
			privacyContainer = (ViewGroup) rlytEnd.findViewById(R.id.broadcastLivePrivacy);
			privacyContainer.setOnTouchListener(new PrivacyTouchListener(this));
			BroadcastClickListener broadcastClickListener = new BroadcastClickListener(this);
			ivStart.setOnClickListener(broadcastClickListener);
			ivStop.setOnClickListener(broadcastClickListener);
			deleteBtn.setOnClickListener(broadcastClickListener);
			publishBtn.setOnClickListener(broadcastClickListener);
			ivFaceTrack.setOnClickListener(broadcastClickListener);
			switchCameraBtn.setOnClickListener(broadcastClickListener);
			ivLiveBle.setOnClickListener(broadcastClickListener);
			privacyBtn.setOnClickListener(broadcastClickListener);
			messageHandler = new MessageHandler(this);
			HashMap<String, Drawable> emotions = new HashMap<>();
			emotions.put("LIKE", getResources().getDrawable(R.drawable.fb_emot_like));
			emotions.put("LOVE", getResources().getDrawable(R.drawable.fb_emot_bigheart));
			emotions.put("HAHA", getResources().getDrawable(R.drawable.fb_emot_ha));
			emotions.put("ANGRY", getResources().getDrawable(R.drawable.fb_emot_angry));
			emotions.put("WOW", getResources().getDrawable(R.drawable.fb_emot_wa));
			emotions.put("SAD", getResources().getDrawable(R.drawable.fb_emot_wu));
			moodPanel.setDrawables(emotions);
			moodPanel.setSize(JsonUtils.dpToPx(this, 40.0F), JsonUtils.dpToPx(this, 40.0F));
		}

		// Created here but enabled only in onResume and disabled in onPause.
		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				updateRotation(RtspActivity.this, orientation);
			}
		};
		DeviceReport.collectDeviceInfo(this);
	}

	/**
	 * Releases a recorder that is still recording before exit.
	 */
	@Override
	public void onBeforeExit() {
		if (recorder != null && recorder.recording) {
			recorder.release();
		}
		//恢復攝影機EV值為0
		log("恢復相機EV值為0");
		AppSettings.setExposureValue(this, 0);
	}

	/**
	 * Request codes 101 and 102 match startLiveByPlatform. On success, the returned session gets
	 * mainHandler, and 1 s later the screen switches to state 4 and starts the stream; a cancel
	 * returns to the main panels.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				WFApp.getInstance().showProgressWithFlag(this, "", "", false, true);
				liveAction = (LiveActionFb) data.getParcelableExtra(LiveActionFb.class.getCanonicalName());
				liveAction.setHandler(mainHandler);
				String rtmpUrl = liveAction.getPlayUrl();
				Log.logDebug(RtspActivity.class, "rtmpUrl:" + rtmpUrl);
				String liveUrl = liveAction.getTitle();
				Log.logDebug(RtspActivity.class, "liveUrl:" + liveUrl);
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setUiState(4);
						startLiveUi(RtspActivity.this);
					}
				}, 1000L);
			} else {
				setUiState(0);
			}
		} else if (requestCode == 102) {
			if (resultCode == RESULT_OK) {
				WFApp.getInstance().showProgressWithFlag(this, "", "", false, true);
				liveAction = (LiveActionYt) data.getParcelableExtra(LiveActionYt.class.getCanonicalName());
				liveAction.setHandler(mainHandler);
				String liveUrl = liveAction.getTitle();
				Log.logDebug(RtspActivity.class, "liveUrl:" + liveUrl);
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setUiState(4);
						startLiveUi(RtspActivity.this);
					}
				}, 1000L);
			} else {
				setUiState(0);
			}
		}

	}

	/**
	 * Back first stops an active stream, or an active recording through handleStreamError with the
	 * 2 s wait. It then steps back from the video panel or the end screen, where an open privacy
	 * chooser is closed first, and finishes only from the other states.
	 */
	@Override
	public void onBackPressed() {
		if (recorder != null) {
			if (recorder.recording) {
				if (streamStarted) {
					stopLive();
					return;
				}
				handleStreamError(240, false);
				return;
			}
		}

		if (uiState == 1) {
			setUiState(0);
		} else if (uiState == 5) {
			if (privacyContainer.getVisibility() != View.GONE) {
				View container = privacyContainer;
				if (container != null) {
					container.setVisibility(View.GONE);
				}
				return;
			}

			setUiState(0);
		} else {
			finish();
		}
	}

	/**
	 * Stops the player and the Bluetooth connections, restarts the remote camera if needed, then
	 * drops references to views, handlers, dialogs and the device client; any later callback that
	 * uses them must check for null.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		log("Destroy");
		wlMedia.stop();
		wlMedia.onSurfaceDestroy();
		log("\ufffd?\u6709\u529f\u80fd\u95dc\ufffd?");
		if (deviceClient != null) {
			deviceClient.disconnectGatts();
			deviceClient.stopConnections();
		}

		uiHandler.removeCallbacks(timeTicker);
		if (cameraOn) {
			deviceClient.startRemote();
		}

		setContentView(new View(this));
		displayMetrics = null;
		recorder = null;
		leftPanel = null;
		photoThumb = null;
		rightPanel = null;
		bleStatusBtn = null;
		videoModeBtn = null;
		videoLayout = null;
		videoIcon = null;
		videoStopBtn = null;
		videoText = null;
		uiHandler = null;
		deviceClient = null;
		mainHandler = null;
		rotationHelper = null;
		connectErrorDialog = null;
		ispDialog = null;
		bluetoothDialog = null;
		networkErrorDialog = null;
		pendingDialog = null;
		setContentView(new View(this));
		System.gc();
		System.runFinalization();
		//恢復攝影機EV值為0
		log("恢復相機EV值為0");
		AppSettings.setExposureValue(this, 0);
	}

	/**
	 * Pauses the player, clears all four device listeners, stops both scans, stops an active live
	 * stream, releases the loading dialog and stops orientation updates, so nothing reacts while
	 * the screen is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		log("Pause");
		wlMedia.pause();
		if (AppConfig.getInstance().isIncreaseScreenBrightness()) {
			restoreBrightness();
		}
		deviceClient.setDockPacketListener(null);
		deviceClient.setRemotePacketListener(null);
		deviceClient.setDockConnectListener(null);
		deviceClient.setRemoteConnectListener(null);
		stopLeScan();
		stopScanning();
		if (recorder != null && recorder.recording && streamStarted) {
			stopLive();
		}

		// deviceClient is used without a null check earlier in this method, so this check never
		// matters here.
		if (deviceClient != null) {
			deviceClient.reconnect();
		}
		clearSelection();
		orientationListener.disable();
		LoadingDialog.release();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		refreshThumbnail();
	}

	/**
	 * Resumes the player, then restores what onPause removed: orientation, rotation, menu icons,
	 * the device listeners and an unforced LE scan. If orientation cannot be detected, the
	 * activity finishes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		wlMedia.resume();
		if (AppConfig.getInstance().isIncreaseScreenBrightness()) {
			increaseBrightness();
		}

		String page = getString(R.string.ga_fiebot);
		if (page != null) {
			Analytics.getInstance().trackScreen(this, page);
		}

		if (deviceClient != null) {
			deviceClient.sendRemoteCommandQ();
		}

		startDockScan(false);
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		} else {
			RotationToast.show(this, "Can't DetectOrientation", 0, uiRotation);
			finish();
		}

		refreshThumbnail();
		applyRotation();
		updateMenuIcons();
		// The listeners are registered again because onPause set them to null.
		registerCallbacks();
		startBleScan(false);
	}

	/**
	 * Removes every pending runnable and message from both handlers, including the clock, the
	 * dialog dismisser, the scan stop timers and pending connects, and cancels the device client's
	 * tasks.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		log("Stop");
		if (mainHandler != null) {
			mainHandler.removeCallbacksAndMessages(null);
		}

		if (uiHandler != null) {
			uiHandler.removeCallbacksAndMessages(null);
		}

		if (deviceClient != null) {
			deviceClient.cancelTasks();
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Applies the system UI visibility flags again each time focus changes.
		getWindow().getDecorView().setSystemUiVisibility(5894);
	}

	/**
	 * This activity does nothing for setLoading and clear from ProgressControl.
	 */
	@Override
	public void setLoading(boolean isLoading) {}

	@Override
	public void clear() {}

	/**
	 * Clock for the live session that runs itself again every periodMs on uiHandler; it stops only
	 * when removeCallbacks is called or onStop clears the handler.
	 */
	class TimeTicker implements Runnable {
		TextView timeView;
		String timeFormat;
		int periodMs;

		TimeTicker(TextView view, String format, int period) {
			timeView = view;
			timeFormat = format;
			periodMs = period;
		}

		@Override
		public void run() {
			// Elapsed time excludes paused time; for example, 65000 ms after startTime with no
			// pause, the label shows the formatted 65 s and the session receives 65.
			long elapsed = System.currentTimeMillis() - startTime - pausedMs;
			elapsedMs = elapsed;
			String formatted = com.blankj.utilcode.util.DeviceHelper.formatDuration(elapsed, false);
			liveAction.setElapsedTime(elapsedMs / 1000L);
			timeView.setText(formatted);
			uiHandler.postDelayed(this, (long) periodMs);
		}
	}

}
