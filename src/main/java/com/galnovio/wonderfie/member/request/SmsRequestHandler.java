/*
 * Serves SMS requests for an AsyncLoader, choosing the call by task id and reading each payload as
 * a Bundle. Two ids ask the gateway for a login or registration code for a mobile number. The
 * other two log in or register through SmsApi with a received code. Gateway failures become
 * NetworkClient.unknownErrorResult(), and an unmatched id returns null.
 */
package com.galnovio.wonderfie.member.request;

import android.app.Activity;
import android.os.Bundle;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.SmsApi;

public class SmsRequestHandler extends AsyncLoader {
	public SmsRequestHandler(Activity activity) {
		super(activity);
	}

	@Override
	public LoadResult createResult(int taskId, LoadOptions options) {
		LoadResult result = null;
		switch (taskId) {
		// Requests a login code for the "mobile" entry through the gateway's "sms"/"getLoginCode"
		// call.
		case 2015112601: {
			String mobile = ((Bundle) options.getPayload()).getString("mobile");
			try {
				GatewayRequest request = new GatewayRequest("sms", "getLoginCode");
				request.addParam("mobile", mobile);
				result = NetworkClient.parseServerResponse(request);
			} catch (Exception e) {
				e.printStackTrace();
				result = NetworkClient.unknownErrorResult();
			}
			break;
		}
		// Same as the login-code request, but calls "getRegisterCode" to get a registration code.
		case 2015112602: {
			String mobile = ((Bundle) options.getPayload()).getString("mobile");
			try {
				GatewayRequest request = new GatewayRequest("sms", "getRegisterCode");
				request.addParam("mobile", mobile);
				result = NetworkClient.parseServerResponse(request);
			} catch (Exception e) {
				e.printStackTrace();
				result = NetworkClient.unknownErrorResult();
			}
			break;
		}
		// Logs in with the mobile number and the SMS code the user received.
		case 2015112603: {
			Bundle bundle = (Bundle) options.getPayload();
			result = SmsApi.loginBySms(bundle.getString("mobile"), bundle.getString("smscode"));
			break;
		}
		// Registers a new account from the mobile number, a display name and the SMS code.
		case 2015112604: {
			Bundle bundle = (Bundle) options.getPayload();
			String mobile = bundle.getString("mobile");
			String name = bundle.getString("name");
			String smsCode = bundle.getString("smscode");
			result = SmsApi.registerBySms(mobile, name, smsCode);
			break;
		}
		}
		return result;
	}
}
