/*
 * Exposes the app's camera, tracking, countdown and audio options as static getters and setters,
 * each opening the private preference file on every call and keeping no state of its own. Most
 * setters save with commit(), which writes to disk on the calling thread.
 * setFaceTrackingFrameSizeRatio, setTrackingSpeed and setFaceFrame use apply(), which updates
 * memory at once and writes to disk in the background. Many keys, such as the face-tracking
 * midpoints, sensitivity, audio flags and multi-face limits, are only read in this class. Each key
 * must always hold the type its getter asks for, or that getter throws ClassCastException.
 */
package com.torrodor.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All settings share the private preference file "TorroDor", which PrefUtils also reads. A
 * getter returns its hard-coded default until its key is written, so changing a default changes
 * behaviour for every user who never set that option.
 */
public class AppSettings {

	/**
	 * Public and not final, so assigning it at runtime changes what getTrackingSpeed returns for
	 * anyone with no stored Tracking_Speed; getTrackingSpeed is the only method here that reads
	 * it.
	 */
	public static int defaultTrackingSpeed = 1;
	/**
	 * Only getCountDownSecRemote reads this; getCountDownSecFace uses its own literal 2, so
	 * changing this field leaves the face countdown fallback unchanged.
	 */
	public static int defaultCountDownRemote = 2;
	/**
	 * Fallback for isVideoFaceTracking only; as a mutable static it resets to false whenever the
	 * process restarts.
	 */
	public static boolean defaultVideoFaceTracking = false;

	public static boolean sEnabled = false;

