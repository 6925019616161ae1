/*
 * Caches the user's own albums in the userbook_mstr SQLite table and hands them to a
 * PagedDataCallback one page of 20 at a time. refreshBooks resets the read offset and posts the
 * cached first page. It then asks TickSync for newer server rows and posts the reloaded first
 * page. loadOlderBooks reads the next page after the offset, and first fetches older rows from the
 * server when fewer than a page remain locally. TickSync is given this object as its listener, and
 * its onDataReceived, onDeletedItems and onNextSynced hooks insert, delete or clear rows. The
 * offset and hasMore fields are shared by all of these calls, and init creates the table and
 * stamps its schema version.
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
 * 用户自己的相册的本地缓存，按页读取并与服务器同步
 */
public class BookAlbumCache extends BaseDao implements TickListener{
	/**
	 * Rows per page, and also the threshold for deciding whether another page exists and whether a
	 * server fetch is needed.
	 */
	private int pageSize = 20;
	/**
	 * Count of rows already returned since the last reload; every query starts its window here.
	 */
	private int offset = 0;
	private boolean hasMore = true;

	private TickSync syncManager;

	/**
	 * Creates the TickSync lazily under the instance lock, so the worker threads of refresh and
	 * older loads share one instance.
	 */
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
		// With pageSize 20, a page of exactly 20 rows sets true even if nothing follows it; 19
		// rows or a null list set false.
		if(null != books && books.size() == pageSize) {
			hasMore = true;
		}
		else {
			hasMore = false;
		}
	}

	private List<Book> queryBooks(String userNbr) {
		// The limit and offset ride inside the selection text: the member and page size are bound
		// as arguments and the offset is appended. With offset 40 this reads the 41st to 60th
		// newest rows.
		String selection = "userbook_mem_seq=? order by userbook_added desc limit ? offset " + offset;

		String[] selectionArgs = new String[] {String.valueOf(userNbr), String.valueOf(pageSize)};
		Cursor cursor = this.query("userbook_mstr", "*", selection, selectionArgs);
		// Stays null when there is no cursor or no row, so callers may receive null instead of an
		// empty list.
		List<Book> books = null;
		if(cursor != null) {
			int columnIndex;
			if(cursor.moveToFirst()) {
				books = new ArrayList<Book>();
				do {
					Book book = new Book();
					columnIndex = cursor.getColumnIndex("userbook_seq");
					book.setBookId(cursor.getInt(columnIndex));

					columnIndex = cursor.getColumnIndex("userbook_nbr");
					book.setNbr(cursor.getString(columnIndex));

					columnIndex = cursor.getColumnIndex("userbook_shareimageurl");
					book.setUpdateTime(cursor.getString(columnIndex));

					columnIndex = cursor.getColumnIndex("userbook_albumtick");
					book.setLastModified(cursor.getLong(columnIndex));

					books.add(book);
				}
				while(cursor.moveToNext());
				// Advances by the rows actually read, not by pageSize, so the next window follows
				// on directly; offset 20 plus 13 rows becomes 33.
				offset += books.size();
			}
			cursor.close();
		}
		return books;
	}

	public boolean getHasMore() {
		return hasMore;
	}

	/**
	 * pagedCallback must be non-null because its handler is read before the thread starts. All
	 * results are posted to that handler and are dropped when it is null.
	 */
	public void loadOlderBooks(final String userNbr, final PagedDataCallback<Book> pagedCallback) {
		final Handler handler = pagedCallback.getHandler();
		(new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					// 当前偏移之后本地缓存的条数
					int count = countLocalRows(BookAlbumCache.this, userNbr);
					Log.logDebug(getClass(), "next list count:" + count);
					if(count < pageSize) {
						// 从服务器拉取数据
						Map<String, String> customParams = new HashMap<String, String>();
						customParams.put("UserNbr", userNbr);
						// The tick name is set before every fetch so that the shared TickSync
						// tracks progress per member.
						getSyncManager().setTickName("userbook_mstr_" + userNbr);
						boolean success = getSyncManager().fetchOlder("albumOldList", customParams);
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
							// The return still runs the finally block, so onLoadFinished is posted
							// after onLoadFailed.
							return;
						}
						// After a server fetch, the answer to whether more exists comes from
						// TickSync rather than from the page size.
						hasMore = getSyncManager().hasNext();

						final List<Book> list = queryBooks(userNbr);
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
						// At least a full page is cached past the offset, so another page is
						// assumed.
						hasMore = true;
						final List<Book> list = queryBooks(userNbr);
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
					// Errors are only printed; the caller then sees onLoadFinished with no data or
					// failure callback.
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
		})).start();
	}

	/**
	 * Uses the same window as queryBooks but selects only the key column and counts the rows. It
	 * reads the instance's offset and pageSize fields directly.
	 */
	static int countLocalRows( BookAlbumCache bookAlbumCache,String userNbr) {
		String selection = "userbook_mem_seq=? order by userbook_added desc limit ? offset " + bookAlbumCache.offset;
		String[] selectionArgs = new String[] {String.valueOf(userNbr), String.valueOf(bookAlbumCache.pageSize)};
		int localCount = 0;
		Cursor cursor = bookAlbumCache.query("userbook_mstr", "userbook_seq", selection, selectionArgs) ;
		if(cursor != null) {
			localCount = cursor.getCount();
			cursor.close();
		}
		return localCount;
	}

	@Override
	public void onNextSynced(Map<String, String> customParams) {
		// Removes every cached album of the member named under "UserNbr" in the sync parameters.
		delete2("userbook_mstr", "userbook_mem_seq=?", new String[] {customParams.get("UserNbr").toString()});
	}

	@Override
	public void onDataReceived(Map<String, String> customParams, JSONObject jObj) {
		if(jObj.has("Rows")) {
			try {
				JSONArray rows = jObj.getJSONArray("Rows");
				// Any field missing from a row falls back to a default. A row that throws is
				// skipped, and the rest are still inserted.
				if(rows == null || rows.length() == 0) {
					return;
				}
				String userNbr = customParams.get("UserNbr").toString();
				int len = rows.length();
				for(int i = 0; i < len; i++) {
					try {
						JSONObject tableRow = rows.getJSONObject(i);
						// 保存操作
						ContentValues values = new ContentValues();
						values.put("userbook_mem_seq", userNbr);
						values.put("userbook_nbr", JsonUtils.getString(tableRow, "AlbumNbr", ""));
						values.put("userbook_albumtick", JsonUtils.getLong(tableRow, "AlbumTick", 0L));
						values.put("userbook_shareimageurl", JsonUtils.getString(tableRow, "ShareImageUrl", ""));
						// The added value is multiplied by 1000 before it is stored, so 1700
						// becomes 1700000.
						values.put("userbook_added", JsonUtils.getLong(tableRow, "added", 0L) * 1000L);

						insertRow("userbook_mstr", values);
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
		// Returning on an empty array avoids building an "in ()" clause.
		if(deletedItems.length() == 0) {
			return;
		}
		int len = deletedItems.length();
		StringBuilder raw = new StringBuilder("userbook_nbr in (");
		List<String> args = new ArrayList<String>();
		for(int i = 0; i < len; i++) {
			try {
				String item = deletedItems.getString(i);
				// The first placeholder has no comma, so three ids give "userbook_nbr in (?,?,?)".
				// An id that fails to read adds neither a placeholder nor an argument.
				raw.append(args.isEmpty() ? "?" : ",?");
				args.add(item);
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
		}
		raw.append(")");
		delete2("userbook_mstr", raw.toString(), args.toArray(new String[0]));
	}

	@Override
	protected void init() {
		// On a fresh table (below 100) the first pass creates the table and stamps 100. The next
		// pass clears firstInit, and the third pass stamps 108 and exits. A version from 100 to
		// 107 goes straight to 108 in two passes, and 108 or more does nothing.
		int version = getDbVersion("userbook_mstr");
		boolean firstInit = true;
		while(version < 108) {
			Log.logInfo(BookAlbumCache.class, "version:" + version);
			if(!firstInit) {
				version = 108;
				setDbVersion(version, "userbook_mstr");
				break;
			}

			// 数据库升级
			if(version < 100) {
				// 建表
				StringBuffer buffer = new StringBuffer();
				buffer.append("create table IF NOT EXISTS ").append("userbook_mstr").append("(");
				buffer.append("userbook_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");

				buffer.append("userbook_nbr").append(" varchar NOT NULL default '',");
				buffer.append("userbook_mem_seq").append(" varchar NOT NULL default '',");

				buffer.append("userbook_added").append(" long NOT NULL default 0,");
				buffer.append("userbook_shareimageurl").append(" varchar NOT NULL default '',");
				buffer.append("userbook_albumtick").append(" long NOT NULL default 0)");

				execSql(buffer.toString());
				version = 100;
				setDbVersion(version, "userbook_mstr");
				continue;
			}
			firstInit = false;
		}
		SQLiteDatabase.releaseMemory();
	}

	/**
	 * Precondition as in loadOlderBooks. The cached first page is read and posted with
	 * onDataAppended only when a handler exists, and the server rows later arrive with
	 * onDataLoaded.
	 */
	public void refreshBooks(final String userNbr, final PagedDataCallback<Book> pagedCallback) {
		final Handler handler = pagedCallback.getHandler();
		(new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// 拉取本地数据
					if(null != handler) {
						// reloadBooks resets the offset to 0, so this page starts from the newest
						// row.
						List<Book> list = reloadBooks(userNbr);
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
					getSyncManager().setTickName("userbook_mstr_" + userNbr);
					boolean success = getSyncManager().fetchNewer("albumNewList", customParams);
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
					
					// Reloading again resets the offset, so the window read before the fetch is
					// replaced by the updated first page.
					List<Book> list = reloadBooks(userNbr);
					updateHasMore(list);
					// A full local page keeps hasMore true. A short one, e.g. 12 rows, defers to
					// TickSync's hasNext.
					if(!hasMore) {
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
		})).start();
	}

	/**
	 * Runs synchronously on the caller's thread and restarts paging from the newest row.
	 */
	public List<Book> reloadBooks(String userNbr) {
		offset = 0;
		return queryBooks(userNbr);
	}
}
