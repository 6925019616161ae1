/*
 * Keeps downloaded templates in the "downloaded_mstr" SQLite table, one row per save with the
 * template's seq, type, member number, time, and row data as JSON text. init creates the table and
 * records its version. save inserts a row and sends analytics and log events. find and listByType
 * rebuild TemplateObjects through FontHelper.createTemplateObject, setRowData and parseData.
 */
package com.galnovio.wonderfie.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log.AppLogger;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.Analytics;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.source.font.FontHelper;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDao extends BaseDao {
    final static String tableName = "downloaded_mstr";
    final static String field_seq = "downloaded_seq";
    final static String field_type = "downloaded_type";
    final static String field_mem_seq = "downloaded_mem_seq";
    final static String field_time = "downloaded_time";
    final static String field_data = "downloaded_data";
    // seq of the saved template
    final static String field_temp_seq = "downloaded_temp_seq";

    /**
     * The lock belongs to one DAO instance. PluginHandler builds a new DownloadDao per call, so
     * separate instances do not share it.
     */
    final Lock downloadLock = new ReentrantLock();

    /**
     * Trace from version 0: the first pass creates the table and records 100; the second pass, at
     * 100, sets firstCreate false; the third records 108 and exits. Starting anywhere from 100 to
     * 107 takes two passes to reach 108, and 108 or above skips the loop.
     */
    @Override
    protected void init() {
        int version = getDbVersion(tableName);
        boolean firstCreate = true;

        while (version < 108) {
            Log.logDebug(DownloadDao.class, "version:" + version);
            if (firstCreate) {
                if (version < 100) {
                    // create new table
                    StringBuffer createSql = new StringBuffer();
                    // IF NOT EXISTS leaves an existing table intact even when its recorded version
                    // is below 100.
                    createSql.append("create table IF NOT EXISTS ").append(tableName).append("(")
                            .append(field_seq).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                            .append(field_temp_seq).append(" int not null default 0,")
                            .append(field_type).append(" int not null default 0,")
                            .append(field_mem_seq).append(" varchar NOT NULL default '',")
                            .append(field_time).append(" long not null default 0,")
                            .append(field_data).append(" text NOT NULL default '')");
                    execSql(createSql.toString());
                    version = 100;
                    setDbVersion(version, tableName);
                    continue;
                }
                firstCreate = false;
                continue;
            }
            setDbVersion(108, tableName);
            break;
        }

        SQLiteDatabase.releaseMemory();
    }

    public void save(TemplateObject data) {
        downloadLock.lock();

        int type = data.getTempType();
        try {
            ContentValues cv  = new ContentValues();
            // Every save inserts a new row, so saving the same template twice leaves two rows and
            // find returns the first.
            cv.put(field_temp_seq, data.getSeq());
            cv.put(field_mem_seq, MemberSession.getInstance().getUserNbr());
            cv.put(field_time, System.currentTimeMillis());
            cv.put(field_type, type);
            JSONObject jsonObject = JsonUtils.mapToJsonObject(data.getRowData());
            cv.put(field_data, jsonObject.toString());
            insertRow(tableName, cv);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed insert returns here, so no analytics event is sent.
            return;
        } finally {
            downloadLock.unlock();
        }

        SQLiteDatabase.releaseMemory();

        String category = WFApp.getInstance().getString(R.string.ga_template_scene);
        // Type 4 is reported under the magazine category; every other type is reported under
        // scene.
        if (type == 4) {
            category = WFApp.getInstance().getString(R.string.ga_template_magazine);
        }
        // Example: seq 12 with the name "Spring" gives the label "12:Spring".
        String label = "" + data.getSeq() + ":" + data.getName();
        Analytics.getInstance().sendEvent(category, WFApp.getInstance().getString(R.string.ga_template_download), label, null);
        AppLogger.getInstance().recordEvent("tpl", "dl", label, "");
    }

    /**
     * Matches on template seq and type. Returns null when no row matches or the query throws.
     */
    public TemplateObject find(int seq, int type) {
        TemplateObject instance = null;
        downloadLock.lock();
        try {
            Cursor c = query(tableName, "*", field_temp_seq + "=? and " + field_type + "=?", new String[]{String.valueOf(seq), String.valueOf(type)});
            if (null != c) {
                if (c.getCount() > 0 && c.moveToFirst()) {
                    instance = parseCursor(c);
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            downloadLock.unlock();
        }
        SQLiteDatabase.releaseMemory();
        return instance;
    }

    /**
     * Returns null when the type has no TemplateObject class or the stored text is not valid JSON.
     * A key that fails to read is skipped and the rest are kept.
     */
    private TemplateObject parseCursor(Cursor cursor) {
        int type = cursor.getInt(cursor.getColumnIndex(field_type));
        String data = cursor.getString(cursor.getColumnIndex(field_data));
        try {
            JSONObject json = new JSONObject(data);
            TemplateObject instance = FontHelper.createTemplateObject(type);
            if (null != instance) {
                HashMap<String, Object> rowData = new HashMap<>();
                for (Iterator iterator = json.keys(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    try {
                        rowData.put(key, json.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                instance.setRowData(rowData);
                instance.parseData();
                return instance;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<TemplateObject> listByType(int type) {
        List<TemplateObject> list = new ArrayList<>();
        downloadLock.lock();
        try {
            // The type is an int joined straight into the WHERE clause, so no selection arguments
            // are needed.
            Cursor c = query(tableName, "*", new StringBuffer().append(field_type).append("=").append(type).toString(), null);
            if (null != c) {
                if (c.moveToFirst()) {
                    do {
                        TemplateObject instance = parseCursor(c);
                        // A row that parseCursor cannot rebuild is added as a null entry.
                        list.add(instance);
                    } while (c.moveToNext());
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            downloadLock.unlock();
        }
        SQLiteDatabase.releaseMemory();
        return list;
    }

    /**
     * Uses the same seq and type match as find(), without taking downloadLock.
     */
    public boolean exists(TemplateObject object) {
        long count = count2(tableName, field_temp_seq + "=? and " + field_type + "=?", new String[]{String.valueOf(object.getSeq()), String.valueOf(object.getTempType())});
        return count > 0;
    }
}
