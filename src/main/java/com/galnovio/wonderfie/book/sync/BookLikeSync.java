/*
 * Pulls the member's liked albums from the album gateway into BookLikeDao page by page, recording
 * per-user progress in the app's data preferences. sync returns without a request once a pass has
 * completed, until resetSyncFinished clears the finished flag. It calls syncPage from page 0,
 * which applies each page's deletions and likes and recurses while the server reports more pages.
 * The tick from the last page is stored and sent as _lastTick on later passes.
 */
package com.galnovio.wonderfie.book.sync;

import android.content.SharedPreferences;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.store.BookLikeDao;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookLikeSync {

	private static BookLikeSync instance;
	/**
	 * Serialises sync calls so two threads cannot fetch and write pages at the same time.
	 */
	private Object lock = new Object();

	private BookLikeSync() {
	}

	public static synchronized BookLikeSync getInstance() {
		if (instance == null) {
			instance = new BookLikeSync();
		}
		return instance;
	}

	/**
	 * Keyed by user number, so each member has a separate finished flag.
	 */
	private static String syncFinishedKey() {
		return new StringBuilder("booklike_syncFinished_")
				.append(MemberSession.getInstance().getUserNbr()).toString();
	}

	/**
	 * Clearing the flag makes the next sync call fetch again; the stored tick is kept.
	 */
	public static void resetSyncFinished() {
		SharedPreferences.Editor editor = WFApp.getInstance()
				.getDataPreferences().edit();
		editor.putInt(syncFinishedKey(), 0);
		editor.commit();
	}

	public boolean sync() {
		synchronized (lock) {

			int syncFinished = WFApp.getInstance().getDataPreferences()
					.getInt(syncFinishedKey(), 0);
			// After a completed pass, later calls return true without a request.
			if (syncFinished == 1)
				return true;

			boolean isSuccess = syncPage(0);

			if (isSuccess) {

				SharedPreferences.Editor editor = WFApp.getInstance()
						.getDataPreferences().edit();
				editor.putInt(syncFinishedKey(), 1);
				editor.commit();
			}

			return isSuccess;
		}

	}

	/**
	 * result is 0 for failure, 1 when more pages follow and 2 when done. A 1 recurses into the
	 * next page, so the stack holds one call per page.
	 */
	private boolean syncPage(int startPage) {

		int result = 0;
		try {
			GatewayRequest req = new GatewayRequest("album", "myLikeList");
			req.addParam("_page", String.valueOf(startPage));

			// The tick is empty on the first pass for this user.
			req.addParam("_lastTick", WFApp.getInstance()
					.getDataPreferences().getString(tickKey(), ""));

			LoadResult loadResult = NetworkClient.parseServerResponse(req);

			// a set flag on the result means the request failed
			if (loadResult.hasError()) {
				result = 0;
			} else {

				JSONObject data = (JSONObject) loadResult.getData();

				BookLikeDao dao = new BookLikeDao();

				// Deletions are applied before new likes. A missing Deleted or Data array throws,
				// which fails the whole pass.
				JSONArray Deleted = data.getJSONArray("Deleted");

				int deletedLength = Deleted.length();
				if (deletedLength != 0) {
					for (int deleteIndex = 0; deleteIndex < deletedLength; deleteIndex++) {
						dao.deleteLike(Deleted.getString(deleteIndex));
					}
				}

				JSONArray Data = data.getJSONArray("Data");

				int dataLength = Data.length();
				// An empty page ends the pass without storing a new tick.
				if (dataLength == 0) {
					result = 2;
				} else {
					JSONObject json;
					for (int dataIndex = 0; dataIndex < dataLength; dataIndex++) {
						try {
							json = Data.getJSONObject(dataIndex);
							int likeSeq = JsonUtils.getInt(json, "LikeSeq", 0);
							String albumNbr = JsonUtils.getString(json,
									"AlbumNbr", "");
							String shareImageUrl = JsonUtils.getString(json,
									"ShareImageUrl", "");
							long albumTick = JsonUtils.getLong(json,
									"AlbumTick", 0L);
							long addedTime = JsonUtils.getLong(json, "added", 0L) * 1000L;
							String userNbr = JsonUtils.getString(json,
									"UserNbr", "");
							long userTick = JsonUtils.getLong(json,
									"UserTick", 0L);

							dao.saveLike(likeSeq, albumNbr, shareImageUrl,
									albumTick, addedTime, userNbr, userTick);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// A missing IsFinish counts as finished.
					int isFinished = JsonUtils.getInt(data, "IsFinish", 1);
					if (isFinished == 0) {
						result = 1;
					} else {
						// The tick is stored only on the last page, so an interrupted pass sends
						// the earlier tick again next time.
						String serverTick = JsonUtils
								.getString(data, "Tick", "");
						SharedPreferences.Editor editor = WFApp.getInstance()
								.getDataPreferences().edit();
						editor.putString(tickKey(), serverTick);
						editor.commit();

						result = 2;
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			result = 0;
		}
		if (result == 0) {
			return false;
		} else if (result == 1) {

			return syncPage(startPage + 1);
		}
		return true;
	}

	/**
	 * The user number follows the prefix directly, with no separator.
	 */
	private String tickKey() {
		return new StringBuilder("booklike_sync_list_tick")
				.append(MemberSession.getInstance().getUserNbr()).toString();
	}
}
