/*
 * Keeps the signed-in member's state in one lazily created instance backed by the private
 * "meminfo" SharedPreferences file. The constructor reloads the login type, the raw logininfo and
 * meminfo JSON, and the logged-in flag, and the save methods update both the fields and the file.
 * Storing login data and setting the logged-in flag are separate steps, so callers save data first
 * and then call markLoggedIn. Profile getters parse the meminfo JSON on each call and fall back to
 * an empty string. Login and logout are announced by broadcast and by instantiating each class
 * named in IMemberTrigger.triggers.
 */
package com.galnovio.wonderfie.member;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberSession {
	// ----------------------------------------------------------
	// private fields
	// ----------------------------------------------------------
	private boolean loggedIn = false;
	private SharedPreferences prefs;
	// login type and raw logininfo json
	private String loginType;
	private String loginInfo;
	// raw meminfo json
	private String memInfo;

	private static MemberSession instance;

	// ----------------------------------------------------------
	// constructor / init
	// ----------------------------------------------------------
	private MemberSession() {
		prefs = WFApp.getInstance().getSharedPreferences("meminfo", Context.MODE_PRIVATE);
		loginType = prefs.getString("logintype", "");
		loginInfo = prefs.getString("logininfo", "");
		memInfo = prefs.getString("meminfo", "");
		// The flag is restored from its own key, so a stored profile alone does not count as
		// logged in.
		loggedIn = prefs.getBoolean("isLogin", false);
	}

	// ----------------------------------------------------------
	// singleton
	// ----------------------------------------------------------
	public static MemberSession getInstance() {
		// Created on the first call. WFApp.getInstance() must already be available, because the
		// constructor reads preferences through it.
		if (instance == null)
			instance = new MemberSession();
		return instance;
	}

	// ----------------------------------------------------------
	// public methods
	// ----------------------------------------------------------
	public void markLoggedIn() {
		loggedIn = true;
		Editor editor = prefs.edit();
		editor.putBoolean("isLogin", true);
		editor.commit();
		WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.login", null);
		// Each trigger class is loaded by name, and a fresh instance is created on every call. A
		// failure in one trigger is printed and the loop continues with the next.
		for(int i = 0; i < IMemberTrigger.triggers.length; i++){
			try {
				Class<?> clazz = Class.forName(IMemberTrigger.triggers[i]);
				IMemberTrigger trigger = (IMemberTrigger) clazz.newInstance();
				trigger.loginSuccess();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 清除登录member session数据
	 */
	public void markLoggedOut() {
		// Only the flag and the WebView cookies are cleared. The login type, logininfo and meminfo
		// stay in memory and on disk, so getName still returns the stored name while getUserId and
		// getUserNbr return empty strings.
		loggedIn = false;
		Editor editor = prefs.edit();
		editor.putBoolean("isLogin", false);
		editor.commit();
		// clear cookies
		CookieSyncManager.createInstance(WFApp.getInstance());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookies(null);
		cookieManager.removeAllCookies(null);
		cookieManager.flush();
		WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.logout", null);
		for(int i = 0; i < IMemberTrigger.triggers.length; i++){
			try {
				Class<?> clazz = Class.forName(IMemberTrigger.triggers[i]);
				IMemberTrigger trigger = (IMemberTrigger) clazz.newInstance();
				trigger.logoutSuccess();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ----------------------------------------------------------
	// getters / setters
	// ----------------------------------------------------------
	public String getLoginType() {
		return loginType;
	}
	
	public boolean isThirdPartyLogin() {
		// An empty type counts as not third party. Any non-empty type other than "system" counts
		// as third party, and this comparison is case-sensitive.
		return !TextUtils.isEmpty(loginType) && !loginType.equals("system");
	}
	
	public boolean isPublic() {
		// A logged-out session reports public. A logged-in session reports public only when
		// public_yn is exactly "1".
		if (isLogin()) {
			if ("1".equals(getMemInfoField("public_yn")))
				return true;
			return false;
		}
		return true;
	}

	public String getLoginInfo() {
		return loginInfo;
	}
	
	public String getMemInfoField(String key) {
		// Returns an empty string when no profile is stored or the JSON cannot be parsed. The text
		// is reparsed on every call.
		if (TextUtils.isEmpty(memInfo)) return "";
		try {
			JSONObject j = new JSONObject(memInfo);
			return JsonUtils.getString(j, key, "");
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/** 用户名 */
	public String getName() {
		return getMemInfoField("name");
	}
	
	/** 用户id */
	public String getUserId() {
		if(isLogin())
			return getMemInfoField("userid");
		return "";
	}
	
	/** 头像 */
	public String getPhoto() {
		return getMemInfoField("photo");
	}
	
	/** 手机 */
	public String getBindMobile() {
		return getMemInfoField("BindMobile");
	}
	
	public boolean isMobileBound() {
		return !TextUtils.isEmpty(getBindMobile());
	}
	
	/** 出生时间 */
	public String getBirthYm() {
		return getMemInfoField("birth_ym");
	}
	
	/** 性别 */
	public String getGender() {
		return getMemInfoField("gender");
	}
	
	public String getSystemMemberId(){
		// Written only by saveLoginData for type "system", so it keeps the last system account id
		// across later third-party logins and logouts.
		return prefs != null ? prefs.getString("system_memberId", "") : "";
	}
	
	public boolean isLogin() {
		return loggedIn;
	}
	
	public String getUserNbr() {
		if (isLogin()) {
			return getMemInfoField("UserNbr");
		}
		return "";
	}

	// ----------------------------------------------------------
	// save / delete
	// ----------------------------------------------------------
	public void saveLoginData(String type, String data) {
		// The type is stored even when data fails to parse. A missing logininfo or meminfo key
		// leaves the earlier value, and all three values are then written back.
		this.loginType = type;
		try {
			JSONObject j = new JSONObject(data);
			// 简单判断数据结构是否正确，避免错误数据入库
			if (j.has("logininfo"))
				this.loginInfo = j.getString("logininfo");
			if (j.has("meminfo"))
				this.memInfo = j.getString("meminfo");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Editor editor = prefs.edit();
		editor.putString("logintype", loginType);
		editor.putString("logininfo", loginInfo);
		editor.putString("meminfo", memInfo);
		if(type.equalsIgnoreCase("system")){
			// Read after memInfo was updated above, so it records the user id from this reply.
			// getMemInfoField is called directly rather than getUserId, so the logged-in flag does
			// not matter here.
			editor.putString("system_memberId", getMemInfoField("userid"));
		}
		editor.commit();
	}

	public void saveMemInfo(String memInfo) {
		this.memInfo = memInfo;
		prefs.edit().putString("meminfo", memInfo).commit();
	}

}
