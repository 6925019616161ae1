/*
 * Keeps a page-by-page local copy of an album's comments in bookcmt_mstr and syncs it with the
 * server through a TickSync named "album", which writes rows back through onDataReceived,
 * onDeletedItems and onNextSynced. refreshComments resets paging, posts the cached first page,
 * then fetches newer comments and posts the page again. loadOlderComments reads the next page and
 * fetches older comments only when fewer than a page are stored locally. offset and hasMoreFlag
 * are shared paging state, so both background threads lock on the instance; results reach the
 * callback through its Handler, with onLoadFinished posted last.
 */
package com.galnovio.wonderfie.book.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.galnovio.wonderfie.book.object.BookListEntry;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.cache.UserCache;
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

public class BookCommentCache extends BaseDao implements TickListener {

	/**
	 * Rows per page, bound into every page query as the limit.
	 */
	private int pageSize = 20;
	/**
	 * Rows already handed out since the last reload; the next page starts here.
	 */
	private int offset = 0;
	private TickSync store;
	private boolean hasMoreFlag = true;

	/**
	 * Counts the rows of the next page at the current offset without moving offset, e.g. 35 stored
	 * rows at offset 20 give 15.
	 */
	private int countComments(String albumNbr) {
		int c = 0;
		Cursor cursor = this.query("bookcmt_mstr", "bookcmt_seq",
				"bookcmt_nbr=?" + " order by bookcmt_seq desc"
						+ " limit ? offset " + this.offset,
				new String[] { String.valueOf(albumNbr), String.valueOf(this.pageSize) });
		if (cursor != null) {
			c = cursor.getCount();
			cursor.close();
		}
		return c;
	}

	/**
	 * Synchronized so concurrent callers share one store.
	 */
	private synchronized TickSync getStore() {
		if (this.store == null) {
			this.store = new TickSync("album", this);
		}
		return this.store;
	}
	
	/**
	 * A full page means more may exist: 20 rows give true, 13 rows or null give false.
	 */
	private void updateHasMore(List<BookListEntry> list) {
		if (list != null && list.size() == this.pageSize) {
			this.hasMoreFlag = true;
		} else {
			this.hasMoreFlag = false;
		}
	}

	/**
	 * Joins each comment with its user row; rows with no user row still appear, with null user
	 * fields.
	 */
	private List<BookListEntry> loadComments(String albumNbr) {
		List<BookListEntry> tmpList = null;
		Cursor c = this
				.query(
						"bookcmt_mstr as a"
								+ " left join user_mstr as b on a.bookcmt_userNbr=b.user_nbr",
						"a.*,b.*", "bookcmt_nbr=?"
								+ " order by bookcmt_seq desc" + " limit ?"
								+ " offset " + this.offset,
						new String[] { String.valueOf(albumNbr), String.valueOf(this.pageSize) });
		if (c != null) {
			if (c.moveToFirst()) {
				tmpList = new ArrayList<BookListEntry>();
				do {
					BookListEntry entry = new BookListEntry();
					int bookcmt_seq = c.getInt(c
							.getColumnIndex("bookcmt_seq"));
					entry.setKey(c.getString(c
							.getColumnIndex("bookcmt_comment")));
					entry.setTimestamp(c.getLong(c
							.getColumnIndex("bookcmt_added")));
					User user = new User();
					user.setUserId(c
							.getString(c.getColumnIndex("bookcmt_userNbr")));
					// Columns are copied into User setters exactly as written here.
					user.setLastLogin(c.getLong(c
							.getColumnIndex("bookcmt_userTick")));
					user.setUserName(c.getString(c
							.getColumnIndex("user_name")));
					user.setEmail(c.getString(c
							.getColumnIndex("user_photo")));
					user.setAvatarUrl(c.getString(c
							.getColumnIndex("user_vip")));
					entry.setCreator(user);

					tmpList.add(entry);
				} while (c.moveToNext());
				// Moving offset by the rows read makes the next call return the following page.
				this.offset += tmpList.size();
			}
			c.close();
		}
		
		if (tmpList != null && tmpList.size() > 0) {
			if (tmpList.size() == 0) {
			} else {
				ArrayList<User> users = new ArrayList<User>();
				int tmpListSize = tmpList.size();
				for (int i = 0; i < tmpListSize; i++) {
					users.add(tmpList.get(i).getCreator());
				}
				// The creators of this page are handed to UserCache.refreshUsers.
				new UserCache().refreshUsers(null, users);
			}
		}
		
		
		// Null, not an empty list, when no rows remain.
		return tmpList;
	}

	/**
	 * Resetting offset makes the next read start again at the newest comment.
	 */
	public List<BookListEntry> reloadComments(String albumNbr) {
		this.offset = 0;
		return this.loadComments(albumNbr);
	}

