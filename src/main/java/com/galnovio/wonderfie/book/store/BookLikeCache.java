/*
 * Caches the albums a member has liked in the userbooklike_mstr table, for the member number fixed
 * at construction, and pages them to a PagedDataCallback 30 at a time. refreshBooks and
 * loadOlderBooks run their worker threads under the instance lock, so they take turns rather than
 * interleaving on the shared offset and hasMore fields. Both read pages through queryBooks. Each
 * cached row also carries the album owner's number and tick, and queryBooks resolves the owner
 * through UserCache, queuing stale or unknown users for refreshUsers. Acting as the TickSync
 * listener, the class inserts received rows, deletes by like sequence within this member, and
 * clears the member's rows when the sync hooks fire.
 */
package com.galnovio.wonderfie.book.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.galnovio.wonderfie.book.object.Book;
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

/**
 * 用户喜欢的相册的本地缓存，按页读取并与服务器同步
 */
public class BookLikeCache extends BaseDao implements TickListener{
	/**
	 * Rows per page, and also the threshold for "more pages" and for when a server fetch is
	 * needed.
	 */
	private int pageSize = 30;
	/**
	 * Rows already returned since the last reload; it is advanced by queryBooks and reset by
	 * reloadBooks.
	 */
	private int offset = 0;
	private boolean hasMore = true;
	/**
	 * The member whose likes are cached; it scopes every query, insert and delete.
	 */
	private String userNbr;

	private TickSync syncManager;

	private TickSync getSyncManager() {
		synchronized (this) {
			if(null == syncManager) {
				syncManager = new TickSync("album", this);
			}
			return syncManager;
		}
	}

	// 取满一页则认为还有下一页
	private void updateHasMore(List<Book> books) {
		// With pageSize 30, exactly 30 rows set true; fewer rows or null set false.
		if(null != books && books.size() == pageSize) {
			hasMore = true;
		}
		else {
			hasMore = false;
		}
	}

	public BookLikeCache(String userNbr) {
		this.userNbr = userNbr;
	}

	private List<Book> queryBooks() {
		// The member and page size are bound and the offset is appended, so offset 60 reads the
		// 61st to 90th newest likes.
		String selection = "userbooklike_mem_seq=? order by userbooklike_added desc limit ? offset " + offset;
		String[] selectionArgs = new String[] {this.userNbr, String.valueOf(pageSize)};
		Cursor cursor = this.query("userbooklike_mstr", "*", selection, selectionArgs);
		List<Book> books = null;
		if(cursor != null) {
			int columnIndex;
			if(cursor.moveToFirst()) {
				books = new ArrayList<Book>();
				// Collects owners that UserCache should store or update once the page is read.
				List<User> ownerNeedToSaves = new ArrayList<User>();
				do {
					Book book = new Book();
					columnIndex = cursor.getColumnIndex("userbooklike_seq");
					book.setBookId(cursor.getInt(columnIndex));

					columnIndex = cursor.getColumnIndex("userbooklike_nbr");
					book.setNbr(cursor.getString(columnIndex));

					columnIndex = cursor.getColumnIndex("userbooklike_shareimageurl");
					book.setUpdateTime(cursor.getString(columnIndex));

					columnIndex = cursor.getColumnIndex("userbooklike_albumtick");
					book.setLastModified(cursor.getLong(columnIndex));

					//============= [BEGIN] set owner from user cache =============
					User owner = new User();
					columnIndex = cursor.getColumnIndex("userbooklike_user_nbr");
					owner.setUserId(cursor.getString(columnIndex));
					columnIndex = cursor.getColumnIndex("userbooklike_user_tick");
					owner.setLastLogin(cursor.getLong(columnIndex));
					UserCache cache = new UserCache();
					User user = cache.getUser(owner.getUserId());
					// There are three cases. An uncached owner is shown from the row and queued. A
					// cached owner whose stored tick is older than the row's tick, e.g. 1000
					// against 2000, is queued and still shown as cached. Otherwise the cached user
					// is used and nothing is queued.
					if(null == user) {
						// 无数据，则使用需要缓存的，并把owner添加到更新用户列表
						user = owner;
						ownerNeedToSaves.add(owner);
					}
					else if(owner.getLastLogin() > user.getLastLogin()) {
						// 有数据，且需要更新用户信息
						ownerNeedToSaves.add(user);
					}
					book.setOwner(user);
					//============= [END] set owner from user cache =============

					books.add(book);
				} while(cursor.moveToNext());
				// Called once per non-empty page with the collected list, which may be empty.
				new UserCache().refreshUsers(null, ownerNeedToSaves);
				// Advances by the actual row count so that the next window follows on.
				offset += books.size();
			}
			cursor.close();
		}
		return books;
	}

