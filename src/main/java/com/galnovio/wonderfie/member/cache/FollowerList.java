/*
 * Keeps a local SQLite page cache of the accounts that follow one member, the userNbr given at
 * construction, and fills it from the server through a TickSync. refresh and loadMore each start a
 * worker thread that reads pages from follower_mstr, asks the sync manager for newer or older rows
 * when needed, and posts results through the callback's Handler. As the TickListener given to the
 * TickSync, this object receives onDataReceived, onDeletedItems and onNextSynced to insert, delete
 * or clear this member's rows. The offset field is shared page state: getFirstPage resets it and
 * each query advances it, under the instance lock.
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

public class FollowerList extends BaseDao implements TickListener {

	private String userNbr;
	private int pageSize = 30;
	/**
	 * Number of local rows already handed out; reset to 0 by getFirstPage and increased by the
	 * size of each page queryFollowers reads.
	 */
	private int offset = 0;
	/**
	 * Volatile because the worker threads write it while getHasMore may be read on another thread.
	 */
	private volatile boolean hasMore = true;
	private TickSync syncManager;
	
	public FollowerList(String userNbr) {
		this.userNbr = userNbr;
	}
	/**
	 * Brings the schema to version 108. From below 100 it creates the table and records 100, the
	 * next pass clears upgrading, and the pass after records 108 and exits. A stored 100 to 107 is
	 * only stamped 108, and 108 or more does nothing.
	 */
	@Override
	protected void init() {
		int version = getDbVersion("follower_mstr");

		boolean upgrading = true;
		String whereClause;
		// upgrade the table step by step until it reaches version 108
		while (version < 108) {
			Log.logDebug(FollowerList.class, "version:" + version);
			if (!upgrading) {
				setDbVersion(108, "follower_mstr");
				break;
			}
			if (version < 100) {
				whereClause =  "create table IF NOT EXISTS " + "follower_mstr" + "(" + "follower_seq" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "follower_mem_seq" + " varchar NOT NULL default '',"
				+ "follower_follow_seq" + " int not null default 0,"
				+ "follower_added" + " long NOT NULL default 0,"
				+ "follower_user_nbr" + " varchar not null default '')";
				this.execSql(whereClause);
				setDbVersion(100, "follower_mstr");
				version = 100;
			} else {
				upgrading = false;
			}
		}
		
		SQLiteDatabase.releaseMemory();
	}
	
	/**
	 * Lazily creates one TickSync with this object as listener; synchronized so concurrent worker
	 * threads share a single instance.
	 */
	synchronized TickSync getSyncManager() {
		if (syncManager == null) {
			syncManager = new TickSync("follow", this);
		}
		return syncManager;
	}
	
	/**
	 * Exactly pageSize rows (30) suggests another page may follow; a shorter page or null means
	 * the local rows are used up.
	 */
	private void updateHasMore(List<User> list) {
		if (list != null && list.size() == pageSize) {
			hasMore = true;
		} else {
			hasMore = false;
		}
	}
	
	/**
	 * Reads the page at offset, newest first, and advances offset by the rows read, so repeated
	 * calls walk down the list. Returns null, not an empty list, when no rows remain. Users found
	 * in UserCache are returned as cached; the rest carry only their id and go to refreshUsers in
	 * one batch.
	 */
	private synchronized List<User> queryFollowers() {
		String selection = "follower_mem_seq=? order by follower_added desc limit ? offset " + offset;	String[] selectionArgs = {userNbr, String.valueOf(pageSize)};
		Cursor cursor = this.query("follower_mstr", "*", selection, selectionArgs);
		List<User> userList = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				userList = new ArrayList<User>();
				List<User> updateList = new ArrayList<User>();
				do {
					String followNbr = cursor.getString(cursor.getColumnIndex("follower_user_nbr"));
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
	 * Counts the rows of the page at the current offset without building users or moving offset,
	 * so loadMore can tell whether the local table can fill a whole page.
	 */
	private synchronized int countNextPage() {
		String selection = "follower_mem_seq=? order by follower_added desc limit ? offset " + offset;
		String[] selectionArgs = {userNbr, String.valueOf(pageSize)};
		Cursor cursor = query("follower_mstr", "follower_seq", selection,  selectionArgs);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	/**
	 * The callback must not be null, since its handler is read at once. With a handler, the cached
	 * first page is posted through onDataAppended before the network fetch; after a successful
	 * fetch the first page is read again and posted through onDataLoaded. onLoadFailed is posted
	 * on failure, and onLoadFinished always follows from the finally block.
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
					getSyncManager().setTickName("follower_mstr_" + userNbr);
					boolean success = getSyncManager().fetchNewer("followerNewList", params);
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
						final List<User> userList = getFirstPage();
						updateHasMore(userList);
						// A short local page still counts as having more when the sync manager
						// reports further server data.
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
		return queryFollowers();
	}
	
	/**
	 * If the local table holds a full page past offset, it is read and appended with hasMore
	 * forced true. Otherwise older rows are fetched first, hasMore comes from the sync manager,
	 * and the page read afterwards is posted through onDataLoaded.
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
						getSyncManager().setTickName("follower_mstr_" + userNbr);
						boolean success = getSyncManager().fetchOlder("followerOldList", params);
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
							final List<User> userList = queryFollowers();
							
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
						final List<User> userList = queryFollowers();
						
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
	 * Deletes every cached row for this member so the table is refilled from the data that
	 * follows.
	 */
	@Override
	public void onNextSynced(Map<String, String> params) {
		String wherestr = "follower_mem_seq=?";
		String[] datas ={userNbr};
		this.delete2("follower_mstr", wherestr, datas);
	}
	/**
	 * Inserts one row per Rows entry, tagged with this member's number. A missing or empty array
	 * inserts nothing; an entry that throws is skipped and the rest are still inserted.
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
						values.put("follower_mem_seq", userNbr);
						values.put("follower_follow_seq", JsonUtils.getInt(item, "FollowSeq", 0));
						long added = JsonUtils.getLong(item, "added", 0L);
						// Stored multiplied by 1000, so 1700 becomes 1700000; the page queries
						// sort on this column.
						values.put("follower_added", added * 1000L);
						values.put("follower_user_nbr", JsonUtils.getString(item, "UserNbr", ""));
						insertRow("follower_mstr", values);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				
			}
		}
		
	}
	/**
	 * Deletes this member's rows whose follow sequence is listed, with one bound parameter per id.
	 * Three ids give "follower_mem_seq=? and follower_follow_seq in (?,?,?)" with four arguments:
	 * the member number, then the ids in order.
	 */
	@Override
	public void onDeletedItems(JSONArray deletedIdPool) {
		if (deletedIdPool.length() == 0) {
			return;
		}
		String wherestr = "follower_mem_seq=? and follower_follow_seq in (";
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
		
		
		this.delete2("follower_mstr", wherestr, datas.toArray(new String[datas.size()]));
		
	}
}
