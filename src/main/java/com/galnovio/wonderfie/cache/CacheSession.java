/*
 * Caches server responses for one request, choosing a detail path (one stored value) or a list
 * path (rows, optionally pulled page by page) from dictionary flags kept in CacheStore. A session
 * is built through create or createIncremental. Both add paging, version and last-tick parameters
 * and derive uniqueKey, the request signature under which cached rows and ticks are stored. load
 * and loadCachedOrFetch decide between the stored copy and the network, and fetch interprets the
 * server's RetCode once sendRequest has run. inform2, syncTick and fetch compare a server-wide
 * tick with the one saved locally and call WFApp's clearCache when the server's is larger.
 */
package com.galnovio.wonderfie.cache;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.cache.CacheCursor.CacheStatus;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheSession {

    /**
     * Chooses between the list and detail branches in fetch and getCachedResult; the factory sets
     * it and applyFlags can overwrite it.
     */
    CacheType cacheType;
    String cacheName;
    String cacheKey;
    HttpRequest request;
    /**
     * Allows one automatic resend when the server reports an expired dictionary (RetCode 2); fetch
     * clears it after that resend, so a second expiry returns dictExpire instead of looping.
     */
    boolean retryOnExpire = true;
    /**
     * is incremental?
     */
    private boolean incremental = false;
    /**
     * same as unique identifier
     */
    String uniqueKey;
    /**
     * Set by setup; methods that may run on a session built without setup fetch the singleton
     * lazily first.
     */
    CacheStore store;
    /**
     * page = 0
     */
    private int page = 0;
    /**
     * page size
     */
    private int pageSize = 20;
    /**
     * bypasses the local cache when set
     */
    private boolean skimRefresh = false;

    /**
     * Derives uniqueKey from the request signature while leaving out parameters that change
     * between calls of the same logical request: tick, version, check, device and area values. In
     * incremental mode the page parameters are left out too, so every page of one pass shares one
     * key; otherwise page 0 and page 1 get distinct keys. It must rerun whenever a parameter that
     * counts toward the signature changes.
     */
    private void buildUniqueKey() {
        Vector<String> ignore = new Vector<>();
        ignore.add("_lastTick");
        ignore.add("_version");
        ignore.add("chk");
        ignore.add("devCode");
        ignore.add("AreaCode");
        if (this.incremental) {
            ignore.add("_page");
            ignore.add("_pageSize");
        }
        this.uniqueKey = this.request.getSignature(ignore);
        Log.logDebug((Class<?>) CacheSession.class, "generateUniqueKey:" + this.uniqueKey);
    }

    /**
     * Order matters: flags decide cacheType before putRequestParams tests it, parameters must be
     * on the request before the signature is taken, and putLastTick needs the finished uniqueKey
     * because it reads the saved tick under it. It resets incremental and retryOnExpire, so
     * calling it again from fetch starts from the dictionary's current flags.
     */
    private void setup(HttpRequest request, String cacheName, String cacheKey, boolean withDetail) {
        this.request = request;
        this.cacheName = cacheName;
        this.cacheKey = cacheKey;
        this.store = CacheStore.getInstance();
        this.incremental = false;
        this.retryOnExpire = true;
        if (withDetail) {
            applyFlags();
        }
        putRequestParams();
        buildUniqueKey();
        putLastTick();
    }

    /**
     * Only list requests carry paging, using the current page and pageSize (0 and 20 unless
     * changed). _version is sent only when the dictionary holds a version for this cacheName and
     * cacheKey.
     */
    private void putRequestParams() {
        if (this.cacheType == CacheType.listCache) {
            this.request.addParam("_page", String.valueOf(this.page));
            this.request.addParam("_pageSize", String.valueOf(this.pageSize));
        }
        String dictField = this.store.getDictField("version", this.cacheKey, this.cacheName);
        if (dictField != null) {
            this.request.addParam("_version", dictField);
        }
    }

    /**
     * Sends the tick saved for this key; _lastTick is excluded from the signature, so updating it
     * does not move the key.
     */
    private void putLastTick() {
        this.request.addParam("_lastTick", this.store.getRequestField("tick", this.uniqueKey));
    }

    /**
     * Builds the key under which the server-wide inform tick is stored: the MD5 hex of
     * "serverInformTick:" plus the domain, preferring DomainCN in a Chinese locale and falling
     * back to Domain when that is empty. inform2 writes under this key and getTick reads from it.
     */
    private String getTickKey() {
        String domain = null;
        if (ScreenUtils.isChineseLocale()) {
            domain = ConfigManager.getInstance().getString("DomainCN", "url");
        }
        if (TextUtils.isEmpty(domain)) {
            domain = ConfigManager.getInstance().getString("Domain", "url");
        }
        return JsonUtils.md5Hex(String.format("serverInformTick:%1$s", domain).getBytes());
    }

    /**
     * Starts as a detail cache, but applyFlags runs, so the dictionary's isDetail and isIncrement
     * flags can turn it into a list or incremental session.
     */
    public static CacheSession create(HttpRequest request, String cacheName, String cacheKey) {
        CacheSession session = new CacheSession();
        session.cacheType = CacheType.detailCache;
        session.setup(request, cacheName, cacheKey, true);
        return session;
    }

    /**
     * Skips applyFlags, so it stays a non-incremental list session until setIncremental(true) is
     * called, as loadCachedOrFetch does.
     */
    public static CacheSession createIncremental(HttpRequest request, String cacheName, String cacheKey) {
        CacheSession session = new CacheSession();
        session.cacheType = CacheType.listCache;
        session.setup(request, cacheName, cacheKey, false);
        return session;
    }

    /**
     * Interprets the JSON of a request that has already been sent; it sends nothing itself except
     * the one retry on RetCode 2. Codes map to statuses: 0 requestFailed with Msg, 1 stores the
     * data, 2 dictionary expired, 3 needLogin, 4 permissionDeny, 5 keeps the local copy and
     * updates its expiry, 999 kickOut, anything else serverFailed. Any exception, such as a
     * non-numeric Expire, also yields serverFailed.
     */
    public CacheCursor fetch() {
        CacheCursor result;
        CacheStatus requestSuccess = CacheStatus.requestSuccess;
        CacheType listCache = CacheType.listCache;
        try {
            JSONObject json = this.request.getJson();
            // A missing InformTick reads as 0, so it never triggers the clear.
            if (JsonUtils.getInt(json, "InformTick", 0) > getTick()) {
                WFApp.getInstance().clearCache();
            }
            String expireText = JsonUtils.getString(json, "Expire", "");
            long expire = 0;
            if (!TextUtils.isEmpty(expireText)) {
                expire = Long.valueOf(expireText);
            }
            // Expire is capped: "123456789" becomes 99999999, while an empty value stays 0.
            if (expire > 99999999) {
                expire = 99999999;
            }
            Log.logDebug(getClass(), "resultJson:" + json);
            int retCode = JsonUtils.getInt(json, "RetCode", 0);
            Log.logDebug(getClass(), "retCode:" + retCode);
            if (retCode == 0) {
                result = CacheCursor.ofStatus(CacheStatus.requestFailed, JsonUtils.getString(json, "Msg", ""));
            } else if (retCode == 1) {
                long tick = (long) JsonUtils.getInt(json, "Tick", 0);
                if (this.cacheType == listCache) {
                    JSONArray data = JsonUtils.getJsonArray(json, "Data");
                    // The whole Data array of this page goes to the store under uniqueKey before
                    // orphan cleanup runs.
                    this.store.saveListRequest(this.uniqueKey, this.cacheName, this.cacheKey, data, expire, tick, this.incremental);
                    this.store.cleanupOrphanCache();
                    if (this.incremental) {
                        // Deleted names entries the server removed; it is handed to the store as
                        // one string.
                        String deleted = JsonUtils.getString(json, "Deleted", "");
                        if (!TextUtils.isEmpty(deleted)) {
                            this.store.deleteListCacheKeys(deleted, this.uniqueKey, this.cacheKey, this.cacheName);
                        }
                        // A pass ends when the server sends IncrementFinish=1, or when a page
                        // brings no rows and no deletions (data length 0 with Deleted "" finishes
                        // even without the flag). Only then are expiry and tick written; otherwise
                        // incrementNotFinish makes fetchWithRetry ask for the next page.
                        if (JsonUtils.getInt(json, "IncrementFinish", 0) == 1 || (data.length() == 0 && TextUtils.isEmpty(deleted))) {
                            this.store.updateListRequestExpireByUniqueRequest(expire, this.uniqueKey);
                            this.store.updateListRequestTick(tick, this.uniqueKey);
                            return CacheCursor.ofStatus(CacheStatus.incrementFinish, null);
                        }
                        return CacheCursor.ofStatus(CacheStatus.incrementNotFinish, null);
                    }
                    // Non-incremental list results are read back from the store, so the caller
                    // sees the stored rows rather than the raw JSON.
                    CacheCursor queryDetail = CacheCursor.queryDetail(this.uniqueKey, this.cacheKey, this.cacheName, this.store);
                    queryDetail.status = requestSuccess;
                    return queryDetail;
                }
                // Detail results store Key and the Data string, then reload them from the store so
                // the cursor has the same shape as a cache hit.
                this.store.saveDetailCache(this.uniqueKey, this.cacheName, this.cacheKey, JsonUtils.getInt(json, "Key", 0), JsonUtils.getString(json, "Data", ""), expire, tick);
                CacheCursor loadFromStore = CacheCursor.loadFromStore(this.uniqueKey, this.cacheKey, this.cacheName, this.store);
                loadFromStore.status = requestSuccess;
                return loadFromStore;
            } else {
                if (retCode == 2) {
                    // A missing or unreadable Dict becomes an empty object, so saveDict and
                    // clearPluginCache still run.
                    JSONObject dict;
                    try {
                        if (json.has("Dict")) {
                            dict = json.getJSONObject("Dict");
                        } else {
                            dict = new JSONObject();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dict = new JSONObject();
                    }
                    this.store.saveDict(dict, this.cacheName, this.cacheKey);
                    this.store.clearPluginCache(this.cacheKey, this.cacheName);
                    // setup reapplies flags and parameters from the new dictionary and itself
                    // resets retryOnExpire to true, so the flag is cleared only afterwards; the
                    // recursive fetch then sees false and, if the server answers 2 again, returns
                    // dictExpire.
                    if (this.retryOnExpire) {
                        setup(this.request, this.cacheName, this.cacheKey, true);
                        this.retryOnExpire = false;
                        this.request.sendRequest();
                        if (this.request.hasError()) {
                            return CacheCursor.ofStatus(CacheStatus.connectFailed, null);
                        }
                        return fetch();
                    }
                    // Flags are refreshed from the saved dictionary before reporting, without
                    // rebuilding uniqueKey.
                    applyFlags();
                    return CacheCursor.ofStatus(CacheStatus.dictExpire, null);
                } else if (retCode == 3) {
                    return CacheCursor.ofStatus(CacheStatus.needLogin, null);
                } else {
                    if (retCode == 4) {
                        return CacheCursor.ofStatus(CacheStatus.permissionDeny, null);
                    }
                    if (retCode == 5) {
                        // Code 5 stores nothing new; only the expiry of the matching stored entry
                        // is updated, by list or detail type.
                        if (this.cacheType == listCache) {
                            this.store.updateListRequestExpireByUniqueRequest(expire, this.uniqueKey);
                        } else if (this.cacheType == CacheType.detailCache) {
                            this.store.updateDetailExpireByUniqueRequest(expire, this.uniqueKey);
                        }
                        return CacheCursor.ofStatus(CacheStatus.keepLocalCache, null);
                    } else if (retCode == 999) {
                        return CacheCursor.ofStatus(CacheStatus.kickOut, null);
                    } else {
                        return CacheCursor.ofStatus(CacheStatus.serverFailed, null);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return CacheCursor.ofStatus(CacheStatus.serverFailed, null);
        }
    }

    /**
     * Same check as fetch's InformTick test, for a tick obtained elsewhere: a value larger than
     * the stored one triggers WFApp's clearCache, while an equal or smaller one does nothing.
     */
    public void syncTick(long tick) {
        if (this.store == null) {
            this.store = CacheStore.getInstance();
        }
        if (tick > getTick()) {
            WFApp.getInstance().clearCache();
        }
    }

    /**
     * Passes both values straight to the store's deleteInform.
     */
    public void putValue(String val, String cacheType) {
        if (this.store == null) {
            this.store = CacheStore.getInstance();
        }
        this.store.deleteInform(val, cacheType);
    }

    /**
     * Sends, then fetches; while fetch reports incrementNotFinish it advances page and recurses,
     * so pages 0, 1, 2 are requested in turn until the pass ends. A connection error on any page
     * returns connectFailed and stops there, leaving page at the last value reached.
     */
    public CacheCursor fetchWithRetry() {
        this.request.sendRequest();
        if (this.request.hasError()) {
            return CacheCursor.ofStatus(CacheStatus.connectFailed, "");
        }
        CacheCursor fetch = fetch();
        if (fetch.status == CacheStatus.incrementNotFinish) {
            setPage(this.page + 1);
            fetch = fetchWithRetry();
        } else if (fetch.status == CacheStatus.incrementFinish) {
        }
        return fetch;
    }

    /**
     * Housekeeping runs first, then the stored tick is posted to the gateway's cache/inform
     * endpoint. The answer's InformTick is saved under getTickKey as a detail row with expire 0,
     * and each Data entry is saved as an inform of Plugin, cacheType and Param. Stored informs are
     * dispatched even when the post failed, but an exception before getInforms returns without
     * dispatching.
     */
    public void inform2() {
        List<Map<String, Object>> informs;
        this.store = CacheStore.getInstance();
        this.store.deleteExpiredRequests();
        this.store.cleanupOrphanCache();
        try {
            GatewayRequest gatewayRequest = new GatewayRequest("cache", "inform");
            gatewayRequest.addParam("_lastTick", String.valueOf(getTick()));
            gatewayRequest.post();
            if (!gatewayRequest.hasError()) {
                JSONObject json = gatewayRequest.getJson();
                Log.logDebug(getClass(), "inform ressult:" + json);
                long longValue;
                String informTick = JsonUtils.getString(json, "InformTick", "");
                if (TextUtils.isEmpty(informTick)) {
                    longValue = 0;
                } else {
                    longValue = Long.valueOf(informTick);
                }
                this.store.saveDetailCache(getTickKey(), "cache", "inform", 0, "", 0, longValue);
                JSONArray data = JsonUtils.getJsonArray(json, "Data");
                int length;
                if (!(data == null || data.length() == 0)) {
                    length = data.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject inform = data.getJSONObject(i);
                        String plugin = JsonUtils.getString(inform, "Plugin", "");
                        String type = JsonUtils.getString(inform, "cacheType", "");
                        String param = JsonUtils.getString(inform, "Param", "");
                        this.store.saveInform(plugin, type, param);
                    }
                }
            }
            informs = this.store.getInforms();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        ArrayList<Map<String, Object>> informList = (ArrayList<Map<String, Object>>) informs;
        try {
            // Each stored inform is passed to a fresh instance of every class named in
            // IInformChecker.triggers, created by reflection, so each needs a public no-argument
            // constructor; a failing checker is logged and the rest still run.
            for (Map<String, Object> map : informList) {
                for (String forName : IInformChecker.triggers) {
                    try {
                        ((IInformChecker) Class.forName(forName).newInstance()).inform(map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored for uniqueKey, so callers test for null before reading
     * status. List entries rely on the store's isRequestExpired; detail entries compare their
     * stored expire, in seconds, with the current time.
     */
    public CacheCursor getCachedResult() {
        CacheStatus useCacheNeedRefresh = CacheStatus.useCacheNeedRefresh;
        CacheStatus useCache = CacheStatus.useCache;
        CacheCursor cachedResult;
        if (this.cacheType == CacheType.listCache) {
            if (this.store.hasListRequest(this.uniqueKey)) {
                cachedResult = CacheCursor.queryDetail(this.uniqueKey, this.cacheKey, this.cacheName, this.store);
                if (this.store.isRequestExpired(this.uniqueKey)) {
                    cachedResult.status = useCacheNeedRefresh;
                    return cachedResult;
                }
                cachedResult.status = useCache;
                return cachedResult;
            }
        } else if (this.store.hasDetailCache(this.uniqueKey)) {
            cachedResult = CacheCursor.loadFromStore(this.uniqueKey, this.cacheKey, this.cacheName, this.store);
            String detailValue = this.store.queryDetailField("expire", this.uniqueKey, null, null, 0);
            // A missing or unparsable expire counts as expired. Example: expire "1000" with the
            // clock at 999500 ms gives 999 s, so the entry is still fresh; at 1000000 ms it is
            // not.
            boolean expired = true;
            if (detailValue != null) {
                try {
                    if (Long.valueOf(detailValue) > System.currentTimeMillis() / 1000) {
                        expired = false;
                    }
                } catch (Exception e) {
                }
            }
            if (expired) {
                cachedResult.status = useCacheNeedRefresh;
                return cachedResult;
            }
            cachedResult.status = useCache;
            return cachedResult;
        }
        return null;
    }

    /**
     * Switches to incremental, which rebuilds uniqueKey without page parameters and refreshes
     * _lastTick. If the request has not expired and skimRefresh is off, it answers incrementFinish
     * without touching the network; otherwise it needs a connection and pulls every page.
     */
    public CacheCursor loadCachedOrFetch() {
        setIncremental(true);
        boolean online = ScreenUtils.isNetworkAvailable();
        if (!this.store.isRequestExpired(this.uniqueKey) && !this.skimRefresh) {
            return CacheCursor.ofStatus(CacheStatus.incrementFinish, null);
        }
        if (!online) {
            return CacheCursor.ofStatus(CacheStatus.connectFailed, null);
        }
        return fetchWithRetry();
    }

    /**
     * With skimRefresh off, a fresh copy is returned, and a stale copy is returned when offline.
     * With no copy while offline the result is connectFailed. A stale copy with a callback is
     * returned at once while a thread refreshes. In every other case the request is sent and
     * fetched synchronously.
     */
    public CacheCursor load(final Callback clb) {
        CacheStatus useCacheNeedRefresh = CacheStatus.useCacheNeedRefresh;
        CacheStatus connectFailed = CacheStatus.connectFailed;
        if (this.incremental) {
            return loadCachedOrFetch();
        }
        Log.logDebug((Class<?>) CacheSession.class, "uniqueIdentifier:" + this.uniqueKey);
        boolean online = ScreenUtils.isNetworkAvailable();
        if (!this.skimRefresh) {
            CacheCursor cachedResult = getCachedResult();
            if (cachedResult != null && cachedResult.status == CacheStatus.useCache) {
                return cachedResult;
            }
            if (cachedResult != null && cachedResult.status == useCacheNeedRefresh && !online) {
                return cachedResult;
            }
            if (!online) {
                return CacheCursor.ofStatus(connectFailed, null);
            }
            if (clb != null && cachedResult != null && cachedResult.status == useCacheNeedRefresh) {
                // Serve the stale entry now and refresh it in the background.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The callback runs on this background thread, and only if the send
                        // succeeded; on a network error it is never called.
                        CacheSession.this.request.sendRequest();
                        if (!CacheSession.this.request.hasError()) {
                            clb.onResult(CacheSession.this.fetch());
                        }
                    }
                }).start();
                return cachedResult;
            }
        }
        if (!online) {
            return CacheCursor.ofStatus(connectFailed, null);
        }
        this.request.sendRequest();
        if (!this.request.hasError()) {
            CacheCursor result = fetch();
            if (this.retryOnExpire && result.status == CacheStatus.dictExpire) {
                putRequestParams();
                putLastTick();
                return load(clb);
            }
            return result;
        }
        return CacheCursor.ofStatus(connectFailed, null);
    }

    /**
     * Reads the tick saved by inform2 under getTickKey; a missing row, a non-numeric value or any
     * other failure gives 0, so any positive server tick counts as newer.
     */
    public long getTick() {
        try {
            if (this.store == null) {
                this.store = CacheStore.getInstance();
            }
            return Long.valueOf(this.store.getDetailValue("tick", getTickKey()));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Rebuilding is needed because incremental decides whether page parameters count toward
     * uniqueKey; the tick is then re-read for the new key.
     */
    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
        buildUniqueKey();
        putLastTick();
    }

    /**
     * Updates both the field and the _page parameter; the key changes only when not incremental,
     * since incremental keys ignore _page.
     */
    public void setPage(int page) {
        this.page = page;
        this.request.addParam("_page", String.valueOf(page));
        buildUniqueKey();
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        this.request.addParam("_pageSize", String.valueOf(pageSize));
        buildUniqueKey();
    }

    /**
     * Each flag counts only when the dictionary value is exactly "1"; anything else, including a
     * missing entry, selects list, non-incremental and no login info.
     */
    public void applyFlags() {
        if ("1".equals(this.store.getDictField("isDetail", this.cacheKey, this.cacheName))) {
            this.cacheType = CacheType.detailCache;
        } else {
            this.cacheType = CacheType.listCache;
        }
        if ("1".equals(this.store.getDictField("isIncrement", this.cacheKey, this.cacheName))) {
            this.incremental = true;
        } else {
            this.incremental = false;
        }
        if ("1".equals(this.store.getDictField("loginRequired", this.cacheKey, this.cacheName))) {
            this.request.addParam("logininfo", MemberSession.getInstance().getLoginInfo());
        }
    }

    /**
     * Sets expire 0 on this key's list request only; detail entries are not touched here.
     */
    public void clearCache() {
        if (this.store == null) {
            this.store = CacheStore.getInstance();
        }
        this.store.updateListRequestExpireByUniqueRequest(0, this.uniqueKey);
    }

    /**
     * Updates the expiry of detail entries whose field matches value.
     */
    public void removeExpired(long expire, String field, String value) {
        if (this.store == null) {
            this.store = CacheStore.getInstance();
        }
        this.store.updateDetailExpireByPlugin(expire, field, value);
    }

    /**
     * List-request counterpart of removeExpired, updating expiry by field and value.
     */
    public void removeStale(long expire, String field, String value) {
        if (this.store == null) {
            this.store = CacheStore.getInstance();
        }
        this.store.updateListRequestExpireByPlugin(expire, field, value);
    }

    /**
     * Receives the result of the background refresh started by load, on that background thread.
     */
    public interface Callback {
        void onResult(CacheCursor cursor);
    }
}
