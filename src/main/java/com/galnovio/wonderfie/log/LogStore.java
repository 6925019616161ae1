/*
 * Stores app log events in the SQLite table applog_mstr, and each instance serves both as a store
 * handle and as one loaded row. The constructor creates the table when it is missing. insert2 adds
 * a row. queryAll reads every row into new instances through fromCursor, and delete on such an
 * instance removes its row by seq. Database calls run under the instance's lock, and failures are
 * printed rather than thrown.
 */
package com.galnovio.wonderfie.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.manager.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LogStore {

    /**
     * Autoincrement row key, set only by fromCursor. It is 0 on a fresh instance, so delete there
     * matches no row because autoincrement keys start at 1.
     */
    private int seq;
    private String category;
    private String op;
    private String nbr;
    private String ref;
    /**
     * Guards the database calls made through this instance.
     */
    final Lock lock = new ReentrantLock();

    public LogStore() {
        SQLiteDatabase db = openDatabase();
        if (!DatabaseHelper.hasTable(db, "applog_mstr")) {
            final StringBuffer buffer=new StringBuffer();
            buffer.append("create table ").append("applog_mstr").append("(")
                    .append("applog_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("applog_cg").append(" varchar(50) NOT NULL default '',")
                    .append("applog_op").append(" varchar(50) NOT NULL default '',")
                    .append("applog_nbr").append(" varchar(50) NOT NULL default '',")
                    .append("applog_ref").append(" varchar(50) NOT NULL default ''")
                    .append(")");
            db.execSQL(buffer.toString());
            db.releaseMemory();
        }
    }

    private SQLiteDatabase openDatabase() {
        DatabaseHelper helper = DatabaseHelper.getInstance();
        return helper.getDatabase();
    }

    /**
     * Each row becomes a new LogStore, whose constructor repeats the table check.
     */
    private LogStore fromCursor(Cursor pCursor) {
        LogStore data = new LogStore();
        data.seq = pCursor.getInt(pCursor.getColumnIndex("applog_seq"));
        data.category = pCursor.getString(pCursor.getColumnIndex("applog_cg"));
        data.nbr = pCursor.getString(pCursor.getColumnIndex("applog_nbr"));
        data.op = pCursor.getString(pCursor.getColumnIndex("applog_op"));
        data.ref = pCursor.getString(pCursor.getColumnIndex("applog_ref"));
        return data;
    }

    /**
     * All four columns are NOT NULL, so a null argument makes the insert fail. That failure is
     * printed, not thrown.
     */
    public void insert2(String pCategory, String pOp, String pNumber, String pRef) {
        // 这里记录缓存
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("applog_cg", pCategory);
            values.put("applog_op", pOp);
            values.put("applog_nbr", pNumber);
            values.put("applog_ref", pRef);
            SQLiteDatabase db = openDatabase();
            db.insert("applog_mstr", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        // Called after the lock is released, so memory trimming does not hold up other callers.
        SQLiteDatabase.releaseMemory();
    }

    public void delete() {
        lock.lock();
        try {
            // The numeric seq is concatenated directly into the statement.
            String query = "delete from applog_mstr where applog_seq=" + seq;
            SQLiteDatabase db = openDatabase();
            db.execSQL(query);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        SQLiteDatabase.releaseMemory();
    }

    public String getCategory() {
        return category;
    }

    /**
     * Returns null rather than an empty list when there are no rows or the query fails.
     */
    public List<LogStore> queryAll() {
        List<LogStore> pojoList = null;
        lock.lock();
        try {
            SQLiteDatabase db = openDatabase();
            Cursor cursor = db.rawQuery("select * from applog_mstr", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    pojoList = new ArrayList<LogStore>();
                    do {
                        pojoList.add(fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        SQLiteDatabase.releaseMemory();
        return pojoList;
    }

    public String getNbr() {
        return nbr;
    }

    public String getOp() {
        return op;
    }

    public String getRef() {
        return ref;
    }
}
