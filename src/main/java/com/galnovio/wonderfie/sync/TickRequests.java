/*
 * Builds gateway requests against the cache endpoint, tags each with a plugin name, and runs them
 * through a CacheSession. While a load runs, the request is registered as a pending task on the
 * given activity and removed afterwards; a null activity skips this. requestWithCache returns a
 * usable cursor or null, and requestFinished reports whether an incremental load has completed.
 */
package com.galnovio.wonderfie.sync;

import com.galnovio.wonderfie.cache.CacheCursor;
import com.galnovio.wonderfie.cache.CacheSession;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.log2.Log;

import java.net.URISyntaxException;
import java.util.Map;

public class TickRequests {

    public static HttpRequest createRequest(String operate, String plugin, boolean needCache) throws URISyntaxException {
        HttpRequest request = new GatewayRequest("cache", operate, false, needCache);
        request.addParam("plugin", plugin);
        return request;
    }

    public static CacheCursor requestWithCache(BaseActivity activity, boolean needProgress, String operate, String plugin, Map<String, String> params) {
        try {
            HttpRequest request = TickRequests.createRequest(operate, plugin, needProgress);
            // params must not be null; every entry becomes a request parameter added after plugin.
            for(Map.Entry<String, String> entry : params.entrySet()) {
                request.addParam(entry.getKey(), entry.getValue());
            }
            if (activity != null) {
            	activity.addPendingTask(request);
            }
            CacheSession cacheSession = CacheSession.create(request, plugin, operate);
            CacheCursor cacheCursor = cacheSession.load(null);
            if (activity != null) {
            	activity.removePendingTask(request);
            }
            // A cursor that exists but is not available is treated like a failed load and yields
            // null.
            if(cacheCursor != null && cacheCursor.isAvailable()) {
                return cacheCursor;
            }
        }
        catch (URISyntaxException e) {
            // A malformed request URI is only printed, and the caller receives null.
            e.printStackTrace();
        }
        return null;
    }

    public static boolean requestFinished(BaseActivity activity, String operate, String plugin) {
        try {
            HttpRequest request = TickRequests.createRequest(operate, plugin, true);
            if (activity != null) {
            	activity.addPendingTask(request);
            }
            CacheSession session = CacheSession.createIncremental(request, plugin, operate);
            CacheCursor cacheCursor = session.loadCachedOrFetch();
            
            String stat = String.valueOf(cacheCursor.getStatus());
            Log.logDebug(TickRequests.class, "stat:" + stat);
            if (activity != null) {
            	activity.removePendingTask(request);
            }
            // Either the incremental-finish status or an available cursor counts as finished;
            // anything else returns false.
            if(cacheCursor.getStatus() == CacheCursor.CacheStatus.incrementFinish || cacheCursor.isAvailable()) {
                return true;
            }
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return false;
    }
}
