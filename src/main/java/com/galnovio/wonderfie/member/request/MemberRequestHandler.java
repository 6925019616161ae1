/*
 * Serves member-account requests for an AsyncLoader by turning an integer task id into one API
 * call and returning its LoadResult. The payload type depends on the id. It is a Bundle for login,
 * registration, password change and mobile binding, a Bitmap for the photo upload, and a String
 * for the account lookup. Profile-field updates use the payload's toString(). Gateway calls catch
 * any exception and turn it into NetworkClient.unknownErrorResult().
 */
package com.galnovio.wonderfie.member.request;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class MemberRequestHandler extends AsyncLoader {

	public MemberRequestHandler(Activity activity) {
		super(activity);
	}

	@Override
	public LoadResult createResult(int taskId, LoadOptions options) {
		LoadResult result = null;
		switch (taskId) {
		// Logs in with the "userid" and "passwd" entries of the Bundle.
		case 2014111801: {
			Bundle bundle = (Bundle) options.getPayload();
			result = MemberApi.login(bundle.getString("userid"), bundle.getString("passwd"));
			break;
		}
		case 2014111802: {
			Bundle bundle = (Bundle) options.getPayload();
			String username = bundle.getString("name");
			String password = bundle.getString("passwd");
			String account = bundle.getString("email");
			// The "email" entry is passed as the account, and the "name" and "passwd" entries as
			// user name and password.
			result = MemberApi.registerWithPassword(account, username, password);
			break;
		}
		case 2014111803: {
			// Each profile update sends the session's user id plus one field, here "name". Cases
			// 2019051002, 2019051001, 2015020601, 2019092401 and 2019092402 follow the same
			// pattern for other fields.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userid", MemberSession.getInstance().getUserId());
			params.put("name", options.getPayload().toString());
			result = MemberApi.updateInfo(params);
			break;
		}
		case 2014111804: {
			Bundle bundle = (Bundle) options.getPayload();
			result = MemberApi.changePassword(bundle.getString("old"), bundle.getString("newpwd"));
			break;
		}
		case 2014111805: {
			Bitmap photo = (Bitmap) options.getPayload();
			// Writes the bitmap as a JPEG into the user directory, named by the current time in
			// milliseconds, and uploads it from there.
			String path = FileStorage.userDir() + System.currentTimeMillis();
			try {
				BitmapUtils.saveJpeg(photo, path);
				result = MemberApi.updatePhoto(path);
				// After a successful upload the temporary file is renamed to the session photo's
				// local path. If the stored photo is a valid URL, that path is the user directory
				// plus the MD5 hex of the URL's bytes. Otherwise the stored value is used as the
				// path as it is.
				if (!result.hasError()) {
					// Move the saved file to the current photo's cache path
					String userPhotoName = MemberSession.getInstance().getPhoto();
					if (URLUtil.isValidUrl(userPhotoName)) {
						userPhotoName = FileStorage.userDir() + JsonUtils.md5Hex(userPhotoName.getBytes());
					}
					File error = new File(path);
					File origin = new File(userPhotoName);
					error.renameTo(origin);
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = NetworkClient.unknownErrorResult();
			}
			break;
		}
		case 2014120801:
			try {
				GatewayRequest request = new GatewayRequest("mem", "getStorageInfo");
				result = NetworkClient.parseServerResponse(request);
			} catch (Exception e) {
				e.printStackTrace();
				result = NetworkClient.unknownErrorResult();
			}
			// On success the response is replaced by its inner "StorageInfo" object. If that key
			// is missing, getJSONObject throws, and the full response is kept as the data.
			if (!result.hasError()) {
				JSONObject json = (JSONObject) result.getData();
				try {
					json = json.getJSONObject("StorageInfo");
					result.setData(json);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		// Sends the account string to the gateway's "pwdLookup" call as "userid".
		case 2014122501: {
			String account = (String) options.getPayload();
			try {
				GatewayRequest request = new GatewayRequest("mem", "pwdLookup");
				request.addParam("userid", account);
				result = NetworkClient.parseServerResponse(request);
			} catch (Exception e) {
				e.printStackTrace();
				result = NetworkClient.unknownErrorResult();
			}
			break;
		}

		case 2019051002: {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userid", MemberSession.getInstance().getUserId());
			params.put("birth", options.getPayload().toString());
			result = MemberApi.updateInfo(params);
			break;
		}

		case 2019051001: {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userid", MemberSession.getInstance().getUserId());
			params.put("gender", options.getPayload().toString());
			result = MemberApi.updateInfo(params);
			break;
		}

		case 2019051301: {
			Bundle bundle = (Bundle) options.getPayload();
			// Binds a mobile number using the "mobile" and "smscode" entries of the Bundle.
			result = MemberApi.bindMobile(bundle.getString("mobile"), bundle.getString("smscode"));
			break;
		}

		case 2015020601: {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userid", MemberSession.getInstance().getUserId());
			params.put("public_yn", options.getPayload().toString());
			result = MemberApi.updateInfo(params);
			break;
		}

		case 2019092401: {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userid", MemberSession.getInstance().getUserId());
			params.put("real_name", options.getPayload().toString());
			result = MemberApi.updateInfo(params);
			break;
		}

		case 2019092402: {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userid", MemberSession.getInstance().getUserId());
			params.put("birth_ym", options.getPayload().toString());
			result = MemberApi.updateInfo(params);
			break;
		}
		}
		// An id that matches no case returns null.
		return result;
	}
}
