package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.member.object.LiveStats;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local copy of a member's counters (table user_count_mstr). The profile screens read them as
 * LiveStats: shareCount albums, viewCount followers, likeCount following, commentCount likes.
 * fetchUserCount asks the gateway (mem/userInfo, as UserCache does) and stores the answer.
 */
public class UserCountCache extends BaseDao {

	@Override
	protected void init() {
		if (getDbVersion("user_count_mstr") < 100) {
			execSql("create table IF NOT EXISTS user_count_mstr(user_nbr varchar PRIMARY KEY,"
					+ "album_cnt int NOT NULL default 0,follower_cnt int NOT NULL default 0,"
					+ "following_cnt int NOT NULL default 0,like_cnt int NOT NULL default 0)");
			setDbVersion(100, "user_count_mstr");
		}
	}

	/** The cached counters, or null. */
	public LiveStats getUserCount(String userNbr) {
		LiveStats stats = null;
		Cursor c = query("user_count_mstr", "*", "user_nbr=?", new String[]{userNbr});
		if (c != null) {
			if (c.moveToFirst()) {
				stats = new LiveStats();
				stats.setShareCount(c.getInt(c.getColumnIndex("album_cnt")));
				stats.setViewCount(c.getInt(c.getColumnIndex("follower_cnt")));
				stats.setLikeCount(c.getInt(c.getColumnIndex("following_cnt")));
				stats.setCommentCount(c.getInt(c.getColumnIndex("like_cnt")));
			}
			c.close();
		}
		return stats;
	}

	public void saveUserCount(String userNbr, LiveStats stats) {
		ContentValues cv = new ContentValues();
		cv.put("user_nbr", userNbr);
		cv.put("album_cnt", stats.getShareCount());
		cv.put("follower_cnt", stats.getViewCount());
		cv.put("following_cnt", stats.getLikeCount());
		cv.put("like_cnt", stats.getCommentCount());
		replaceRow("user_count_mstr", cv);
	}

	/** Adds delta to the cached album count; nothing happens when no counters are cached. */
	public void increaseAlbumCount(String userNbr, int delta) {
		LiveStats stats = getUserCount(userNbr);
		if (stats != null) {
			stats.setShareCount(stats.getShareCount() + delta);
			saveUserCount(userNbr, stats);
		}
	}

	/** Fetches and stores the member's counters; true when the server answered RetCode 1 with them. */
	public boolean fetchUserCount(BaseActivity activity, String userNbr) {
		try {
			JSONArray data = UserCache.fetchUserInfo(activity, userNbr);
			if (data == null || data.length() == 0) {
				return false;
			}
			JSONObject child = data.getJSONObject(0);
			LiveStats stats = new LiveStats();
			stats.setShareCount(JsonUtils.getInt(child, "AlbumCnt", 0));
			stats.setViewCount(JsonUtils.getInt(child, "FollowerCnt", 0));
			stats.setLikeCount(JsonUtils.getInt(child, "FollowingCnt", 0));
			stats.setCommentCount(JsonUtils.getInt(child, "LikeCnt", 0));
			saveUserCount(userNbr, stats);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
