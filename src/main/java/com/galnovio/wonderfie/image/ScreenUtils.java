/*
 * Provides static queries about the display, device and app environment. Most of them read system
 * services through the WFApp singleton. Screen sizes come from the default display's metrics, and
 * reflection is used to reach the status-bar dimension, the raw display height and the layout-size
 * check, with a fallback when it fails. getAvailableHeight combines getScreenHeight,
 * getStatusBarHeight and isTablet. getDevCode keeps a device id that persists in SharedPreferences
 * and in an AES-encrypted file.
 */
package com.galnovio.wonderfie.image;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.blankj.utilcode.util.AppHelper;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log2.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class ScreenUtils {
    public static int getScreenHeight(Activity context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Display.getMetrics reports the area available to apps, which can exclude system
        // decorations such as a navigation bar.
        return dm.heightPixels;
    }

    public static int getScreenWidthFromActivity(Activity context) {
        return getScreenWidth((Context) context);
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Whether the device's natural (rotation 0) orientation is landscape, as on many tablets: the
     * display is wider than tall at rotation 0 or 180, or taller than wide at 90 or 270.
     */
    public static boolean isNaturalLandscape() {
        WindowManager wm = (WindowManager) WFApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        boolean wide = dm.widthPixels > dm.heightPixels;
        int rotation = display.getRotation();
        // At rotation 0 or 2 the current shape is the natural one; at 1 or 3 it is flipped.
        // Example: a phone held sideways at rotation 1 reports 1920x1080, wide is true, and the
        // result is false.
        return (rotation == 0 || rotation == 2) ? wide : !wide;
    }

    public static int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            // The status bar height comes from an internal resource id read by reflection; any
            // failure leaves 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object dimens = c.newInstance();
            Field statusBarHeightField = c.getField("status_bar_height");
            int statusBarHeightResId = Integer.parseInt(statusBarHeightField.get(dimens).toString());
            statusBarHeight = WFApp.getInstance().getResources().getDimensionPixelSize(statusBarHeightResId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusBarHeight;
    }

	public static String getDevCode() {

		String uuid;
		
		SharedPreferences pt = WFApp.getInstance().getDataPreferences();
		// A stored id is returned directly. Only when it is missing are the encrypted file and a
		// new UUID tried, in that order.
		uuid = pt.getString("android_device_id", "");

		if (TextUtils.isEmpty(uuid)) {

			String deviceInfo = Build.MANUFACTURER + Build.MODEL + Build.BRAND
					+ Build.DEVICE;
			// Key and IV are the first 16 lowercase characters of AppHelper.encryptMD5ToString output, so the file only
			// decrypts with the same build fields.
			byte[] secretkey = AppHelper.encryptMD5ToString(deviceInfo).toLowerCase()
				.substring(0, 16).getBytes();
			byte[] iv = AppHelper.encryptMD5ToString("examplevendor").toLowerCase()
				.substring(0, 16).getBytes();

			File uuidDir = new File(
                    WFApp.getInstance().getExternalFilesDir(null), ".examplevendor" );
			File uuidFile = new File(uuidDir, "UUID");

			String uuidPath = uuidFile.getAbsolutePath();
			String uuidEn = FileStorage.readFile(uuidPath, true);
			// A readable file restores the same id even after the preferences are cleared.
			if (!TextUtils.isEmpty(uuidEn)) {
				uuid = new String(AppHelper.decryptBase64AES(uuidEn, secretkey,
					"AES/CBC/PKCS5Padding", iv));
			}

			if (TextUtils.isEmpty(uuid)) {

				// A new random UUID is made only when neither the preferences nor the file held
				// one, and it is then written to the file in encrypted form.
				uuid = UUID.randomUUID().toString();

				// 重新写入uuid文件
				FileStorage.writeFile(uuidPath, AppHelper.encryptAES2Base64(uuid.getBytes(),
					secretkey, "AES/CBC/PKCS5Padding", iv));

			}

			// The id is saved to preferences whichever way it was found, so the next call returns
			// at the first check.
			SharedPreferences.Editor ed = pt.edit();
			ed.putString("android_device_id", uuid);
			ed.apply();

		}
		
		Log.logDebug(com.galnovio.wonderfie.image.ScreenUtils.class, "uuid="+uuid);
		return uuid;
	}

	/**
	 * 取可用屏幕高度
	 * 
	 * @param activity
	 * @return
	 */
	public static int getAvailableHeight(Activity activity) {
		int screenHeight = getScreenHeight(activity);

		Display display = activity.getWindowManager().getDefaultDisplay();

		int displayHeight;
		try {
			// getRawHeight is called by reflection to get the full display height. If it fails,
			// the metrics height is used instead, which then equals screenHeight.
			Class<?> c = Class.forName("android.view.Display");
			Method method = c.getMethod("getRawHeight");
			displayHeight = (Integer) method.invoke(display);
		} catch (Exception e) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			displayHeight = displayMetrics.heightPixels;
		}

		// The status bar is subtracted on phones, and on tablets whose raw and usable heights
		// match. Example: a phone at 1920 with a 72 px bar gives 1848, while a tablet reporting
		// 1232 of a raw 1280 gets 1232 with nothing subtracted.
		if (screenHeight == displayHeight || !isTablet()) {// 不含有导航栏
			return getScreenHeight(activity) - getStatusBarHeight();
		}

		return getScreenHeight(activity);
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) WFApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden for the window that owns view, so the view must be attached to a
		// window.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * 判断应用是否已安装
	 * 
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		PackageInfo packageInfo = null;
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which makes the result false.
			packageInfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;

			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}
	public static boolean isAppInForeground( ) {
        
        KeyguardManager km = (KeyguardManager)WFApp.getInstance().getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // While the lock screen restricts input, the app counts as not in the foreground.
        if (km.inKeyguardRestrictedInputMode()) { 
            return false;
        }

        ActivityManager activityManager = (ActivityManager) WFApp.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);  
        // Only the most recent task is checked: the result is true when its top activity belongs
        // to this app's package.
        ComponentName componentInfo = activityManager.getRunningTasks(1).get(0).topActivity;  
        String pack = componentInfo.getPackageName();
        String myPack = WFApp.getInstance().getPackageName();
    
        Log.logWarning(com.galnovio.wonderfie.image.ScreenUtils.class, pack + " pack=" + myPack);
        
        if (componentInfo.getPackageName().equals(WFApp.getInstance().getPackageName())) {
        	
        	return true;
        }else{
        	
        	return false;
        }
    }

	/**
	 * 判断当前用户是否使用中文，如果是：true 否则false
	 */

	public static boolean isChineseLocale() {

		// The code is compared, ignoring case, against a fixed list of forms; a null code matches
		// none and gives false.
		String countryCode = WFApp.getInstance().getCountryCode();
		if ("zh-cn".equalsIgnoreCase(countryCode))
			return true;
		if ("86".equalsIgnoreCase(countryCode))
			return true;
		if ("cn".equalsIgnoreCase(countryCode))
			return true;
		if ("zh_cn".equalsIgnoreCase(countryCode))
			return true;
		if ("zh-hans".equalsIgnoreCase(countryCode))
			return true;
		if ("zh-hans-cn".equalsIgnoreCase(countryCode))
			return true;
		if ("zh-hans-hk".equalsIgnoreCase(countryCode))
			return true;
		if ("zh-hans-sg".equalsIgnoreCase(countryCode))
			return true;
		if ("zh-hans-my".equalsIgnoreCase(countryCode))
			return true;
		if ("zh-my".equalsIgnoreCase(countryCode))
			return true;

		return false;

	}

	/** Whether the screen is on (interactive). */
	public static boolean isScreenOn() {
		PowerManager pm = (PowerManager) WFApp.getInstance().getSystemService(Context.POWER_SERVICE);
		// isInteractive means the device is awake and ready for the user, not merely that the
		// display is lit.
		return pm.isInteractive();
	}

	/**
	 * 是否在UI线程中
	 * 
	 * @return
	 */
	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * 判断是否有网络
	 * 
	 * @return
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) WFApp.getInstance()
			.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		} else {
			NetworkInfo[] netinfo = cm.getAllNetworkInfo();
			if (netinfo != null) {
				for (int i = 0; i < netinfo.length; i++) {
					// Any single network in the CONNECTED state is enough; it is not checked
					// whether that network can reach a server.
					if (netinfo[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}

		}
		return false;
	}

	/**
	 * 是否为大屏
	 * 
	 * @return
	 */
	public static boolean isTablet() {
		Resources resources = WFApp.getInstance().getResources();
		Configuration configuration = resources.getConfiguration();

		try {
			Method method = configuration.getClass().getMethod(
					"isLayoutSizeAtLeast", int.class);
			// Only xlarge screen layouts count as tablets, so a large layout returns false; a
			// reflection failure also returns false.
			return (Boolean) method.invoke(configuration,
					Configuration.SCREENLAYOUT_SIZE_XLARGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 解析DataTime
	 * 
	 * @param dateTime
	 * @return
	 */
	public static long parseDateTime(String dateTime) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		try {
			// The text is read in the device's default time zone and must match the yyyy-MM-dd
			// HH:mm:ss pattern. Text that does not match returns 0.
			return simpleDateFormat.parse(dateTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * 切换软键盘
	 * 
	 */
	public static void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) WFApp.getInstance().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			// toggleSoftInput flips the keyboard's state, so if it is already showing, this call
			// can hide it.
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

}
