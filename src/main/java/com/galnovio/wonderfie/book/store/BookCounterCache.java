/*
 * Caches each book's like and comment counts in book_cnt_cache_mstr, keyed by book number, with
 * the time of the last full write in book_cnt_cache_tick. With hotOnly set, the readers return
 * only rows written within the last 600000 ms (ten minutes), so older rows count as missing and
 * callers fetch them again. The write methods hold counterLock, which belongs to each instance;
 * reads take no lock.
 */
package com.galnovio.wonderfie.book.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BookCounterCache extends BaseDao {

	final Lock counterLock = new ReentrantLock();

	/**
	 * Builds one bind marker per argument, e.g. 3 gives "?,?,?" and 0 gives "".
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}
	
	@Override
	protected void init() {
		// Version 0 creates the table and stores 100; the next pass deletes all rows, adds
		// book_cnt_cache_tick with default 0 and stores 105; then upgrading is cleared and 108 is
		// stored.
		int dbVersion = this.getDbVersion("book_cnt_cache_mstr");
		boolean upgrading = true;
		// upgrade the table step by step, then mark it as version 108
		while (dbVersion < 108) {
			Log.logDebug(BookCounterCache.class, "version:" + dbVersion);
			if (upgrading) {
				if (dbVersion < 100) {
					// gen table
					String sql = "create table IF NOT EXISTS book_cnt_cache_mstr("
							+ "book_cnt_cache_seq int PRIMARY KEY,"
							+ "book_cnt_cache_like int NOT NULL default 0,"
							+ "book_cnt_cache_cmt int NOT NULL default 0" + ")";
					this.execSql(sql);
					this.setDbVersion(100, "book_cnt_cache_mstr");
					dbVersion = 100;
					continue;
				}
				if (dbVersion < 105) {
					this.execSql("delete from book_cnt_cache_mstr");
					String sql = "alter table " + "book_cnt_cache_mstr" + " add column"
							+ " " + "book_cnt_cache_tick" + " long not null default 0";
					this.execSql(sql);
					this.setDbVersion(105, "book_cnt_cache_mstr");
					dbVersion = 105;
					continue;
				}
				upgrading = false;
				continue;
			}
			this.setDbVersion(108, "book_cnt_cache_mstr");
			break;
		}
		SQLiteDatabase.releaseMemory();		
	}
	
	public BookCounter getCounter(String nbr, boolean hotOnly) {
		BookCounter counter = null;
		Cursor c;
		if (!hotOnly) {
			c = this.query("book_cnt_cache_mstr", "*",
					"book_cnt_cache_seq=?", new String[]{nbr});
		} else {
			// The cutoff is computed now and put into the SQL, e.g. at 1000000 ms only ticks above
			// 400000 match.
			c = this.query("book_cnt_cache_mstr", "*",
					"book_cnt_cache_seq=?" + " and book_cnt_cache_tick>"
							+ (System.currentTimeMillis() - 600000),
					new String[]{nbr});
		}
		
		if (c != null) {
			if (c.moveToFirst()) {
				counter = new BookCounter();
				// The like column goes to setViewCount and the comment column to setShareCount.
				int counterInt = c.getInt(c.getColumnIndex("book_cnt_cache_like"));
				counter.setViewCount(counterInt);
				counterInt = c.getInt(c.getColumnIndex("book_cnt_cache_cmt"));
				counter.setShareCount(counterInt);
			}
			c.close();
		}
		// Null when there is no row or, with hotOnly, when the row is older than ten minutes.
		return counter;
	}
	
	/**
	 * Numbers with no row, or with a stale row under hotOnly, are simply missing from the map; an
	 * empty list returns an empty map without a query.
	 */
	public Map<String, BookCounter> getCounters(List<String> nbrList, boolean hotOnly) {
		HashMap<String, BookCounter> map = new HashMap<String, BookCounter>();
		if (nbrList.size() > 0) {
			Cursor c;
			String[] nbrArgs = nbrList.toArray(new String[nbrList.size()]);
			if (!hotOnly) {
				c = this.query("book_cnt_cache_mstr", "*",
						"book_cnt_cache_seq in(" + placeholders(nbrArgs.length) + ")", nbrArgs);
			} else {
				c = this.query("book_cnt_cache_mstr", "*",
						"book_cnt_cache_seq"
								+ " in(" + placeholders(nbrArgs.length) + ")"
								+ " and "
								+ "book_cnt_cache_tick" + ">"
								+ (System.currentTimeMillis() - 600000),
								nbrArgs);
			}
			
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						BookCounter counter = new BookCounter();
						int counterInt = c.getInt(c.getColumnIndex("book_cnt_cache_like"));
						counter.setViewCount(counterInt);
						counterInt = c.getInt(c.getColumnIndex("book_cnt_cache_cmt"));
						counter.setShareCount(counterInt);						
						String nbr = c.getString(c.getColumnIndex("book_cnt_cache_seq"));
						map.put(nbr, counter);
					} while (c.moveToNext());
				}
				c.close();
			}
		}
		return map;
	}

	/**
	 * replaceRow inserts or overwrites the row and stamps the current time, so the row reads as
	 * fresh for the next ten minutes.
	 */
	public void saveCounter(final String nbr, int viewCount, int shareCount) {
		this.counterLock.lock();
		try {
			ContentValues cv = new ContentValues();
			cv.put("book_cnt_cache_seq", nbr);
			cv.put("book_cnt_cache_like", viewCount);
			cv.put("book_cnt_cache_cmt", shareCount);
			cv.put("book_cnt_cache_tick", System.currentTimeMillis());
			this.replaceRow("book_cnt_cache_mstr", cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.counterLock.unlock();
		}
	}
	
	/**
	 * Leaves book_cnt_cache_tick unchanged, so freshness is unchanged; a number with no row
	 * updates nothing.
	 */
	public void updateCounter(final String nbr, int viewCount, int shareCount) {
		this.counterLock.lock();
		try {
			ContentValues cv = new ContentValues();
			cv.put("book_cnt_cache_like", viewCount);
			cv.put("book_cnt_cache_cmt", shareCount);	
			this.updateRow("book_cnt_cache_mstr", cv, "book_cnt_cache_seq=?",
					new String[] { nbr });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.counterLock.unlock();
		}
	}
	

	/**
	 * Changes only the comment count, leaving the like count and tick as they are.
	 */
	public void updateCommentCount(final String nbr, int shareCount) {
		this.counterLock.lock();
		try {
			ContentValues cv = new ContentValues();
			cv.put("book_cnt_cache_cmt", shareCount);
			this.updateRow("book_cnt_cache_mstr", cv, "book_cnt_cache_seq=?",
					new String[] { nbr });
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.counterLock.unlock();
		}
	}
	
}
