/*
 * Signs in or registers by mobile number and SMS code through the gateway's "sms" module, using
 * the same LoadResult flow as MemberApi. A successful reply is logged at warning level and saved
 * whole into MemberSession under type "system", which also records system_memberId. Setting the
 * logged-in flag is left to markLoggedIn.
 */
package com.galnovio.wonderfie.member;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log2.Log;

import org.json.JSONObject;

public class SmsApi {

	// ----------------------------------------------------------
	// private methods
	// ----------------------------------------------------------
	private static void saveSmsResult(String loginType, LoadResult result) {
		// Both callers pass "system". A successful reply whose data is null is logged but left
		// unsaved.
		if (!result.hasError()) {
			Log.logWarning(SmsApi.class, String.valueOf(result.getData()));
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
	public static LoadResult loginBySms(String mobile, String smscode) {
		// Exceptions while building or sending the request are printed and returned as the
		// unknown-error result, and registerBySms does the same.
		try {
			GatewayRequest request = new GatewayRequest("sms", "login");
			request.addParam("mobile", mobile);
			request.addParam("smscode", smscode);
			LoadResult result = NetworkClient.parseServerResponse(request);
			saveSmsResult("system", result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return NetworkClient.unknownErrorResult();
		}
	}

	public static LoadResult registerBySms(String mobile, String name, String smscode) {
		try {
			GatewayRequest request = new GatewayRequest("sms", "register");
			request.addParam("mobile", mobile);
			request.addParam("smscode", smscode);
			request.addParam("name", name);
			LoadResult result = NetworkClient.parseServerResponse(request);
			saveSmsResult("system", result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return NetworkClient.unknownErrorResult();
		}
	}

}
