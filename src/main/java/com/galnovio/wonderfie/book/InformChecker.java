/*
 * Handles a cache notice. Only when Plugin is wfmember and cacheType is albumExpCategory does it
 * drop stale entries from that cache session and then record the plugin and key with putValue; all
 * other notices are ignored.
 */
package com.galnovio.wonderfie.book;

import com.galnovio.wonderfie.cache.CacheSession;
import com.galnovio.wonderfie.cache.IInformChecker;
import com.galnovio.wonderfie.sync.TickRequests;
import com.galnovio.wonderfie.image.JsonUtils;

import java.util.Map;

public class InformChecker implements IInformChecker {

	@Override
	public void inform(Map<String, Object> params) {
		boolean needDel = false;
		String plugin = JsonUtils.getString(params, "Plugin", "");
		String key = JsonUtils.getString(params, "cacheType", "");
		if ("wfmember".equals(plugin) && "albumExpCategory".equals(key)) {
			// Set before the try, so putValue still runs even when the removal throws.
			needDel = true;
			try {
				CacheSession cacheSession = CacheSession.create(TickRequests.createRequest("albumExpCategory", "wfmember", true), "wfmember", "albumExpCategory");
				cacheSession.removeStale(0L, "wfmember", "albumExpCategory");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (needDel)
			new CacheSession().putValue(plugin, key);
	}

}