	/**
	 * commit() returns whether the write succeeded, but the result is discarded, so a failed write
	 * goes unreported.
	 */
	public static void setBluetoothHeadset(Context context, boolean show) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit();
		prefs.putBoolean("BluetoothHeadset", show);
		prefs.commit();
	}
	public static boolean isBluetoothHeadset(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		// Defaults to true, unlike most flags here, so a user who never called the setter reads as
		// having it on.
		return prefs.getBoolean("BluetoothHeadset", true);
	}

	public static void setVideoFaceTracking(Context context, boolean start) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit();
		prefs.putBoolean("IsChoiceVideoFaceTracking", start);
		prefs.commit();
	}
	public static boolean isVideoFaceTracking(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getBoolean("IsChoiceVideoFaceTracking", defaultVideoFaceTracking);
	}

	public static int getVideoTrackingSensitivity(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		// Only read here; returns 1 until some other code stores an int under this key.
		return prefs.getInt("VideoTrackingSensitivity", 1);
	}

	/**
	 * Each midpoint getter has its own fallback, for example -0.1 for H_Y, -0.2 for Stick_V_Y and
	 * -0.375 for V_Y, so the keys are not interchangeable when nothing is stored.
	 */
	public static float getFaceTrackingMidpointHX(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getFloat("FaceTracking_Midpoint_H_X", 0.0f);
	}

	public static float getFaceTrackingMidpointHY(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getFloat("FaceTracking_Midpoint_H_Y", -0.1f);
	}

	public static float getFaceTrackingMidpointStickHX(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getFloat("FaceTracking_Midpoint_Stick_H_X", 0.0f);
	}

	public static float getFaceTrackingMidpointStickHY(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getFloat("FaceTracking_Midpoint_Stick_H_Y", -0.1f);
	}

	public static float getFaceTrackingMidpointStickVX(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getFloat("FaceTracking_Midpoint_Stick_V_X", 0.0f);
	}

	public static float getFaceTrackingMidpointStickVY(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getFloat("FaceTracking_Midpoint_Stick_V_Y", -0.2f);
	}

	public static float getFaceTrackingMidpointVX(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getFloat("FaceTracking_Midpoint_V_X", 0.0f);
	}

	public static float getFaceTrackingMidpointVY(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getFloat("FaceTracking_Midpoint_V_Y", -0.375f);
	}

	public static float getFaceTrackingFrameSizeRatio(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getFloat("FaceTracking_Frame_Size_Ratio", 0.2f);
	}
	/**
	 * Saved with apply(), so a getter called right afterwards sees the new ratio at once, though
	 * the disk write may not have finished if the process dies immediately.
	 */
	public static void setFaceTrackingFrameSizeRatio(Context context, float ratio) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		prefs.edit().putFloat("FaceTracking_Frame_Size_Ratio", ratio).apply();
	}

	public static int getPictureQuality(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getInt("Picture_Quality", 0);
	}
	/**
	 * Picture_Quality and Picture_Quality_Front are separate keys, so setting one leaves the other
	 * at its stored value or default 0; the same holds for the two video quality keys.
	 */
	public static void setPictureQuality(Context context, int quality) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit();
		prefs.putInt("Picture_Quality", quality);
		prefs.commit();
	}
	public static int getPictureQualityFront(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getInt("Picture_Quality_Front", 0);
	}
	public static void setPictureQualityFront(Context context, int quality) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit();
		prefs.putInt("Picture_Quality_Front", quality);
		prefs.commit();
	}

	public static boolean isShutterSound(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getBoolean("Shutter_Sound", false);
	}
	public static void setShutterSound(Context context,  boolean enabled) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit();
		prefs.putBoolean("Shutter_Sound", enabled);
		prefs.commit();
	}

	public static int getExposureValue(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getInt("ExposureValue", 0); // 0 : default
	}
	public static void setExposureValue(Context context, int exposure) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit();
		prefs.putInt("ExposureValue", exposure);
		prefs.commit();
	}

	public static int getVideoQuality(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getInt("Video_Quality", 0);
	}
	public static void setVideoQuality(Context context, int videoQuality) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit();
		prefs.putInt("Video_Quality", videoQuality);
		prefs.commit();
	}

	public static int getVideoQualityFront(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getInt("Video_Quality_Front", 0);
	}
	public static void setVideoQualityFront(Context context, int videoQuality) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit();
		prefs.putInt("Video_Quality_Front", videoQuality);
		prefs.commit();
	}

	public static int getCountDownSecRemote(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getInt("Count_Down_Sec_Remote", defaultCountDownRemote); // 2 : default
	}
	/**
	 * Stores any int unchecked; a negative or zero value is returned unchanged by
	 * getCountDownSecRemote.
	 */
	public static void setCountDownSecRemote(Context context, int seconds) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit();
		prefs.putInt("Count_Down_Sec_Remote", seconds);
		prefs.commit();
	}

	public static int getCountDownSecFace(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getInt("Count_Down_Sec_Face", 2); // 2 : default
	}
	public static void setCountDownSecFace(Context context, int seconds) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit();
		prefs.putInt("Count_Down_Sec_Face", seconds);
		prefs.commit();
	}

	/**
	 * Tracking_Speed and Tracking_Speed_Custom are independent: setTrackingSpeed never touches the
	 * custom flag, which stays false until written elsewhere.
	 */
	public static int getTrackingSpeed(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getInt("Tracking_Speed", defaultTrackingSpeed);
	}
	public static boolean isTrackingSpeedCustom(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		String PREF_KEY_TRACKING_SPEED_CUSTOM = "Tracking_Speed_Custom";
		return prefs.getBoolean(PREF_KEY_TRACKING_SPEED_CUSTOM, false);
	}
	/**
	 * Uses apply() rather than commit(), so the write never blocks the caller.
	 */
	public static void setTrackingSpeed(Context context, int seconds) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit();
		prefs.putInt("Tracking_Speed", seconds);
		prefs.apply();
	}

	public static boolean isFaceFrame(Context context) { 	// true : show, false : hide
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getBoolean("SPkey_FaceFrame", true);
	}
	public static void setFaceFrame(Context context, boolean show) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit();
		// apply() is chained on the editor returned by putBoolean, which is the same editor.
		prefs.putBoolean("SPkey_FaceFrame", show).apply();
	}

	/**
	 * All three audio flags default to true and are only read here.
	 */
	public static boolean isAudioRecordNS(Context context) { // true 사용, false 미사용
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getBoolean("SPkey_AudioRecord_NS", true);
	}

	public static boolean isAudioRecordAG(Context context) { // true 사용, false 미사용
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getBoolean("SPkey_AudioRecord_AG", true);
	}

	public static boolean isAudioRecordAE(Context context) { // true 사용, false 미사용
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getBoolean("SPkey_AudioRecord_AE", true);
	}


	/**
	 * Defaults to 3, and the companion flag below defaults to false; this class writes neither
	 * key.
	 */
	public static int getFaceTrackingMultiLimit(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getInt("FaceTrackingMultiLimit", 3);
	}

	public static boolean isFaceTrackingMultiLimitTake(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		return prefs.getBoolean("FaceTrackingMultiLimitTake", false);
	}

}
