package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.member.object.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local copy of other members' names and pictures (table user_mstr, joined by the book lists).
 * Creating one makes the table; refreshUsers fetches unknown users from the gateway.
 * Columns as the book lists read them: user_photo fills User.email, user_vip User.avatarUrl.
 */
public class UserCache extends BaseDao {

	@Override
	protected void init() {
		if (getDbVersion("user_mstr") < 100) {
			execSql("create table IF NOT EXISTS user_mstr(user_nbr varchar PRIMARY KEY,"
					+ "user_name varchar NOT NULL default '',user_photo varchar NOT NULL default '',"
					+ "user_vip varchar NOT NULL default '')");
			setDbVersion(100, "user_mstr");
		}
	}

	/** The cached user, or null. */
	public User getUser(String userNbr) {
		User user = null;
		Cursor c = query("user_mstr", "*", "user_nbr=?", new String[]{userNbr});
		if (c != null) {
			if (c.moveToFirst()) {
				user = new User();
				user.setUserId(userNbr);
				user.setUserName(c.getString(c.getColumnIndex("user_name")));
				user.setEmail(c.getString(c.getColumnIndex("user_photo")));
				user.setAvatarUrl(c.getString(c.getColumnIndex("user_vip")));
			}
			c.close();
		}
		return user;
	}

	public boolean refreshUser(BaseActivity activity, User user) {
		List<User> users = new ArrayList<User>();
		users.add(user);
		return refreshUsers(activity, users);
	}

	/**
	 * Asks the gateway (mem/userInfo, UserNbrs comma-separated) for the users, stores each answer
	 * and fills the given objects. True when the server answered RetCode 1.
	 */
	public boolean refreshUsers(BaseActivity activity, List<User> users) {
		if (users == null || users.isEmpty()) {
			return false;
		}
		List<String> ids = new ArrayList<String>();
		for (User u : users) {
			ids.add(u.getUserId());
		}
		try {
			JSONArray data = fetchUserInfo(activity, JsonUtils.joinList(ids, ","));
			if (data == null) {
				return false;
			}
			for (int i = 0; i < data.length(); i++) {
				JSONObject child = data.getJSONObject(i);
				String nbr = JsonUtils.getString(child, "UserNbr", "");
				ContentValues cv = new ContentValues();
				cv.put("user_nbr", nbr);
				cv.put("user_name", JsonUtils.getString(child, "name", ""));
				cv.put("user_photo", JsonUtils.getString(child, "photo", ""));
				cv.put("user_vip", JsonUtils.getString(child, "vip", ""));
				replaceRow("user_mstr", cv);
				for (User u : users) {
					if (nbr.equals(u.getUserId())) {
						u.setUserName(cv.getAsString("user_name"));
						u.setEmail(cv.getAsString("user_photo"));
						u.setAvatarUrl(cv.getAsString("user_vip"));
					}
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Posts mem/userInfo for the comma-separated UserNbrs, as a pending task of activity when one
	 * is given. The reply's Data, or null on a network error or a RetCode other than 1.
	 */
	static JSONArray fetchUserInfo(BaseActivity activity, String userNbrs) throws Exception {
		HttpRequest request = new GatewayRequest("mem", "userInfo");
		request.addParam("UserNbrs", userNbrs);
		if (activity != null) {
			activity.addPendingTask(request);
		}
		request.post();
		if (activity != null) {
			activity.removePendingTask(request);
		}
		if (request.hasError()) {
			return null;
		}
		JSONObject response = new JSONObject(request.getResponseBody());
		if (JsonUtils.getInt(response, "RetCode", 0) != 1) {
			return null;
		}
		return JsonUtils.getJsonArray(response, "Data");
	}
}
