/*
 * Application class that stores itself as the shared instance, installs the crash handler, starts
 * resending saved crash logs, configures the image loader, runs an optional configured startup
 * hook and starts the push service. reportCrash posts reports on a background thread. When a post
 * fails, the report is saved to the log directory for CrashReportUploader to send at the next
 * start. One progress dialog lives in a field, which showOrUpdateProgress reuses and
 * dismissProgress clears.
 */
package com.galnovio.wonderfie;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.blankj.utilcode.util.AppHelper;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.blankj.utilcode.util.DeviceHelper;
import com.galnovio.wonderfie.cache.CacheSession;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.dialog.LoadingDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.CrashHandler;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfiebasic.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WFApp extends Application {

	private static WFApp instance;
	/**
	 * Cached value of the [Debug] debug flag; debugChecked records that the config was already
	 * read.
	 */
	private boolean debugEnabled = false;
	private LoadingDialog progressDialog = null;
	private boolean debugChecked = false;
	/**
	 * Startup hook: the class named by [Trigger] App is created by reflection through its
	 * no-argument constructor, and its onCreate runs during the application's onCreate.
	 */
	public interface AppTrigger{void onCreate();}
    /**
     * Picks a label by elapsed time. Under one hour it shows minutes, using the singular text for
     * 0 or 1. Otherwise, if the whole hours do not exceed the current hour of the day, it shows
     * hours: at 14:30, a time of 09:10 gives 5, and 5 ≤ 14. Up to 24 hours beyond that it shows
     * yesterday plus HH:mm: at 08:00, yesterday 20:00 gives 12, which is over 8 but within 32.
     * Older dates use MM-dd HH:mm in the same year and the full date otherwise.
     */
    public static String formatTimeAgo(Date date) {
        try {
            long diff = System.currentTimeMillis() - date.getTime();
            long hours = diff / (1000 * 60 * 60);
            SimpleDateFormat dateFormat;
            if (hours < 1) {
                int m = (int) (diff / 60000);
                String minutesAgo = getInstance().getString(R.string.wf_time_minutes_ago);
                if (m <= 1) {
                    minutesAgo = getInstance().getString(R.string.wf_time_minute_ago);
                }
                return String.format(minutesAgo, m);
            }
            Date current = new Date();
            if (hours <= current.getHours()) {

                String hoursAgo = getInstance().getString(R.string.wf_time_hours_ago);
                if (hours <= 1) {
                    hoursAgo = getInstance()
                            .getString(R.string.wf_time_hour_ago);
                }

                return String.format(hoursAgo, hours);
            }

            if (hours <= current.getHours() + 24) {
                dateFormat = new SimpleDateFormat("HH:mm");
                return getInstance().getString(
                        R.string.wf_time_yesterday)
                        + dateFormat.format(date);
            }
            if (date.getYear() == current.getYear()) {
                dateFormat = new SimpleDateFormat("MM-dd HH:mm");
            } else {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            }
            return dateFormat.format(date);
        } catch (Exception e) {
            // Any exception, such as a null date, ends here, and the method returns an empty
            // string.
            e.printStackTrace();
        }
        return "";
    }

	// ---------------------- Business logic ---------------------- //
	public void showToast(final String message) {
        // The toast is posted to the current activity's UI thread, so callers may run on any
        // thread; with no current activity the message is dropped.
        Activity activity = ActivityStack.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WFApp.getInstance(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
	}
	// ---------------------- Property ---------------------- //
	private AppTrigger appTrigger;

	private Class homeActivityClass;

	/**
	 * memberLock guards the kickout login check and logout; cacheLock makes overlapping clearCache
	 * threads run one at a time.
	 */
	private Object memberLock = new Object();
	private Object cacheLock = new Object();

	private String countryCode;
	private String platform = "android";

	public static WFApp getInstance() {
		if (instance == null) {
			instance = new WFApp();
		}
		return instance;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs here, before classes from secondary dex files are loaded on
		// devices without native multidex support.
		MultiDex.install(this);
	}

	/**
	 * Does nothing when no bug-report URL is configured. The report lists the product, app name,
	 * version, package version name and code, each readable field of android.os.Build, and the
	 * crash's class and stack frames.
	 */
	public void reportCrash(final Throwable crash) {
		if (TextUtils.isEmpty(getBugReportUrl())) {
			return;
		}

		final StringBuffer sb = new StringBuffer();
		try {
			sb.append("Product:Wonderfie\n");
			sb.append("appname:" + getString(R.string.app_name) + "\n");
			sb.append("SDKVersion:" + getVersionCode() + "\n");

			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				sb.append("versionName:" + versionName + "\n");
				sb.append("versionCode:" + versionCode + "\n");
			}
		} catch (Exception e) {
			Log.logInfo(WFApp.class,
					"an error occured when collect package info");
		}

		// A field whose value cannot be read with a null receiver, or whose value is null, throws
		// inside the try and is skipped with a debug log.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				sb.append(field.getName() + ":" + field.get(null).toString()
						+ "\n");
			} catch (Exception e) {
				Log.logDebug(WFApp.class,
						"an error occured when collect crash info");
			}
		}

		final StackTraceElement[] stackTraceElement = crash.getStackTrace();
		sb.append(crash.getClass() + "\n");
		for (int i = 0; i < stackTraceElement.length; i++) {
			sb.append(stackTraceElement[i].toString() + "\n");
		}
		// Posting runs on its own thread. If the post fails, the report is saved under the log
		// directory, named by the current time in milliseconds, and CrashReportUploader resends it
		// at the next start.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpRequest request;
				try {
					request = new HttpRequest(new URI(getBugReportUrl()));
					request.addParam("appname", "Wonderfie");
					request.addParam("msg", sb.toString());
					request.addParam("Type", "Android");
					request.post();
					if (!request.hasError()) {
						request.getResponseBody();
					} else {
						String fn = FileStorage.logDir()
								+ System.currentTimeMillis();
						FileStorage.saveStream(new ByteArrayInputStream(sb
								.toString().getBytes()), fn);
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * Does nothing when no dialog exists; after dismissing, the field is cleared, so the next
	 * showOrUpdateProgress creates a new dialog.
	 */
	public void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				Log.logWarning(WFApp.class, "Exception");
			}
		}
	}

	public void broadcastAction(String action, Bundle b) {
		Intent recvIntent = new Intent();
		// setPackage limits delivery to receivers in this app's own package.
		recvIntent.setPackage(getPackageName());
		if (b != null) {
			recvIntent.putExtras(b);
		}
		recvIntent.setAction(action);
		sendBroadcast(recvIntent);
	}

	public String getPlatform() {
		return platform;
	}

	public String getBugReportUrl() {
		return ConfigManager.getInstance().getString("BugReport",
				"BugReportUrl");
	}

	public String getCountryCode() {
		// Checks the cached value first, then [Country] Code, then the default locale's country.
		// The assignment inside the condition stores the config value, and a result that is still
		// empty is looked up again on the next call.
		if (TextUtils.isEmpty(countryCode)
				&& TextUtils.isEmpty(countryCode = ConfigManager.getInstance()
						.getString("Country", "Code"))) {
			countryCode = Locale.getDefault().getCountry();
		}
		return countryCode;
	}

	public SharedPreferences getDataPreferences() {
		return getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	public int getDrawableId(String drawableName) {
		// getIdentifier returns 0 when no drawable has that name; getLayoutId below does the same
		// for layouts.
		return AppHelper.getApp()
				.getResources()
				.getIdentifier(drawableName, "drawable",
						AppHelper.getApp().getPackageName());
	}

	public Class getHomeActivityClass() {
		// On ClassNotFoundException the field stays null, so null is returned and the lookup is
		// tried again on the next call.
		if (homeActivityClass == null) {
			try {
				homeActivityClass = Class
						.forName("com.galnovio.wonderfie.gui.HomeActivity");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return homeActivityClass;
	}
	
	public int getLayoutId(String layoutName){
		return AppHelper.getApp()
				.getResources()
				.getIdentifier(layoutName, "layout",
						AppHelper.getApp().getPackageName());
	}

	/**
	 * Reads the static field of this package's generated R class for the given type by reflection.
	 * A name containing a dot is cut at the first dot, so "logo.png" looks up "logo". Any failure,
	 * including an unknown type or name, is logged and returns 0, which
	 * NetworkClient.getStringByName treats as not found.
	 */
	public int getResourceId(String resourceType, String resourceName) {
		int rid = 0;
		try {
			Class<?> cls = Class
					.forName(getPackageName() + ".R$" + resourceType);
			if (resourceName.contains(".")) {
				resourceName = resourceName.split("\\.")[0];
			}
			Field f = cls.getDeclaredField(resourceName);
			rid = f.getInt(null);
		} catch (Exception e) {
			Log.logError(WFApp.class, "not find res:" + resourceName);
		}
		return rid;
	}

	/**
	 * Returns an empty string when the name has no string resource; getStringOrDefault below
	 * returns the name itself instead.
	 */
	public String getLocalizedString(String name) {
		int id = DeviceHelper.getStringIdByName(name);
		if (id == 0) {
			return "";
		}
		return this.getString(id);
	}

	public String getStringOrDefault(String res) {
		int id = DeviceHelper.getStringIdByName(res);
		return id > 0 ? getString(id) : res;
	}

	@Override
	public void onCreate() {
		// The instance is stored first so that the helpers called below can use getInstance. The
		// image loader gets three threads and LIFO order, so the newest request runs first. It
		// keeps one size per image in memory and stores MD5-named files in the external cache
		// directory; 50 * 1024 * 1024 is 52,428,800 bytes.
		super.onCreate();
		instance = WFApp.this;

		CrashHandler.getInstance().init(getApplicationContext());

		new Thread(new CrashReportUploader(this)).start();

		Context context = getApplicationContext();
		ImageLoaderConfiguration.Builder configurationBuilder = new ImageLoaderConfiguration.Builder(
				context);
		configurationBuilder.threadPoolSize(3);
		configurationBuilder.denyCacheImageMultipleSizesInMemory();
		configurationBuilder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		configurationBuilder.diskCacheSize(50 * 1024 * 1024);
		configurationBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
		configurationBuilder
				.diskCache(new UnlimitedDiskCache(new File(FileStorage.externalCacheDir())));
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(configurationBuilder.build());

		String trigger = ConfigManager.getInstance().getString("Trigger",
				"App");
		// An empty [Trigger] App entry skips the hook; a class that cannot be loaded, created or
		// cast to AppTrigger is only logged.
		if (!TextUtils.isEmpty(trigger)) {
			try {
				appTrigger = (AppTrigger) Class.forName(trigger).newInstance();
				appTrigger.onCreate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// On Android 7.0 and later this replaces the VM policy with one built without any detect
		// calls, so no VM violations are checked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}
		// The push service makes and registers the client id that gateway requests carry
		new com.galnovio.wonderfie.apn.rabbitmq.ServiceStartTask(
				new com.galnovio.wonderfie.apn.rabbitmq.ServiceController(this)).run();
	}
	/**
	 * Returns 0 if the package info cannot be found; getVersionName returns an empty string in
	 * that case.
	 */
	public int getVersionCode() {
		PackageManager pm = getPackageManager();
		int versionCode = 0;
		try {
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public String getVersionName() {
		PackageManager pm = getPackageManager();
		String versionName = "";
		try {
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Runs CacheSession.inform2 on a new thread while holding cacheLock.
	 */
	public void clearCache() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (cacheLock) {
					CacheSession cache = new CacheSession();
					cache.inform2();
				}
			}
		}).start();
	}

	/**
	 * The config is read once; later calls return the cached flag.
	 */
	public boolean isDebugMode() {
		if (!debugChecked) {
			debugEnabled = "true".equalsIgnoreCase(ConfigManager.getInstance()
					.getString("Debug", "debug"));
			debugChecked = true;
		}
		return debugEnabled;
	}

	/**
	 * Called from NetworkClient.parseServerResponse on code 999. On the UI thread it dismisses any
	 * progress dialog. Then, under memberLock and only if the member is logged in, it marks the
	 * session logged out and shows a non-cancelable message whose OK button finishes the
	 * activities above the home activity. With no current activity nothing happens.
	 */
	public void showKickoutDialog() {
		final BaseActivity activity = ActivityStack.getInstance()
				.getCurrentActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WFApp.getInstance().dismissProgress();
					synchronized (memberLock) {
						if (MemberSession.getInstance().isLogin()) {
							MemberSession.getInstance().markLoggedOut();
							CommonDialog dialog = new CommonDialog(activity);
							dialog.setMessage(R.string.wf_member_kickout_msg);
							dialog.setCancelable(false);
							dialog.setPositiveButton(android.R.string.ok,
									new CommonDialog.ButtonClickListener() {
										@Override
										public void onClick(View view) {
											ActivityStack.getInstance()
													.finishAbove(
                                                            getHomeActivityClass());
										}
									});
							dialog.show();
						}
					}
				}
			});
		}
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	/**
	 * Delegates with no rotation and no cancel listener; showProgressWithFlag below differs only
	 * in passing the caller's block flag instead of false.
	 */
	public void showBlockingProgress(Activity context, String titleRes,
			String msgRes, boolean cancel) {
		showOrUpdateProgress(context, msgRes, 0, cancel, false, null);
	}

	public void showProgressWithFlag(Activity context, String titleRes,
			String msgRes, boolean cancel, boolean flag) {
		showOrUpdateProgress(context, msgRes, 0, cancel, flag, null);
	}

	public void showOrUpdateProgress(Context context, String message,
			float rotation, boolean cancelable, boolean isBlock, DialogInterface.OnCancelListener lis) {
		// A new dialog is made only when none is showing; otherwise the showing one is updated in
		// place, so context and isBlock take effect only when a dialog is created.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new LoadingDialog(context);
			progressDialog.setCancelable(cancelable);
			progressDialog.setMessage(message);
			progressDialog.rotate(rotation);
			progressDialog.setOnCancelListener(lis);
			if (isBlock) {
				JsonUtils.hideSystemUi(progressDialog);
			}
			progressDialog.show();
		} else {
			progressDialog.setCancelable(cancelable);
			progressDialog.setMessage(message);
			progressDialog.rotate(rotation);
			progressDialog.setOnCancelListener(lis);
		}
	}
}
