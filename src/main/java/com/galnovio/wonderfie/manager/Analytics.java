/*
 * Sends each event or screen view to both Google Analytics and Firebase Analytics. Each backend is
 * used only if its SDK class is present at runtime, and Google Analytics also needs a configured
 * tracker id. The lazily built singleton decides once, in its constructor, which backends exist; a
 * missing one stays null and is skipped on every send.
 */
package com.galnovio.wonderfie.manager;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.JsonUtils;

public class Analytics {
	private static Analytics instance;
	private Tracker tracker;
	private FirebaseAnalytics firebaseAnalytics;

	private Analytics() {
		initGoogleAnalytics();
		if(JsonUtils.classExists("com.google.android.gms.measurement.AppMeasurementService")){
			firebaseAnalytics = FirebaseAnalytics.getInstance(WFApp.getInstance());
		}
	}

	private void initGoogleAnalytics(){
		if (!JsonUtils.classExists("com.google.android.gms.analytics.AnalyticsService")) {
			return;
		}

		// The "GA"/"configResId" config value is used as the tracker id; when it is empty no
		// tracker is created and Google Analytics is never used.
		if(TextUtils.isEmpty(ConfigManager.getInstance().getString("GA", "configResId"))){
			return;
		}
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(WFApp.getInstance());
		analytics.setLocalDispatchPeriod(0);//set dispatchInterval to zero to prevent periodic dispatching
		// Sends any hits already queued locally right away.
		analytics.dispatchLocalHits();
		tracker = analytics.newTracker(ConfigManager.getInstance().getString("GA", "configResId"));
		tracker.setAppVersion(WFApp.getInstance().getVersionName());
	}

	public static Analytics getInstance() {
		if (instance == null) {
			instance = new Analytics();
		}
		return instance;
	}

	/**
	 * 对象和动作均由ResId提供
	 * @param objectResId  对象名称
	 * @param actionResId  事件动作名称
	 * @param tag          附属信息
	 */
	public void sendEventByResId(int objectResId, int actionResId, String tag) {
		// Resolves both resource ids to strings and sends no numeric value.
		sendEvent(WFApp.getInstance().getString(objectResId),
				WFApp.getInstance().getString(actionResId),
				tag, null);
	}

	/**
	 * 发送事件
	 * @param category  对象名称
	 * @param action    事件动作名称
	 * @param label     附属信息
	 */
	public void sendEvent(String category, String action, String label,Long value) {
		if(tracker!=null){
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			eventBuilder.setCategory(category).setAction(action);
			if (label != null){
				eventBuilder.setLabel(label);
			}
			if(value != null){
				eventBuilder.setValue(value);
			}
			tracker.send(eventBuilder.build());
		}

		// For Firebase, the action becomes the event name, and category and label become item
		// category and item name. For example, sendEvent("menu", "open", null, 5L) logs Firebase
		// event "open" with item_category "menu" and value 5. It also sends a Google Analytics
		// event with the same category, action and value.
		if(firebaseAnalytics != null){
			Bundle params = new Bundle();
			if (category != null) {
				params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
			}
			if(label != null){
				params.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
			}
			if(value != null){
				params.putLong(FirebaseAnalytics.Param.VALUE, value);
			}
			firebaseAnalytics.logEvent(action,params);
		}
	}

	/**
	 * 发送页面浏览数据
	 */
	public void trackScreen(Activity activity, String name) {
		if(tracker!=null){
			// The screen name is set on the tracker before the screen-view hit so that the hit
			// carries it.
			tracker.setScreenName(name);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}

		if(firebaseAnalytics != null){
			firebaseAnalytics.setCurrentScreen(activity, name, null);
		}
	}
}
