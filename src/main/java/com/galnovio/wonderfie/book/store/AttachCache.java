/*
 * Copies attachment files into a private storage folder and records each source path in the
 * attach_det table, so each file gets a numeric seq and a cache name "<seq><ext>". cacheFile
 * registers a path and copies it once, and getCachedFile maps a cache name back to a file, copying
 * it again from the recorded source path when the copy is gone. attachLock guards the table
 * lookups and inserts, and getInstance returns the one instance built lazily by the holder class.
 */
package com.galnovio.wonderfie.book.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.image.FileStorage;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AttachCache extends BaseDao {

	private final Lock attachLock = new ReentrantLock();

	/**
	 * Takes the text from the last dot on, e.g. "/x/pic.png" gives ".png"; null, empty, no dot or
	 * a trailing dot as in "pic." give "".
	 */
	private String extensionOf(String path) {
		if (path != null && path.length() > 0) {
			int pos = path.lastIndexOf('.');
			if (pos > -1 && pos < path.length() - 1) {
				return path.substring(pos);
			}
		}
		return "";
	}

	public static AttachCache getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	protected void init() {
		// On a fresh install the loop runs once: it creates the table, stores version 100 and
		// exits; at 100 or above it is skipped.
		int dbVersion = this.getDbVersion("attach_det");
		while (dbVersion < 100) {
			if (dbVersion < 100) {
				dbVersion = 100;
				String sql = "create table IF NOT EXISTS attach_det("
						+ "attach_seq INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "attach_path varchar NOT NULL default ''" + ")";
				this.execSql(sql);
			}
			this.setDbVersion(dbVersion, "attach_det");
		}
		SQLiteDatabase.releaseMemory();
	}

	/**
	 * Returns the cache name "<seq><ext>". A path already recorded reuses its seq and is not
	 * copied again. attachLock keeps two callers from adding the same path twice.
	 */
	public String cacheFile(final String path) {
		this.attachLock.lock();
		// Zero means "not recorded yet", since AUTOINCREMENT seqs start at 1.
		int newSeq = 0;
		Cursor c = query("attach_det", "attach_seq", "attach_path=?",
				new String[] { path });
		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				newSeq = c.getInt(c.getColumnIndex("attach_seq"));
			}
		}
		if (c != null) {
			c.close();
		}
		if (newSeq == 0) {
			ContentValues cv = new ContentValues();
			cv.put("attach_path", path);
			newSeq = insertWithMaxId("attach_det", cv, true, "attach_seq");

			// The copy is named storage path 2 plus seq plus extension, e.g. seq 7 for
			// "/x/pic.png" gives "<storage>7.png", the same name returned below.
			String cachedFile = BookDatabase.getStoragePath(2)
					+ newSeq
					+ extensionOf(path);
			String sourceFile = new File(path).getAbsolutePath();
			FileStorage.copyFile(sourceFile, cachedFile);
			
			SQLiteDatabase.releaseMemory();
		}
		this.attachLock.unlock();
		return String.valueOf(newSeq) + extensionOf(path);
	}

	public String getCachedFile(String attachSeq) {
		// The cache name is tried as a file first, so an existing copy needs no database access.
		String cachedFile = BookDatabase.getStoragePath(2) + attachSeq;
		if (new File(cachedFile).isFile()) {
			return cachedFile;
		}

		// The extension is cut off to get the seq, e.g. "7.png" gives "7"; a name without a dot is
		// used whole.
		String seq = attachSeq;
		if (seq != null && seq.length() > 0) {
			int pos = seq.lastIndexOf('.');
			if (pos > -1 && pos < seq.length()) {
				seq = seq.substring(0, pos);
			}
		}

		this.attachLock.lock();
		String filePath = null;
		Cursor c = query("attach_det", "attach_path", "attach_seq=?",
				new String[] { seq });
		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				filePath = c.getString(c.getColumnIndex("attach_path"));
			}
		}
		if (c != null) {
			c.close();
		}
		this.attachLock.unlock();
		// An unknown seq gives "" rather than null.
		if (filePath == null) {
			return "";
		}
		// The copy from the recorded source runs outside the lock.
		FileStorage.copyFile(filePath, cachedFile);
		return cachedFile;
	}

	private static class InstanceHolder {
		private static AttachCache instance = new AttachCache();
	}
}
