/*
 * Reads cached records from a CacheStore and exposes them as a cursor of column-name to value
 * pairs. loadFromStore reads one record, which is stored as a JSON array string, and splits it
 * into values. queryList and queryDetail instead fetch a list of row maps, and the caller steps
 * through them with moveNext, which swaps in each row's "data" list and "key". fetchColumns
 * supplies the column names, and getValue and toMap pair those names with the current values by
 * index. ofStatus builds a cursor that carries only a status, which isAvailable checks.
 */
package com.galnovio.wonderfie.cache;

import android.text.TextUtils;

import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CacheCursor {

    /**
     * 缓存状态
     */
    public enum CacheStatus {
        /**
         * 使用缓存
         */
        useCache,
        /**
         * 使用缓存，但需要更新数据
         */
        useCacheNeedRefresh,
        /**
         * 缓存字典已过期
         */
        dictExpire,
        /**
         * 请求成功
         */
        requestSuccess,
        /**
         * 请求失败
         */
        requestFailed,
        /**
         * 当前需要登录
         */
        needLogin,
        /**
         * 判断是否有权限时反馈没有权限
         */
        permissionDeny,
        /**
         * 网络连接失败
         */
        connectFailed,
        /**
         * 用户被踢出
         */
        kickOut,
        /**
         * 服务端错误
         */
        serverFailed,
        /**
         * 保留本地缓存
         */
        keepLocalCache,
        /**
         * 增量更新未完成
         */
        incrementNotFinish,
        /**
         * 增量更新完成
         */
        incrementFinish
    }

    /**
     * Raw JSON array text read from the "data" detail value; only loadFromStore sets it.
     */
    String rawData;
    /**
     * Row maps, each holding a "data" list of values and a "key"; only queryList and queryDetail
     * fill it, so it stays null for other cursors.
     */
    List<Map<String, Object>> rows;

    /**
     * 列
     */
    JSONArray columns;
    /**
     * 值
     */
    List<Object> values = new ArrayList<Object>();
    /**
     * 当前操作的结果条数
     */
    int count = 0;
    /**
     * Null for cursors made by ofStatus; getStore falls back lazily to CacheStore.getInstance.
     */
    CacheStore store;

    /**
     * Key of the current record, read from the "key" detail value in loadFromStore or from each
     * row in moveNext.
     */
    int cacheKey;

    /**
     * 当前列表中的位置
     */
    int position;

    /**
     * 当前列的名字
     */
    List<Object> columnNames;

    /**
     * Private, so instances come only from the static factories.
     */
    private CacheCursor(CacheStore pStore) {
        this.store = pStore;
    }

    /**
     * count becomes 1 when the stored data string is non-empty and 0 otherwise. position stays 0,
     * so moveNext returns false at once and never touches the null rows. A non-numeric "key" value
     * throws NumberFormatException out of this method. Values are split out only when column names
     * were found. A parse error is printed and keeps whatever elements were added before it; for
     * example "[3,\"a\"]" gives values [3, "a"].
     */
    public static CacheCursor loadFromStore(String pCacheKey, String pTable, String pField, CacheStore pStore) {
        CacheCursor self = new CacheCursor(pStore);
        self.fetchColumns(pTable, pField);

        self.rawData = self.getStore().getDetailValue("data", pCacheKey);
        if(!TextUtils.isEmpty(self.rawData)) {
            self.count = 1;
        } else {
            self.count = 0;
        }

        // 二次查询获取主键
        if (self.count == 1) {
            self.cacheKey = Integer.valueOf(self.getStore().getDetailValue("key", pCacheKey));
        }
        if (self.columns != null) {
            self.values = new ArrayList<Object>();
            Log.logDebug(CacheCursor.class, "m_rawRecord:" + self.rawData);
            if(!TextUtils.isEmpty(self.rawData)) {
                try {
                    JSONArray values = new JSONArray(self.rawData);
                    int iLen = values.length();
                    for(int i = 0; i < iLen; i++) {
                        self.values.add(values.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return self;
    }

    public static CacheCursor queryList(String pInputValues, String pCacheTable, String pDetailTable, boolean pAppend, int pCurPage, int pPageSize, CacheStore pStore) {
        CacheCursor self = new CacheCursor(pStore);
        self.fetchColumns(pCacheTable, pDetailTable);
        // Starts before the first row, so the first moveNext lands on row 0.
        self.position = -1;
        self.rows = self.getStore().getCacheList(pInputValues, pCacheTable, pDetailTable, pAppend, pCurPage, pPageSize);

        // getCacheList must return a non-null list, because size() is called on it directly.
        self.count = self.rows.size();
        return self;
    }

    public static CacheCursor queryDetail(String pCacheKey, String pCacheTable, String pDetailTable, CacheStore pStore) {
        CacheCursor self = new CacheCursor(pStore);
        self.fetchColumns(pCacheTable, pDetailTable);
        self.position = -1;
        // Loads the rows for one cache key, passing 0 for both trailing arguments.
        self.rows = self.getStore().getListByRequest(pCacheKey, pCacheTable, pDetailTable, 0, 0);

        self.count = self.rows.size();
        return self;
    }

    /**
     * No store and no columns, so getValue returns 0 and toMap yields only "key" 0.
     */
    public static CacheCursor ofStatus(CacheStatus pStatus, String pStoreId) {
        CacheCursor self = new CacheCursor(null);
        self.status = pStatus;
        return self;
    }

    public CacheStore getStore() {
        if(this.store == null) {
            this.store = CacheStore.getInstance();
        }
        return this.store;
    }

    /**
     * Each dictionary entry is itself a JSON array whose first element is the column name; for
     * example [["price",…],["qty",…]] gives ["price","qty"]. columnNames is reset to an empty list
     * before the null check. Failures are printed and not thrown.
     */
    public void fetchColumns(String pCacheTable, String pDetailTable) {
        try {
            columns = this.getStore().getDictColumns(pCacheTable, pDetailTable);
            columnNames = new ArrayList<Object>();
            if(columns == null) {
                return;
            }
            for(int i = 0; i < columns.length(); i++) {
                String name = ((JSONArray) columns.get(i)).getString(0);
                columnNames.add(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    CacheStatus status;

    public CacheStatus getStatus() {
        return status;
    }

    /**
     * Returns 0 when there are no columns, no values, an unknown name or an index past the values.
     * Otherwise it parses the value's text as an int. For example, with names ["price","qty"] and
     * values [12,"3"], getValue("qty") returns 3. Non-integer text throws NumberFormatException.
     */
    public int getValue(String pColName) {
        if(columns == null) {
            return 0;
        }
        if(values == null) {
            return 0;
        }
        int nPos = columnNames.indexOf(pColName);
        if(nPos == -1) {
            return 0;
        }
        if(nPos >= values.size()) {
            return 0;
        }
        if(values.size() == 0) {
            return 0;
        }
        return Integer.valueOf(values.get(nPos).toString());
    }

    /**
     * Moves forward only while the new position stays within [0, count). It replaces values with
     * the row's "data" list through an unchecked cast, and replaces cacheKey with the row's "key",
     * which defaults to 0.
     */
    public boolean moveNext() {
        boolean result = false;
        int newPosition = position + 1;
        if(newPosition >= 0 && newPosition < count) {
            position = newPosition;
            Map<String, Object> row = rows.get(position);
            values = (List<Object>) row.get("data");
            cacheKey = JsonUtils.getInt(row, "key", 0);
            result = true;
        }
        return result;
    }

    /**
     * "key" is always put. Each column name maps to the string of the value at the same index, so
     * values must hold at least as many entries as columnNames.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> pojo = new HashMap<String, Object>();
        pojo.put("key", cacheKey);
        if(columnNames == null || columnNames.size() == 0) {
            return pojo;
        }
        if(values == null || values.size() == 0) {
            return pojo;
        }
        for(int i = 0; i < columnNames.size(); i++) {
            pojo.put(String.valueOf(columnNames.get(i)), values.get(i).toString());
        }
        return pojo;
    }

    /**
     * Only requestSuccess, useCache and useCacheNeedRefresh count as having usable data.
     */
    public boolean isAvailable() {
        return status == CacheStatus.requestSuccess || status == CacheStatus.useCache || status == CacheStatus.useCacheNeedRefresh;
    }
}