	public void loadOlderComments(final String albumNbr,
			final PagedDataCallback<BookListEntry> callback) {
		// The handler is taken from callback right away, so callback must be non-null.
		final Handler uiHandler = callback.getHandler();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (BookCommentCache.this) {
				try {
					// Fewer local rows than a page means the local copy has run out and older
					// comments must come from the server.
					int c = countComments(albumNbr);
					Log.logDebug(this.getClass(), "next list count:" + c);
					if (c < pageSize) {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("AlbumNbr", albumNbr);
						// The tick name includes the album number so each album keeps its own sync
						// position.
						getStore().setTickName("bookcmt_mstr_" + albumNbr);
						if (getStore().fetchOlder("commentOldList", params)) {
							// After a fetch, whether more exists comes from the store, not from
							// the page size.
							hasMoreFlag = getStore().hasNext();
							final List<BookListEntry> list = loadComments(albumNbr);
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										if (callback != null) {
											callback.onDataLoaded(list);
										}
									}
								});
							}
						} else {
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										if (callback != null) {
											callback.onLoadFailed();
										}
									}
								});
							}
						}
					} else {
						// A full local page is served as is, assuming more may follow.
						hasMoreFlag = true;
						final List<BookListEntry> list = loadComments(albumNbr);
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onDataAppended(list);
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Posted from finally so it follows the result or failure post on the same
					// handler queue, even after an exception.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								if (callback != null) {
									callback.onLoadFinished();
								}
							}

						});
					}
				}
				}
			}
		});
		t.start();
	}

	@Override
	public void onNextSynced(Map<String, String> params) {
		// Drops every cached comment of the album named by AlbumNbr.
		this.delete2("bookcmt_mstr", "bookcmt_nbr" + "=?",
				new String[] { params.get("AlbumNbr").toString() });
	}

	@Override
	public void onDataReceived(Map<String, String> params, JSONObject rows) {
		// A response without Rows, or with an empty array, changes nothing.
		if (!rows.has("Rows")) {
			return;
		}
		try {
			JSONArray records = rows.getJSONArray("Rows");
			if (records == null || records.length() == 0) {
				return;
			}
			String albumNbr = params.get("AlbumNbr").toString();
			for (int i = 0, len = records.length(); i < len; i++) {
				ContentValues cv;
				int toi;
				long tol;
				try {
					JSONObject record = records.getJSONObject(i);
					cv = new ContentValues();
					toi = JsonUtils.getInt(record, "CmmtSeq", 0);
					cv.put("bookcmt_seq", toi);
					cv.put("bookcmt_nbr", albumNbr);
					cv.put("bookcmt_comment", JsonUtils.getString(record, "Comment", ""));
					tol = JsonUtils.getLong(record, "added", 0L);
					// The server's added value is scaled by 1000, e.g. 5 becomes 5000.
					cv.put("bookcmt_added", tol * 1000);
					cv.put("bookcmt_userNbr", JsonUtils.getString(record, "UserNbr", ""));
					tol = JsonUtils.getLong(record, "UserTick", 0L);
					cv.put("bookcmt_userTick", tol);
					// bookcmt_seq is the primary key, so a comment sent again replaces its row.
					replaceRow("bookcmt_mstr", cv);
				} catch (Exception e) {
					// A bad record is skipped and the loop goes on with the rest.
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// an unreadable response is ignored
		}
	}

	@Override
	public void onDeletedItems(JSONArray deletedItems) {
		if (deletedItems.length() == 0) {
			return;
		}
		// Builds a clause such as "bookcmt_seq in (3,8,12)" from the deleted seqs.
		String whereClause = "bookcmt_seq in (";
		int len = deletedItems.length();
		for (int i = 0; i < len; i++) {
			try {
				whereClause += deletedItems.getInt(i);
				if (i != len - 1) {
					whereClause += ",";
				} else {
					whereClause += ")";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		this.delete2("bookcmt_mstr", whereClause, null);
	}

	@Override
	protected void init() {
		// Version 0 creates the table and stores 100; the next pass clears upgrading, and the last
		// stores 108 and breaks. At 108 the loop is skipped.
		int dbVersion = this.getDbVersion("bookcmt_mstr");
		boolean upgrading = true;
		// upgrade the table step by step, then mark it as version 108
		while (dbVersion < 108) {
			Log.logDebug(BookCommentCache.class, "version:" + dbVersion);
			if (upgrading) {
				if (dbVersion < 100) {
					// gen table
					String sql = "create table IF NOT EXISTS bookcmt_mstr("
							+ "bookcmt_seq INTEGER PRIMARY KEY,"
							+ "bookcmt_nbr varchar NOT NULL default '',"
							+ "bookcmt_comment varchar NOT NULL default '',"
							+ "bookcmt_added long NOT NULL default 0,"
							+ "bookcmt_userNbr varchar NOT NULL default '',"
							+ "bookcmt_userTick long NOT NULL default 0" + ")";
					this.execSql(sql);
					this.setDbVersion(100, "bookcmt_mstr");
					dbVersion = 100;
					continue;
				}
				upgrading = false;
				continue;
			}
			this.setDbVersion(108, "bookcmt_mstr");
			break;
		}
		SQLiteDatabase.releaseMemory();
	}

	public boolean hasMore() {
		return this.hasMoreFlag;
	}

	public void refreshComments(final String albumNbr,
			final PagedDataCallback<BookListEntry> callback) {
		final Handler uiHandler = callback.getHandler();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (BookCommentCache.this) {
				try {
					// The cached page is read and posted only when there is a handler to post it
					// to.
					if (uiHandler != null) {
						final List<BookListEntry> list = reloadComments(albumNbr);
						updateHasMore(list);
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onDataAppended(list);
								}
							}
						});
					}
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("AlbumNbr", albumNbr);
					getStore().setTickName("bookcmt_mstr_" + albumNbr);
					// After newer comments arrive the page is reread from offset 0 so it includes
					// them.
					if (getStore().fetchNewer("commentNewList", params)) {
						final List<BookListEntry> list = reloadComments(albumNbr);
						updateHasMore(list);
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onDataLoaded(list);
									}
								}
							});
						}
					} else {
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onLoadFailed();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onLoadFinished();
								}
							}

						});
					}
				}
				}
			}
		});
		t.start();
	}

}
