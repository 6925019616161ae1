/*
 * Wraps the member endpoints of the gateway. Each public method builds a GatewayRequest under the
 * "mem" module, adds its parameters, and turns the reply into a LoadResult through
 * NetworkClient.parseServerResponse. Successful login and registration replies are written whole
 * into the MemberSession singleton, while the profile, photo, password and mobile calls only
 * replace the stored meminfo. Update, password and logout requests take the user id from
 * MemberSession, which is empty unless the session is flagged as logged in. Caught exceptions are
 * printed and replaced by NetworkClient.unknownErrorResult().
 */
package com.galnovio.wonderfie.member;

import android.text.TextUtils;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.image.JsonUtils;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONObject;

public class MemberApi {

	// ----------------------------------------------------------
	// private methods
	// ----------------------------------------------------------
	private static void saveMemInfo(LoadResult result) {
		// Stores only the meminfo entry of a successful reply. An empty object or array text is
		// skipped, so a reply without profile data leaves the stored profile as it was. Any
		// exception while reading is printed and nothing is saved.
		if (!result.hasError()) {
			JSONObject data = (JSONObject) result.getData();
			if (data != null) {
				try {
					if (data.has("meminfo")) {
						String memInfo = JsonUtils.getString(data, "meminfo", "");
						if (!"{}".equals(memInfo)
								&& !"[]".equals(memInfo)) {
							MemberSession.getInstance().saveMemInfo(memInfo);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Passes the whole reply body to saveLoginData under the given login type. This stores the
	 * data but does not set the logged-in flag, which only markLoggedIn does.
	 */
	private static void saveLoginResult(String loginType, LoadResult result) {
		if (!result.hasError()) {
			JSONObject data = (JSONObject) result.getData();
			if (data != null) {
				MemberSession session = MemberSession.getInstance();
				session.saveLoginData(loginType, data.toString());
			}
		}
	}

	// ----------------------------------------------------------
	// public methods
	// ----------------------------------------------------------
	/**
	 * 登录，userid，passwd
	 * 
	 * @param userId
	 * @param passwd
	 */
	public static LoadResult login(String userId, String passwd) {
		try {
			GatewayRequest request = new GatewayRequest("mem", "login");
			request.addParam("userid", userId);
			request.addParam("passwd", passwd);
			LoadResult result = NetworkClient.parseServerResponse(request);
			// Saved under type "system", so saveLoginData also records system_memberId from the
			// returned meminfo.
			saveLoginResult("system", result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return NetworkClient.unknownErrorResult();
		}
	}

	/**
	 * 注册，userid，passwd，name
	 * 
	 * @param userId
	 * @param name
	 * @param password
	 */
	public static LoadResult registerWithPassword(String userId, String name, String password) {
		try {
			GatewayRequest request = new GatewayRequest("mem", "register");
			request.addParam("userid", userId);
			request.addParam("passwd", password);
			request.addParam("name", name);
			LoadResult result = NetworkClient.parseServerResponse(request);
			saveLoginResult("system", result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return NetworkClient.unknownErrorResult();
		}
	}

	/**
	 * Registers with profile fields instead of a password. It marks the request with fb_yn=1,
	 * sends photoUrl only when it is non-empty, and saves the reply under the caller's loginType
	 * rather than "system".
	 */
	public static LoadResult register2(String userid, String name,
			String gender, String email, String birth_ym, String photoUrl, String loginType) {
		try {
			GatewayRequest request = new GatewayRequest("mem", "register");
			request.addParam("fb_yn", "1");
			request.addParam("userid", userid);
			request.addParam("name", name);
			request.addParam("email", email);
			request.addParam("gender", gender);
			request.addParam("birth", birth_ym);
			if(!TextUtils.isEmpty(photoUrl)) request.addParam("photoUrl", photoUrl);
			LoadResult result = NetworkClient.parseServerResponse(request);
			if(!result.hasError()){
				JSONObject data = (JSONObject) result.getData();
				// If the server returned no photo but the caller supplied one, the caller's URL is
				// written into meminfo before saving, so getPhoto returns it at once. Example:
				// meminfo {"photo":""} with photoUrl "p" is saved as {"photo":"p"}.
				if(data.has("meminfo")){
					JSONObject meminfo = data.getJSONObject("meminfo");
					if(TextUtils.isEmpty(JsonUtils.getString(meminfo, "photo", "")) && !TextUtils.isEmpty(photoUrl)){
						meminfo.put("photo", photoUrl);
						data.put("meminfo", meminfo);
					}
				}
				MemberSession session = MemberSession.getInstance();
				session.saveLoginData(loginType, data.toString());
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return NetworkClient.unknownErrorResult();
		}
	}
	
	public static void onLogout() {
		// The signout call runs on its own thread and its outcome is ignored. The user id is read
		// when the thread runs, and getUserId returns an empty string once markLoggedOut has
		// cleared the flag.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					GatewayRequest greq = new GatewayRequest("mem", "signout");
					greq.addParam("userid", MemberSession.getInstance().getUserId());
					greq.post();
					if (!greq.hasError()) {
						greq.getResponseBody();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static LoadResult updateInfo(Map<String, String> params) {
		try {
			GatewayRequest request = new GatewayRequest("mem", "update");
			request.addParam("userid", MemberSession.getInstance().getUserId());
			// Each map entry becomes one more request parameter after userid, so an empty map
			// sends only the user id.
			if (params.size() > 0) {
				for (Map.Entry<String, String> e : params.entrySet())
					request.addParam(e.getKey(), e.getValue());
			}
			LoadResult result = NetworkClient.parseServerResponse(request);
			saveMemInfo(result);
			return result;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return NetworkClient.unknownErrorResult();
		}
	}

	public static LoadResult updatePhoto(String file) {
		try {
			GatewayRequest request = new GatewayRequest("mem", "update");
			request.addParam("userid", MemberSession.getInstance().getUserId());
			request.addFile(file, "Photo");
			LoadResult result = NetworkClient.parseServerResponse(request);
			saveMemInfo(result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return NetworkClient.unknownErrorResult();
		}
	}

	public static LoadResult changePassword(String oldPasswd, String newPasswd) {
		try {
			GatewayRequest request = new GatewayRequest("mem", "chgpasswd");
			request.addParam("userid", MemberSession.getInstance().getUserId());
			request.addParam("oldpasswd", oldPasswd);
			request.addParam("newpasswd", newPasswd);
			LoadResult result = NetworkClient.parseServerResponse(request);
			saveMemInfo(result);
			return result;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return NetworkClient.unknownErrorResult();
		}
	}
	
	public static LoadResult bindMobile(String mobile, String smscode) {
		try {
			// Unlike the other member calls, no userid parameter is added here, and the request
			// uses the three-argument constructor.
			GatewayRequest request = new GatewayRequest("mem", "bindMobile", true);
			request.addParam("mobile", mobile);
			request.addParam("smscode", smscode);
			LoadResult result = NetworkClient.parseServerResponse(request);
			saveMemInfo(result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return NetworkClient.unknownErrorResult();
		}
	}
	
}
