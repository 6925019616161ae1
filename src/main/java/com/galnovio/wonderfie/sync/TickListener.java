/*
 * Receives TickSync results: deleted-item ids, each parsed response with its request params, and
 * more-pages signals.
 */
package com.galnovio.wonderfie.sync;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface TickListener {
    public void onDeletedItems(JSONArray jsonArray);
    public void onDataReceived(Map<String, String> params, JSONObject jsonObject);
    public void onNextSynced(Map<String, String> params);
}
