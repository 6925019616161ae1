/*
 * Caches, in the SQLite table following_mstr, the accounts one member follows, paging through them
 * locally and topping them up from the server with a TickSync. refresh and loadMore run on worker
 * threads and report back through the callback's Handler, while the TickSync calls this listener
 * to insert received rows, delete removed ones or clear the member's rows. A shared offset, reset
 * by getFirstPage and advanced by each query under the instance lock, marks how far the pages have
 * been read.
 */
package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.sync.PagedDataCallback;
import com.galnovio.wonderfie.sync.TickListener;
import com.galnovio.wonderfie.sync.TickSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowingList extends BaseDao implements TickListener {

	private String userNbr;
	private int pageSize = 30;
	/**
	 * Rows of this member already returned; getFirstPage sets it to 0 and queryFollowing adds each
	 * page's size.
	 */
	private int offset = 0;
	/**
	 * Volatile because worker threads set it while getHasMore reads it from elsewhere.
	 */
	private volatile boolean hasMore = true;
	private TickSync syncManager;
	
	public FollowingList(String userNbr) {
		this.userNbr = userNbr;
	}
	/**
	 * Steps the schema to 108: below 100 the table is created and 100 recorded, then the loop
	 * clears upgrading and on the next pass records 108 and breaks. Stored versions 100 to 107 are
	 * just stamped 108; 108 and above are left alone.
	 */
	@Override
	protected void init() {
		int version = getDbVersion("following_mstr");

		boolean upgrading = true;
		String whereClause;
		// upgrade the table step by step until it reaches version 108
		while (version < 108) {
			Log.logDebug(FollowingList.class, "version:" + version);
			if (!upgrading) {
				setDbVersion(108, "following_mstr");
				break;
			}
			if (version < 100) {
				whereClause =  "create table IF NOT EXISTS " + "following_mstr" + "(" + "following_seq" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "following_mem_seq" + " varchar NOT NULL default '',"
				+ "following_follow_seq" + " int not null default 0,"
				+ "following_added" + " long NOT NULL default 0,"
				+ "following_user_nbr" + " varchar not null default '')";
				this.execSql(whereClause);
				setDbVersion(100, "following_mstr");
				version = 100;
			} else {
				upgrading = false;
			}
		}
		
		SQLiteDatabase.releaseMemory();
	}
	
	/**
	 * One TickSync per instance, created on first call with this as its listener; the lock stops
	 * two worker threads from each creating one.
	 */
	synchronized TickSync getSyncManager() {
		if (syncManager == null) {
			syncManager = new TickSync("follow", this);
		}
		return syncManager;
	}
	
	/**
	 * hasMore is true only for a page of exactly pageSize rows (30); a short page or a null result
	 * sets it false.
	 */
	private void updateHasMore(List<User> list) {
		if (list != null && list.size() == pageSize) {
			hasMore = true;
		} else {
			hasMore = false;
		}
	}
	
	/**
	 * Returns up to pageSize users from offset onward, newest following_added first, and moves
	 * offset past them. No rows gives null and leaves offset unchanged. Each user comes from
	 * UserCache when present; otherwise an id-only User is returned and queued for a single
	 * refreshUsers call.
	 */
	private synchronized List<User> queryFollowing() {
		String selection = "following_mem_seq=? order by following_added desc limit ? offset " + offset;
		String[] selectionArgs = {userNbr, String.valueOf(pageSize)};
		Cursor cursor = this.query("following_mstr", "*", selection, selectionArgs);
		List<User> userList = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				userList = new ArrayList<User>();
				List<User> updateList = new ArrayList<User>();
				do {
					String followNbr = cursor.getString(cursor.getColumnIndex("following_user_nbr"));
					User user = new User();
					user.setUserId(followNbr);
					User cUser = new UserCache().getUser(user.getUserId());
					if (cUser != null) {
						user = cUser;
					} else {
						updateList.add(user);
					}
					userList.add(user);
				} while (cursor.moveToNext());
				new UserCache().refreshUsers(null, updateList);
				offset += userList.size();
			}
			cursor.close();
		}
		return userList;
	}
	
	/**
	 * Counts what the next page would contain, reading only the key column and leaving offset as
	 * it is.
	 */
	private synchronized int countNextPage() {
		String selection = "following_mem_seq=? order by following_added desc limit ? offset " + offset;
		String[] selectionArgs = {userNbr, String.valueOf(pageSize)};
		Cursor cursor = query("following_mstr", "following_seq", selection,  selectionArgs);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	/**
	 * Requires a non-null callback because getHandler is called on it directly. When a handler
	 * exists, the stored first page is shown via onDataAppended before syncing newer rows; a
	 * successful sync re-reads the first page and posts onDataLoaded, a failed one posts
	 * onLoadFailed, and onLoadFinished is posted at the end either way.
	 */
	public void refresh(PagedDataCallback<User> callback) {
		final PagedDataCallback<User> _callback = callback;
		final Handler handler = callback.getHandler();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (handler != null) {
						final List<User> userList = getFirstPage();
						updateHasMore(userList);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if ( _callback != null ) _callback.onDataAppended(userList);
							}
						});
					}
					
					Map<String, String> params = new HashMap<String, String>();
					params.put("UserNbr", userNbr);
					getSyncManager().setTickName("following_mstr_" + userNbr);
					boolean success = getSyncManager().fetchNewer("followingNewList", params);
					if (!success) {
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if ( _callback != null) _callback.onLoadFailed();
								}
							});
						}
					} else {
						final List<User> userList = getFirstPage();
						updateHasMore(userList);
						// A page under 30 rows may still have more on the server, so the sync
						// manager decides in that case.
						if (!hasMore) {
							hasMore = getSyncManager().hasNext();
						}
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if ( _callback != null) _callback.onDataLoaded(userList);
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if ( _callback != null ) _callback.onLoadFinished();
							}
						});
					}
				}
			}
		}).start();
	}
	public synchronized List<User> getFirstPage() {
		offset = 0;
		return queryFollowing();
	}
	
	/**
	 * A count of 30 at the current offset means the local page is complete and is appended
	 * directly. A smaller count triggers an older-rows fetch, after which hasMore follows the sync
	 * manager and the next page is posted through onDataLoaded.
	 */
	public void loadMore(PagedDataCallback<User> callback) {
		final PagedDataCallback<User> _callback = callback;
		final Handler handler = callback.getHandler();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					int count = countNextPage();
					Log.logDebug(getClass(), "next list count:" + count);
					if (count < pageSize) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("UserNbr", userNbr);
						getSyncManager().setTickName("following_mstr_" + userNbr);
						boolean success = getSyncManager().fetchOlder("followingOldList", params);
						if (!success) {
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if ( _callback != null) _callback.onLoadFailed();
									}
								});
							}
						}else{
							hasMore = getSyncManager().hasNext();
							final List<User> userList = queryFollowing();
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if ( _callback != null) _callback.onDataLoaded(userList);
									}
								});
							}
						}
					} else {
						hasMore = true;
						final List<User> userList = queryFollowing();
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if ( _callback != null ) _callback.onDataAppended(userList);
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if ( _callback != null ) _callback.onLoadFinished();
							}
						});
					}
				}
			}
		}).start();
	}
	
	public boolean getHasMore() {
		return hasMore;
	}

	/**
	 * Clears all of this member's rows, emptying the cache for fresh data.
	 */
	@Override
	public void onNextSynced(Map<String, String> params) {
		String wherestr = "following_mem_seq=?";
		String[] datas ={userNbr};
		this.delete2("following_mstr", wherestr, datas);
	}
	/**
	 * Adds one row per element of Rows for this member; nothing happens without Rows or with an
	 * empty array, and an element that fails is skipped without stopping the others.
	 */
	@Override
	public void onDataReceived(Map<String, String> params, JSONObject jsonData) {
		if(jsonData.has("Rows")){
			try {
				JSONArray rows = jsonData.getJSONArray("Rows");
				if (rows == null || rows.length() == 0) {
					return;
				}
				int len = rows.length();
				for (int i = 0; i < len; i++) {
					try {
						JSONObject item = rows.getJSONObject(i);
						ContentValues values = new ContentValues();
						values.put("following_mem_seq", userNbr);
						values.put("following_follow_seq", JsonUtils.getInt(item, "FollowSeq", 0));
						long added = JsonUtils.getLong(item, "added", 0L);
						// The received added value is multiplied by 1000 before storing, for
						// example 42 becomes 42000; paging orders by this column.
						values.put("following_added", added * 1000L);
						values.put("following_user_nbr", JsonUtils.getString(item, "UserNbr", ""));
						insertRow("following_mstr", values);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				
			}
		}
		
	}
	/**
	 * Removes listed follow sequences for this member using placeholders. For ids 7 and 9 the
	 * clause is "following_mem_seq=? and following_follow_seq in (?,?)" with arguments userNbr,
	 * "7", "9".
	 */
	@Override
	public void onDeletedItems(JSONArray deletedIdPool) {
		if (deletedIdPool.length() == 0) {
			return;
		}
		String wherestr = "following_mem_seq=? and following_follow_seq in (";
		List<String> datas = new ArrayList<String>();
		datas.add(userNbr);
		int len = deletedIdPool.length();
		for (int i = 0; i < len; i++) {
			try {
				String deletedId = deletedIdPool.getString(i);
				wherestr += "?";
				datas.add(deletedId);
				if (i != len - 1) {
					wherestr += ",";
				} else {
					wherestr += ")";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		this.delete2("following_mstr", wherestr, datas.toArray(new String[datas.size()]));
		
	}
}
