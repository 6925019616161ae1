/*
 * Wraps the shared SQLiteDatabase, fetched again from the DatabaseHelper singleton on every call.
 * It offers helpers that build select, count and max queries as SQL text, and passes insert,
 * replace, update and delete straight to SQLiteDatabase. Subclasses supply init(), which runs once
 * for each construction under a lock that all instances share. Per-table schema versions are kept
 * in the app's data SharedPreferences under a key built from the table name, with 0 as the
 * default.
 */
package com.galnovio.wonderfie.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.DatabaseHelper;

/**
 * The Class BaseDao.
 */
public abstract class BaseDao {

	/**
	 * Static, so every subclass instance uses this one lock and no two DAO constructors run init()
	 * at the same time.
	 */
	private static Object lock = new Object();
	/**
	 * Instantiates a new base dao.
	 */
	public BaseDao() {
		// init() runs from the base constructor before the subclass's own field initializers have
		// run, so an override must not depend on those fields.
		synchronized (lock) {
			init();
		}
	}

	/**
	 * 计算符合条件的记录数
	 * 
	 * @return
	 */
	public int count2(String tableName, String where, String[] args) {
		StringBuffer sql = new StringBuffer();
		sql.append("select count(*) from ").append(tableName);
		// The always-true 1=1 lets the optional condition be appended with " and " in every case.
		// For example, where "age > ?" gives "select count(*) from t where 1=1 and age > ?".
		sql.append(" where 1=1");
		if (!TextUtils.isEmpty(where))
			sql.append(" and ").append(where);

		String log = sql.toString();
		Log.logError(getClass(), log);

		Cursor c = getDatabase().rawQuery(log, args);
		// Stays 0 when the cursor is null or has no row.
		int count = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
		}
		// Asks SQLite to give back heap memory it can spare after the query.
		SQLiteDatabase.releaseMemory();
		return count;
	}

	/**
	 * 删除指定条件的记录2<br/>
	 * where为空，则清空该表记录
	 */
	public void delete2(String tableName, String where, String[] args) {

		SQLiteDatabase db = getDatabase();
		db.delete(tableName, where, args);
	}

	/**
	 * 执行语句
	 */
	public void execSql(String sql) {

		getDatabase().execSQL(sql);
		Log.logError(getClass(), sql);

	}

	/**
	 * 获取数据库实例
	 */
	protected SQLiteDatabase getDatabase() {

		return DatabaseHelper.getInstance().getDatabase();
	}

	/**
	 * 获取版本号<br/>
	 * 本地没有版本号时返回0
	 */
	public int getDbVersion(String tableName) {

		// The key for table "user" is "wf_db_user_version".
		return WFApp.getInstance().getDataPreferences().getInt("wf_db_" + tableName + "_version", 0);
	}

	protected abstract void init();

	/**
	 * 插入一条数据
	 */
	public int insertWithMaxId(String tableName, ContentValues cValues, boolean excuteInSync, String fieldID) {

		// Returns -1 when excuteInSync is false. Otherwise it returns the column maximum after the
		// insert, read by a separate query rather than from insert()'s return value.
		int id = -1;
		SQLiteDatabase db = getDatabase();
		db.insert(tableName, null, cValues);
		if (excuteInSync) {
			id = queryMax(tableName, fieldID);
		}
		return id;
	}
	
	public void insertRow(String tableName, ContentValues cValues) {

		SQLiteDatabase db = getDatabase();
		db.insert(tableName, null, cValues);
	}

	/**
	 * 查询最大值
	 */
	public int queryMax(String tableName, String fieldId) {

		// Stays 0 if the cursor is null or has no first row.
		int id = 0;
		String log = "select max(" + fieldId + ") from " + tableName;
		Cursor c = getDatabase().rawQuery(log, null);
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			c.close();
		}
		return id;
	}

	/**
	 * 查询数据
	 */
	public Cursor query(String tableName, String fields, String where, String[] args) {

		String log = (new StringBuffer()).append("select ").append(fields).append(" from ").append(tableName).append(" where 1=1").toString();
		if (!TextUtils.isEmpty(where))
			log = log + " and " + where;

		Log.logError(getClass(), log);
		// The caller owns the returned cursor and must close it.
		Cursor c = getDatabase().rawQuery(log, args);
		return c;
	}

	/**
	 * 查询数据<br/>
	 * orderBy不需要加入order by，如:time desc
	 */
	public Cursor queryOrdered(String tableName, String fields, String where, String[] args, String orderBy) {

		String log = (new StringBuffer()).append("select ").append(fields).append(" from ").append(tableName).append(" where 1=1").toString();
		if (!TextUtils.isEmpty(where))
			log = log + " and " + where;
		// orderBy is appended after the where condition, so "time desc" gives "... where 1=1 and
		// x=? order by time desc".
		if (!TextUtils.isEmpty(orderBy))
			log = log + " order by " + orderBy;
		Log.logError(getClass(), log);
		Cursor c = getDatabase().rawQuery(log, args);
		return c;
	}

	/**
	 * 替换一条数据
	 */
	public void replaceRow(String tableName, ContentValues cValues) {

		SQLiteDatabase db = getDatabase();
		db.replace(tableName, null, cValues);
	}

	/**
	 * 设置版本号
	 */
	public void setDbVersion(int version, String tableName) {

		SharedPreferences sp = WFApp.getInstance().getDataPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("wf_db_" + tableName + "_version", version);
		// commit() writes synchronously, so the new version is stored before this method returns.
		editor.commit();
	}

	/**
	 * 更新一条数据
	 */
	public void updateRow(String tableName, ContentValues cValues, String whereClause, String[] whereArgs) {

		SQLiteDatabase db = getDatabase();
		db.update(tableName, cValues, whereClause, whereArgs);
	}

}
