/*
 * Keeps push-notification alerts in the SQLite table apn_mstr, one set per member identified by
 * MemberSession's user number, and turns rows into NoticeItem objects. A single ReentrantLock
 * guards the insert, update and query methods; it must be reentrant because saveOrUpdateAlert
 * calls saveAlert while holding it. init creates the table, and saveOrUpdateAlert keeps one row
 * per type by updating an existing row instead of inserting. WHERE clauses are built by string
 * concatenation, with escapeSql applied to the type value.
 */
package com.galnovio.wonderfie.push.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class MessageStore extends BaseDao {

    final Lock lock = new ReentrantLock();

    /**
     * Maps one row to a NoticeItem; apn_isread 1 becomes true and any other value false.
     */
    private NoticeItem readItem(Cursor cursor) {
        NoticeItem noticeItem = new NoticeItem();
        noticeItem.seq = cursor.getInt(cursor.getColumnIndex("apn_seq"));
        cursor.getString(cursor.getColumnIndex("apn_mem_seq"));
        noticeItem.alert = cursor.getString(cursor.getColumnIndex("apn_alert"));
        cursor.getString(cursor.getColumnIndex("apn_category"));
        noticeItem.type = cursor.getString(cursor.getColumnIndex("apn_type"));
        cursor.getString(cursor.getColumnIndex("apn_req"));
        cursor.getString(cursor.getColumnIndex("apn_subtype"));
        noticeItem.time = cursor.getLong(cursor.getColumnIndex("apn_time"));
        noticeItem.read = cursor.getInt(cursor.getColumnIndex("apn_isread")) == 1;
        return noticeItem;
    }

    /** Doubles single quotes so the value can sit inside a quoted SQL literal. */
    private static String escapeSql(String value) {
        // Example: it's becomes it''s; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected void init() {
        // Upgrades by stored version: from below 100 it creates the table and records 100, the
        // next pass flips needsExec, and the pass after records 108 and stops. A store already
        // between 100 and 107 goes straight to 108; 108 or above skips the loop.
        int dbVersion = getDbVersion("apn_mstr");
        boolean needsExec = true;
        while (dbVersion < 108) {
            Log.logDebug((Class<?>) MessageStore.class, "version:" + dbVersion);
            if (needsExec) {
                if (dbVersion < 100) {
                    StringBuffer append = new StringBuffer().append("create table IF NOT EXISTS ").append("apn_mstr").append("(").append("apn_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
                    append.append("apn_mem_seq").append(" varchar NOT NULL default '',").append("apn_alert").append(" varchar NOT NULL default '',");
                    append.append("apn_category").append(" varchar NOT NULL default '',").append("apn_type").append(" varchar NOT NULL default '',");
                    append.append("apn_req").append(" varchar NOT NULL default '',").append("apn_subtype").append(" varchar NOT NULL default '',");
                    append.append("apn_time").append(" long not null default 0,").append("apn_isread").append(" int NOT NULL default 0)");
                    execSql(append.toString());
                    setDbVersion(100, "apn_mstr");
                    dbVersion = 100;
                } else {
                    needsExec = false;
                }
            } else {
                setDbVersion(108, "apn_mstr");
                break;
            }
        }
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Empty or missing alert text saves nothing. Type, request and subtype come from the short
     * keys T, R and ST, time is the current milliseconds, and apn_isread keeps its schema default
     * 0, so a new alert is unread.
     */
    public void saveAlert(JSONObject json) {
        this.lock.lock();
        try {
            String alert = JsonUtils.getString(json, "alert", "");
            if (!alert.isEmpty()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("apn_mem_seq", MemberSession.getInstance().getUserNbr());
                contentValues.put("apn_alert", alert);
                contentValues.put("apn_category", JsonUtils.getString(json, "category", ""));
                contentValues.put("apn_type", JsonUtils.getString(json, "T", ""));
                contentValues.put("apn_req", JsonUtils.getString(json, "R", ""));
                contentValues.put("apn_subtype", JsonUtils.getString(json, "ST", ""));
                contentValues.put("apn_time", Long.valueOf(System.currentTimeMillis()));
                insertRow("apn_mstr", contentValues);
                SQLiteDatabase.releaseMemory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Counts this member's rows of the given type without taking the lock; true when at least one
     * exists.
     */
    public boolean hasMessageOfType(String type) {
        return count2("apn_mstr", "apn_mem_seq='" + MemberSession.getInstance().getUserNbr() + "' and " + "apn_type" + "='" + escapeSql(type) + "'", null) != 0;
    }

    /**
     * Takes the highest apn_seq, the most recent insert, of type Main for the current member; null
     * when there is none or the query fails.
     */
    public NoticeItem getLatestMain() {
        this.lock.lock();
        NoticeItem noticeItem = null;
        try {
            Cursor query = query("apn_mstr", "*", "apn_mem_seq='" + MemberSession.getInstance().getUserNbr() + "' and apn_type='Main' order by apn_seq desc limit 0,1", null);
            if (query != null) {
                if (query.moveToFirst()) {
                    noticeItem = readItem(query);
                }
                query.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        SQLiteDatabase.releaseMemory();
        return noticeItem;
    }

    /**
     * Non-Main alerts come first, newest first, followed by Main alerts, also newest first.
     * Example: rows 1 Main, 2 Chat, 3 Main, 4 Chat give 4, 2, 3, 1. Returns null, not an empty
     * list, when neither query finds rows.
     */
    public List<NoticeItem> listOthers() {
        this.lock.lock();
        List<NoticeItem> arrayList = null;
        try {
            Cursor query = query("apn_mstr", "*", "apn_mem_seq='" + MemberSession.getInstance().getUserNbr() + "' and apn_type!='Main' order by apn_seq desc", null);
            if (query != null) {
                if (query.moveToFirst()) {
                    arrayList = new ArrayList<>();
                    do {
                        arrayList.add(readItem(query));
                    } while (query.moveToNext());
                } else {
                    arrayList = null;
                }
                query.close();
            } else {
                arrayList = null;
            }
            Cursor mainQuery = query("apn_mstr", "*", "apn_mem_seq='" + MemberSession.getInstance().getUserNbr() + "' and apn_type='Main' order by apn_seq desc", null);
            if (mainQuery != null) {
                if (mainQuery.moveToFirst()) {
                    if (arrayList == null) {
                        arrayList = new ArrayList<>();
                    }
                    do {
                        arrayList.add(readItem(mainQuery));
                    } while (mainQuery.moveToNext());
                }
                mainQuery.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        SQLiteDatabase.releaseMemory();
        return arrayList;
    }

    /**
     * Keeps one alert per type for the member: with no row of type T it inserts through saveAlert,
     * which can take the already-held lock because it is reentrant. Otherwise it overwrites every
     * matching row, refreshes the time and marks it unread again. Empty alert text changes
     * nothing.
     */
    public void saveOrUpdateAlert(JSONObject json) {
        this.lock.lock();
        try {
            String type = JsonUtils.getString(json, "T", "");
            if (!hasMessageOfType(type)) {
                saveAlert(json);
            } else {
                String alert = JsonUtils.getString(json, "alert", "");
                if (!alert.isEmpty()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("apn_alert", alert);
                    contentValues.put("apn_category", JsonUtils.getString(json, "category", ""));
                    contentValues.put("apn_req", JsonUtils.getString(json, "R", ""));
                    contentValues.put("apn_subtype", JsonUtils.getString(json, "ST", ""));
                    contentValues.put("apn_time", Long.valueOf(System.currentTimeMillis()));
                    contentValues.put("apn_isread", (Integer) 0);
                    updateRow("apn_mstr", contentValues, "apn_mem_seq='" + MemberSession.getInstance().getUserNbr() + "' and apn_type='" + escapeSql(type) + "'", null);
                    SQLiteDatabase.releaseMemory();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        SQLiteDatabase.releaseMemory();
    }
}
