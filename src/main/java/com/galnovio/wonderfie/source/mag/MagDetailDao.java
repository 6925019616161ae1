/*
 * Stores magazine page items in the SQLite table dlmagdetail_mstr and combines them with items
 * supplied by MagDetailSource. fetchMagDetail turns a cached "magDetail" request into a MagDetail
 * whose items come from the JSON "Rows" array. saveItems writes such items under a template seq,
 * and the list methods read them back through queryItems and readItemFromCursor. In the list
 * methods, a token that MagDetailSource answers is served from it, and only -9999 also appends
 * table rows limited by buildTempSeqWhere; any other token is read from the table by template seq.
 * Table reads and saveItems hold dbLock, which belongs to each instance, so it only orders calls
 * made on the same MagDetailDao object.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.cache.CacheCursor;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfie.sync.TickRequests;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagDetailDao extends BaseDao {

    /**
     * Requests the detail for magSeq through TickRequests.requestWithCache and returns null only
     * when no cursor comes back. The whole response map is kept in extras, including "Rows", so a
     * caller that stores extras must strip that key itself. Several fields are filled from
     * differently named keys: "DetailTick" goes to modifyTime, "DefaultTitles" to title,
     * "ShareMsgs" to path and "fsize" to createTime.
     */
    public static MagDetail fetchMagDetail(BaseActivity activity, int magSeq) {
        HashMap<String, String> param = new HashMap<>();
        param.put("MagSeq", String.valueOf(magSeq));
        CacheCursor cc = TickRequests.requestWithCache(activity, false, "magDetail", "wftpl", param);
        if (cc == null) {
            return null;
        }
        MagDetail detail = new MagDetail();
        detail.extras = cc.toMap();
        JsonUtils.getInt(detail.extras, "CategorySeq", 0);
        detail.name = JsonUtils.getString(detail.extras, "name", "");
        JsonUtils.getFloat(detail.extras, "price", 0.0F);
        detail.modifyTime = JsonUtils.getLong(detail.extras, "DetailTick", 0L);
        JsonUtils.getString(detail.extras, "detail", "");
        detail.title = JsonUtils.getString(detail.extras, "DefaultTitles", "");
        detail.path = JsonUtils.getString(detail.extras, "ShareMsgs", "");
        detail.createTime = JsonUtils.getLong(detail.extras, "fsize", 0L);
        JsonUtils.getInt(detail.extras, "FixYn", 0);
        JSONArray ja;
        try {
            // When "Rows" is missing or is not a JSON array, the constructor throws JSONException,
            // which is caught below. The detail is still returned, but items is not assigned here.
            ja = new JSONArray(JsonUtils.getString(detail.extras, "Rows", ""));
            int len = ja.length();
            // An empty array also leaves items unassigned, so callers get whatever MagDetail holds
            // by default rather than an empty list.
            if (len > 0) {
                detail.items = new ArrayList<>();
                MagDetailItem item;
                JSONObject row;
                for (int i = 0; i < len; i++) {
                    item = new MagDetailItem();
                    row = ja.getJSONObject(i);
                    // Only CoverYn == 1 marks a page as flipped; 0, a missing key or any other
                    // number gives false.
                    item.flipped = JsonUtils.getInt(row, "CoverYn", 0) == 1;
                    item.cover = JsonUtils.getString(row, "img_s", "");
                    item.leftImage = JsonUtils.getString(row, "img_bg", "");
                    item.rightImage = JsonUtils.getString(row, "img_front", "");
                    String s = JsonUtils.getString(row, "position", "");
                    item.positions = TemplateObject.parseImagePostion(s);

                    // texts and layers are parsed only when their keys are present; otherwise
                    // those item fields keep their defaults.
                    if(row.has("texts")){
                        item.texts = MagDetail.parseTexts(row.getString("texts"));
                    }

                    if(row.has("layers")){
                        item.layers = MagDetail.parseLayers(row.getString("layers"));
                    }

                    detail.items.add(item);
                }
            }
        } catch (JSONException e) {
            // A bad row partway through the array stops the loop. Items parsed before it stay in
            // detail.items.
            e.printStackTrace();
        }
        return detail;
    }

    /**
     * Negative seqs are served by MagDetailSource. Non-negative seqs are matched against the
     * table's primary key, and the result is null when no row matches or the query throws. A fresh
     * dao is created, so the lock taken here is not shared with any other instance.
     */
    public static MagDetailItem loadMagDetailItem(int seq){
        MagDetailItem item = null;
        if(seq<0){
            item = MagDetailSource.getDetailItem(seq);
        }else {
            MagDetailDao dao = new MagDetailDao();
            dao.dbLock.lock();
            try {
                Cursor c = dao.query(MAG_DETAIL_MSTR, "*",
                        DLMAGDETAIL_SEQ + "=" + seq, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        item = dao.readItemFromCursor(c);
                        c.close();
                        // Returning from inside try still runs the finally block, so the lock is
                        // released. releaseMemory below is reached only on the not-found path.
                        return item;
                    }
                    c.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally {
                dao.dbLock.unlock();
            }
            SQLiteDatabase.releaseMemory();
        }
        return item;
    }

    /**
     * One lock per instance. It serialises queryItems and saveItems on this object only.
     */
    final Lock dbLock = new ReentrantLock();

    /**
     * Rebuilds an item from the current cursor row. pageNumber takes the row's autoincrement key.
     * The position, text and layer columns hold the JSON strings that saveItems wrote and are
     * parsed back with the matching TemplateObject and MagDetail helpers.
     */
    private MagDetailItem readItemFromCursor(Cursor c){
        MagDetailItem item = new MagDetailItem();
        item.pageNumber = c.getInt(c.getColumnIndex(DLMAGDETAIL_SEQ));
        item.flipped = c.getInt(c.getColumnIndex(DLMAGDETAIL_COVERYN))==1;
        item.leftImage = c.getString(c.getColumnIndex(DLMAGDETAIL_IMG_BG));
        item.rightImage = c.getString(c.getColumnIndex(DLMAGDETAIL_IMG_FRONT));
        item.cover = c.getString(c.getColumnIndex(DLMAGDETAIL_THUMB));
        item.positions = TemplateObject.parseImagePostion(c.getString(c.getColumnIndex(DLMAGDETAIL_POSITION)));
        item.texts = MagDetail.parseTexts(c.getString(c.getColumnIndex(DLMAGDETAIL_TEXTS)));
        item.layers = MagDetail.parseLayers(c.getString(c.getColumnIndex(DLMAGDETAIL_LAYERS)));
        return item;
    }

    // where clause limiting rows to downloaded, non-fixed magazine templates
    private String buildTempSeqWhere() {
        // Produces a clause such as "dlmagdetail_temp_seq in (12,15)" when templates 12 and 15
        // qualify. A missing FixYn counts as 0 and so qualifies. When nothing qualifies, the
        // result stays empty and callers must test for that before appending it.
        String wc = "";
        // Lists downloaded templates of type 4 from DownloadDao.
        List<TemplateObject> temps = new DownloadDao().listByType(4);
        if (temps.size() > 0) {
            for (TemplateObject to : temps) {
                int fixYn = JsonUtils.getInt(to.getRowData(), "FixYn", 0);
                if (fixYn == 0) {
                    if (TextUtils.isEmpty(wc)) {
                        wc = new StringBuilder(DLMAGDETAIL_TEMP_SEQ).append(" in (")
                                .append(to.getSeq()).toString();
                    } else {
                        wc = new StringBuilder(wc).append(",")
                                .append(to.getSeq()).toString();
                    }
                }
            }
            // The closing parenthesis is added only if at least one seq opened the list.
            if (!TextUtils.isEmpty(wc)) {
                wc = new StringBuilder(wc).append(")").toString();
            }
        }
        Log.logDebug(MagDetailDao.class, "get wc:" + wc);
        return wc;
    }

    /**
     * The result is ordered as follows: a blank header item when needCover is set, then
     * MagDetailSource's items for the token, then table rows. A null answer from MagDetailSource
     * means the token is treated as a template seq and read from the table instead. The returned
     * list is never null, though it may be empty.
     */
    private List<MagDetailItem> queryItemsByTemp(int token, boolean needCover) {
        List<MagDetailItem> retList = new ArrayList<>();
        if (needCover) {
            retList.add(MagDetailSource.getBlankItem());
        }
        List<MagDetailItem> list = MagDetailSource.getAllItems(token);
        if (list != null) {
            retList.addAll(list);
            // Only this token also pulls table rows from the downloaded templates selected by
            // buildTempSeqWhere.
            if (token == -9999) {
                list = queryItems(buildTempSeqWhere());
                if (list != null) {
                    retList.addAll(list);
                }
            }
        } else {
            list = queryItems(DLMAGDETAIL_TEMP_SEQ + "=" + token);
            if (list != null) {
                retList.addAll(list);
            }
        }
        return retList;
    }

    /**
     * Returns null, not an empty list, when no row matches or the query throws, so every caller
     * null-checks the result.
     */
    private List<MagDetailItem> queryItems(String selection) {
        List<MagDetailItem> result = null;
        Cursor c;
        dbLock.lock();
        try {
            c = query(MAG_DETAIL_MSTR, "*", selection, null);
            if (c != null) {
                if(c.moveToFirst()){
                    result = new ArrayList<>();
                    MagDetailItem item;
                    do {
                        item = readItemFromCursor(c);
                        result.add(item);
                    }while(c.moveToNext());
                }
                c.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            dbLock.unlock();
        }
        SQLiteDatabase.releaseMemory();
        return result;
    }

    /**
     * URL paths are mapped to their cache file under FileStorage.magTempDir before deletion, and
     * plain paths are used as given. Empty paths and files that do not exist are skipped without
     * error.
     */
    private void deleteLocalFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        if (URLUtil.isValidUrl(path)) {
            path = FileStorage.getUrlCachePath(FileStorage.magTempDir(), path);
        }

        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Same as listItems, with MagDetailSource's blank item placed at index 0.
     */
    public List<MagDetailItem> listItemsWithHeader(int tempSeq) {
        return queryItemsByTemp(tempSeq, true);
    }

    public List<MagDetailItem> listItems(int tempSeq) {
        return queryItemsByTemp(tempSeq, false);
    }

    private static final String MAG_DETAIL_MSTR = "dlmagdetail_mstr";
    private static final String DLMAGDETAIL_SEQ = "dlmagdetail_seq";
    private static final String DLMAGDETAIL_THUMB = "dlmagdetail_thumb";
    private static final String DLMAGDETAIL_IMG_BG = "dlmagdetail_img_bg";
    private static final String DLMAGDETAIL_IMG_FRONT = "dlmagdetail_img_front";
    private static final String DLMAGDETAIL_POSITION = "dlmagdetail_position";
    private static final String DLMAGDETAIL_COVERYN = "dlmagdetail_coveryn";
    private static final String DLMAGDETAIL_TEMP_SEQ = "dlmagdetail_temp_seq";
    private static final String DLMAGDETAIL_TEXTS = "dlmagdetail_texts";
    private static final String DLMAGDETAIL_LAYERS = "dlmagdetail_layers";

    @Override
    protected void init() {
        StringBuffer sql;
        // Each step below records its version as soon as it succeeds, so a later run resumes at
        // the next step. For example, a stored 103 only adds the layers column and then records
        // 108. A stored 108 or higher skips all steps.
        int version = getDbVersion(MAG_DETAIL_MSTR);
        // upgrade the table step by step up to version 108
        if (version < 108) {
            Log.logDebug(MagDetailDao.class, "version:" + version);
            if (version < 100) {
                sql = new StringBuffer()
                        .append("create table IF NOT EXISTS ")
                        .append(MAG_DETAIL_MSTR).append("(")
                        .append(DLMAGDETAIL_SEQ).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                        .append(DLMAGDETAIL_TEMP_SEQ).append(" int not null default 0,")
                        .append(DLMAGDETAIL_THUMB).append(" varchar NOT NULL default '',")
                        .append(DLMAGDETAIL_IMG_BG).append(" varchar NOT NULL default '',")
                        .append(DLMAGDETAIL_IMG_FRONT).append(" varchar NOT NULL default '',")
                        .append(DLMAGDETAIL_POSITION).append(" varchar NOT NULL default '',")
                        .append(DLMAGDETAIL_COVERYN).append(" int NOT NULL default 0").append(" )");
                execSql(sql.toString());
                setDbVersion(100, MAG_DETAIL_MSTR);
                version = 100;
                Log.logDebug(MagDetailDao.class, "version:" + version);
            }
            if (version < 103) {
                sql = new StringBuffer()
                        .append("alter table ").append(MAG_DETAIL_MSTR).append(" add column ")
                        .append(DLMAGDETAIL_TEXTS).append(" varchar NOT NULL default ''");
                execSql(sql.toString());
                setDbVersion(103, MAG_DETAIL_MSTR);
                version = 103;
            }
            if (version < 107) {
                sql = new StringBuffer()
                        .append("alter table ").append(MAG_DETAIL_MSTR).append(" add column ")
                        .append(DLMAGDETAIL_LAYERS).append(" varchar NOT NULL default ''");
                execSql(sql.toString());
                setDbVersion(107, MAG_DETAIL_MSTR);
                version = 107;
            }
            Log.logDebug(MagDetailDao.class, "version:" + version);
            // 108 is recorded after the 107 step with no schema change of its own.
            setDbVersion(108, MAG_DETAIL_MSTR);
        }
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Inserts one row per item under tempSeq and does nothing for a null or empty list. The
     * ContentValues object is reused, which is sound because every column is put again for each
     * item. The String casts require the image fields to hold Strings; otherwise the exception is
     * caught and the remaining items are not inserted.
     */
    public void saveItems(int tempSeq, List<MagDetailItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        dbLock.lock();
        try {
            ContentValues cv = new ContentValues();
            cv.put(DLMAGDETAIL_TEMP_SEQ, tempSeq);
            int size = items.size();
            MagDetailItem item;
            for (int i = 0; i < size; i++) {
                item = items.get(i);
                cv.put(DLMAGDETAIL_COVERYN, item.flipped ? 1 : 0);
                cv.put(DLMAGDETAIL_IMG_BG, (String) item.leftImage);
                cv.put(DLMAGDETAIL_IMG_FRONT, (String) item.rightImage);
                cv.put(DLMAGDETAIL_THUMB, (String) item.cover);
                cv.put(DLMAGDETAIL_POSITION, TemplateObject.parse2JsonArray(item.positions).toString());
                cv.put(DLMAGDETAIL_TEXTS, MagDetail.textsToJson(item.texts).toString());
                cv.put(DLMAGDETAIL_LAYERS, MagDetail.layersToJson(item.layers).toString());

                insertRow(MAG_DETAIL_MSTR, cv);
            }
            SQLiteDatabase.releaseMemory();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            dbLock.unlock();
        }
    }

    /**
     * Gathers items with the header included, deletes each item's left, right and cover files, and
     * then deletes the table rows for tempSeq. The files are removed first because their paths are
     * read from those rows. Items MagDetailSource returns for the token are included in the file
     * deletion too.
     */
    public void deleteItemsByTemp(int tempSeq){
        List<MagDetailItem> items = queryItemsByTemp(tempSeq, true);
        int size = items.size();
        MagDetailItem item;
        for (int i = 0; i < size; i++) {
            item = items.get(i);
            deleteLocalFile(String.valueOf(item.leftImage));
            deleteLocalFile(String.valueOf(item.rightImage));
            deleteLocalFile(String.valueOf(item.cover));
        }
        delete2(MAG_DETAIL_MSTR, DLMAGDETAIL_TEMP_SEQ + "=" + tempSeq, null);
    }

    /**
     * Mirrors queryItemsByTemp with a cover filter (COVERYN=1). For -9999, table rows are added
     * into the very list MagDetailSource returned. With no qualifying templates, every cover row
     * in the table is appended. The table branch can return null.
     */
    public List<MagDetailItem> listCoverItems(final int tempSeq) {
        List<MagDetailItem> l = MagDetailSource.getCoverItems(tempSeq);
        if (l != null) {
            if (tempSeq == -9999) {
                String wc = buildTempSeqWhere();
                List<MagDetailItem> dbItems;
                if (!TextUtils.isEmpty(wc)) {
                    dbItems = queryItems(DLMAGDETAIL_COVERYN + "=1" + " and " + wc);
                } else {
                    dbItems = queryItems(DLMAGDETAIL_COVERYN + "=1");
                }
                if (dbItems != null) {
                    l.addAll(dbItems);
                }
            }
        } else {
            l = queryItems(DLMAGDETAIL_TEMP_SEQ + "=" + tempSeq
                    + " and " + DLMAGDETAIL_COVERYN + "=1");
        }
        return l;
    }

    /**
     * Same logic as listCoverItems, but selecting rows with COVERYN=0.
     */
    public List<MagDetailItem> listNonCoverItems(final int tempSeq) {
        List<MagDetailItem> l = MagDetailSource.getInsideItems(tempSeq);
        if (l != null) {
            if (tempSeq == -9999) {
                String wc = buildTempSeqWhere();
                List<MagDetailItem> dbItems;
                if (!TextUtils.isEmpty(wc)) {
                    dbItems = queryItems(DLMAGDETAIL_COVERYN + "=0" + " and " + wc);
                } else {
                    dbItems = queryItems(DLMAGDETAIL_COVERYN + "=0");
                }
                if (dbItems != null) {
                    l.addAll(dbItems);
                }
            }
        } else {
            l = queryItems(DLMAGDETAIL_TEMP_SEQ + "=" + tempSeq
                    + " and " + DLMAGDETAIL_COVERYN + "=0");
        }
        return l;
    }
}