	public List<Book> reloadBooks() {
		offset = 0;
		return queryBooks();
	}

	public void loadOlderBooks(final PagedDataCallback<Book> pagedCallback) {
		// pagedCallback must be non-null. Results are posted to its handler and are skipped when
		// the handler is null.
		final Handler handler = pagedCallback.getHandler();
		(new Thread(new Runnable() {

			@Override
			public void run() {
				// Holding the instance lock for the whole body keeps offset changes from a
				// concurrent refreshBooks out of the middle of this load.
				synchronized (BookLikeCache.this) {
				try {
					// 当前偏移之后本地缓存的条数
					int count = getLocalCount();
					Log.logDebug(this.getClass(), "next list count:" + count);

					if(count < pageSize) {
						// 从服务器拉取数据
						Map<String, String> customParams = new HashMap<String, String>();
						customParams.put("UserNbr", userNbr);
						getSyncManager().setTickName("userbooklike_mstr_" + userNbr);
						// The tick name is scoped to the member before each older-page fetch.
						boolean success = getSyncManager().fetchOlder("likeOldList", customParams);
						if(!success) {
							// 如果拉取失败，通知回调接口，并且返回

							if(null != handler) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										if(null != pagedCallback) {
											pagedCallback.onLoadFailed();
										}
									}
								});
							}
							// The finally block still posts onLoadFinished after onLoadFailed.
							return;
						}
						// After a server fetch, whether more exists is decided by TickSync.
						hasMore = getSyncManager().hasNext();

						final List<Book> list = queryBooks();
						if(null != handler) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									if(null != pagedCallback) {
										pagedCallback.onDataAppended(list);
									}
								}
							});
						}
					}
					else {
						// A full page is already cached past the offset, so another page is
						// assumed.
						hasMore = true;
						final List<Book> list = queryBooks();
						if(null != handler) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									if(null != pagedCallback) {
										pagedCallback.onDataAppended(list);
									}
								}
							});
						}
						return;
					}
				}
				catch(Exception e) {
					// Errors are only printed; the caller then receives only onLoadFinished.
					e.printStackTrace();
				}
				finally {
					if(null != handler) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if(null != pagedCallback) {
									pagedCallback.onLoadFinished();
								}
							}
						});
					}
				}
				}
			}
		})).start();
	}

	/**
	 * Counts rows in the same window queryBooks would read. For example, 70 cached rows with
	 * offset 60 gives 10, below 30, so a fetch follows.
	 */
	private int getLocalCount() {
		String selection = "userbooklike_mem_seq=? order by userbooklike_added desc limit ? offset " + offset;
		String[] selectionArgs = new String[] {this.userNbr, String.valueOf(pageSize)};
		int localCount = 0;
		Cursor cursor = this.query("userbooklike_mstr", "userbooklike_seq", selection, selectionArgs);
		if(cursor != null) {
			localCount = cursor.getCount();
			cursor.close();
		}
		return localCount;
	}

	@Override
	public void onNextSynced(Map<String, String> customParams) {
		// 删除该用户的本地数据
		delete2("userbooklike_mstr", "userbooklike_mem_seq=?", new String[] {userNbr});
	}

	@Override
	public void onDataReceived(Map<String, String> customParams, JSONObject jObj) {
		if(jObj.has("Rows")) {
			try {
				JSONArray rows = jObj.getJSONArray("Rows");
				if(rows == null || rows.length() == 0) {
					return;
				}
				int len = rows.length();
				for(int i = 0; i < len; i++) {
					try {
						JSONObject tableRow = rows.getJSONObject(i);
						// 保存操作
						ContentValues values = new ContentValues();
						// Rows are always stored under this instance's member. Missing fields take
						// defaults, and a failing row is skipped without stopping the rest.
						values.put("userbooklike_mem_seq", userNbr);
						// The like sequence is the key that onDeletedItems matches against.
						values.put("userbooklike_like_seq", JsonUtils.getInt(tableRow, "LikeSeq", 0));
						values.put("userbooklike_nbr", JsonUtils.getString(tableRow, "AlbumNbr", ""));
						values.put("userbooklike_albumtick", JsonUtils.getLong(tableRow, "AlbumTick", 0L));
						values.put("userbooklike_shareimageurl", JsonUtils.getString(tableRow, "ShareImageUrl", ""));
						values.put("userbooklike_added", JsonUtils.getLong(tableRow, "added", 0L) * 1000L);

						values.put("userbooklike_user_nbr", JsonUtils.getString(tableRow, "UserNbr", ""));
						// Both added and the owner tick are multiplied by 1000 before storage, so
						// 5 becomes 5000.
						values.put("userbooklike_user_tick", JsonUtils.getLong(tableRow, "UserTick", 0L) * 1000L);

						insertRow("userbooklike_mstr", values);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			catch(Exception e) {
			}
		}
	}

	@Override
	public void onDeletedItems(JSONArray deletedItems) {
		if(deletedItems.length() == 0) {
			return;
		}
		int len = deletedItems.length();
		StringBuilder raw = new StringBuilder("userbooklike_mem_seq=? and userbooklike_like_seq in (");
		List<String> args = new ArrayList<String>();
		// The member occupies argument slot 0, so the comma test is size > 1. Two ids give
		// "userbooklike_mem_seq=? and userbooklike_like_seq in (?,?)" with the arguments member,
		// id1, id2.
		args.add(userNbr);
		for(int i = 0; i < len; i++) {
			try {
				String item = deletedItems.getString(i);
				// An id that fails to read adds no placeholder, which keeps placeholders and
				// arguments equal in number.
				raw.append(args.size() > 1 ? ",?" : "?");
				args.add(item);
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
		}
		raw.append(")");
		delete2("userbooklike_mstr", raw.toString(), args.toArray(new String[0]));
	}

	@Override
	protected void init() {
		// Same stepping as the album table: below 100 the table is created and stamped 100, then
		// two more passes stamp 108. Versions 100 to 107 reach 108 in two passes.
		int version = getDbVersion("userbooklike_mstr");
		boolean firstInit = true;
		while(version < 108) {
			Log.logInfo(BookLikeCache.class, "version:" + version);
			if(!firstInit) {
				version = 108;
				setDbVersion(version, "userbooklike_mstr");
				break;
			}

			// 数据库升级
			if(version < 100) {
				// 建表
				StringBuffer buffer = new StringBuffer();
				buffer.append("create table IF NOT EXISTS ").append("userbooklike_mstr").append("(");
				buffer.append("userbooklike_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");

				buffer.append("userbooklike_nbr").append(" varchar NOT NULL default '',");
				buffer.append("userbooklike_mem_seq").append(" varchar NOT NULL default '',");

				buffer.append("userbooklike_like_seq").append(" int NOT NULL default 0,");
				buffer.append("userbooklike_added").append(" long NOT NULL default 0,");
				buffer.append("userbooklike_shareimageurl").append(" varchar NOT NULL default '',");
				buffer.append("userbooklike_albumtick").append(" long NOT NULL default 0,");

				// 相册作者
				buffer.append("userbooklike_user_nbr").append(" varchar not null default '',");
				buffer.append("userbooklike_user_tick").append(" long not null default 0)");

				execSql(buffer.toString());
				version = 100;
				setDbVersion(version, "userbooklike_mstr");
				continue;
			}
			firstInit = false;
		}
		SQLiteDatabase.releaseMemory();
	}

	/**
	 * Like loadOlderBooks, this holds the instance lock. The cached first page is posted with
	 * onDataAppended only when a handler exists, then the server data with onDataLoaded.
	 */
	public void refreshBooks(final PagedDataCallback<Book> pagedCallback) {

		final Handler handler = pagedCallback.getHandler();
		(new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (BookLikeCache.this) {
				try {
					// 拉取本地数据
					if(null != handler) {
						// Resets the offset to 0 so that the page starts from the newest like.
						List<Book> list = reloadBooks();
						updateHasMore(list);
						final List<Book> applist = list;
						handler.post(new Runnable() {

							@Override
							public void run() {
								if(null != pagedCallback) {
									pagedCallback.onDataAppended(applist);
								}
							}
						});
					}

					// 拉取网络数据
					Map<String, String> customParams = new HashMap<String, String>();
					customParams.put("UserNbr", userNbr);
					getSyncManager().setTickName("userbooklike_mstr_" + userNbr);
					boolean success = getSyncManager().fetchNewer("likeNewList", customParams);
					if(!success) {
						if(null != handler) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									if(null != pagedCallback) {
										pagedCallback.onLoadFailed();
									}
								}
							});
						}
						return;
					}

					// Reloading again discards the offset gained before the fetch, so the next
					// older load continues after this first page.
					List<Book> list = reloadBooks();
					updateHasMore(list);
					if(!hasMore) {
						// 如果本地不足一页，则以getSyncManager().hasNext()作为是否有下一页
						hasMore = getSyncManager().hasNext();
					}
					final List<Book> applist = list;
					if(null != handler) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if(null != pagedCallback) {
									pagedCallback.onDataLoaded(applist);
								}
							}
						});
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				finally {
					if(null != handler) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if(null != pagedCallback) {
									pagedCallback.onLoadFinished();
								}
							}
						});
					}
				}
				}
			}
		})).start();
	}

	/**
	 * The value is written by worker threads and read here without the lock.
	 */
	public boolean getHasMore() {
		return hasMore;
	}
}
