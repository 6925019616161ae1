/*
 * Gives the app one shared handle to its private "local.db" SQLite file, opened on first use, and
 * a static check for whether a named table exists.
 */
package com.galnovio.wonderfie.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log2.Log;

public class DatabaseHelper {

	private SQLiteDatabase database;

	private DatabaseHelper() {}

	/**
	 * 数据库是否存在此表
	 * @param sqLiteDatabase
	 * @param tableName
	 * @return true 此表存在
	 */
	public static boolean hasTable(SQLiteDatabase sqLiteDatabase, String tableName) {
		boolean result = false;
		// sqlite_master lists schema objects, so counting rows of type 'table' with this name
		// gives 0 or 1; a warning is logged in either case.
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT COUNT(*) FROM sqlite_master where type='table' and name=?",
				new String[] { String.valueOf(tableName) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
					Log.logWarning(DatabaseHelper.class, "has table:" + tableName);
				}
			}
			cursor.close();
		}
		if (!result) {
			Log.logWarning(DatabaseHelper.class, "no table:" + tableName);
		}
		return result;
	}

	/**
	 * The holder class, and so the instance, is initialised only on the first getInstance call,
	 * and JVM class initialisation makes this happen once.
	 */
	private static class SingletonHolder {
		private static final DatabaseHelper instance = new DatabaseHelper();
	}

	public static DatabaseHelper getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Synchronized so that concurrent first calls open the file only once; the handle is then
	 * cached.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (database == null) {
			database = WFApp.getInstance().openOrCreateDatabase("local.db",
					Context.MODE_PRIVATE, null);
		}
		return database;
	}
}
