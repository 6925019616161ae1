/*
 * Keeps a list in step with a server by tick values. fetchNewer sends the highest tick seen to
 * pull newer items, and fetchOlder sends the lowest tick to page back. The ticks and a more-pages
 * flag are stored in the listTick preferences under keys prefixed by the tick name, so setTickName
 * must be called before any fetch, hasNext or clearTicks. Each parsed response reaches the
 * listener before the stored ticks are updated. Both fetches return true once the request has
 * succeeded and its body has parsed, and false on a request error or any exception.
 */
package com.galnovio.wonderfie.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.JsonUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TickSync {

    private String endpoint;

    private TickListener  listener;

    private SharedPreferences prefs;

    private String tickName;

    public TickSync(String url, TickListener callback) {
        this.endpoint = url;
        this.listener = callback;
        this.prefs = WFApp.getInstance().getSharedPreferences("listTick", Context.MODE_PRIVATE);
    }

    /*
     * Save isNext
     * */
    private void saveIsNext(boolean isNext) {
        // commit writes synchronously, so the flag is stored before the fetch returns.
        this.prefs.edit().putBoolean(this.tickName+"_isNext", isNext).commit();
    }

    /*
    * Save TickMin, -1 is ignored
    * */
    private void saveMinTick(int tickMin) {
        if(tickMin == -1)
            return;
        this.prefs.edit().putInt(this.tickName+"_min", tickMin).commit();
    }


    public boolean fetchNewer(String operation, Map<String, String> inParams) {
        try {
            HttpRequest request = new GatewayRequest(endpoint, operation);

            if(inParams != null && inParams.size() > 0) {
                for(Map.Entry<String, String> entry : inParams.entrySet()) {
                    request.addParam(entry.getKey(), entry.getValue());
                }
            }

            // When nothing is stored yet, the tick sent is 0.
            request.addParam("Tick", String.valueOf(this.prefs.getInt(this.tickName+"_max", 0)));
            request.post();

            if(!request.hasError()) {
                JSONObject json = new JSONObject(request.getResponseBody());

                // A response without TickMax skips every listener call and tick update, yet the
                // method still returns true.
                if(json.has("TickMax")) {
                    int tickMax = JsonUtils.getInt(json, "TickMax", -1);
                    boolean isNext = JsonUtils.getInt(json, "IsNext", 0) == 1;
                    int tickMin = JsonUtils.getInt(json, "TickMin", -1);

                    // When IsNext is 1, the Deleted array is not read. This method only ever
                    // stores the flag as true; fetchOlder and clearTicks are what set it back.
                    if(isNext) {
                        if(this.listener != null) {
                            this.listener.onNextSynced(inParams);
                        }
                        this.saveIsNext(true);
                    }
                    else {
                        // 已删除的数据ids
                        try {
                            // getJSONArray throws when Deleted is missing or is not an array, and
                            // the empty catch lets processing go on to onDataReceived.
                            JSONArray deletedJsonArr = json.getJSONArray("Deleted");
                            if(deletedJsonArr != null && deletedJsonArr.length() > 0) {
                                if(this.listener != null) {
                                    this.listener.onDeletedItems(deletedJsonArr);
                                }
                            }
                        }
                        catch(Exception e) {}
                    }

                    if(this.listener != null) {
                        this.listener.onDataReceived(inParams, json);
                    }

                    // Example: with a stored max of 100, a response with TickMax 120 and TickMin
                    // 80 stores max 120 and min 80; a TickMax read as -1 leaves the max at 100.
                    if(tickMax != -1) {
                        this.prefs.edit().putInt(this.tickName+"_max", tickMax).commit();
                    }

                    // Save tick min
                    this.saveMinTick(tickMin);
                }

                return true;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public boolean fetchOlder(String operation, Map<String, String> inParams) {
        try {
            HttpRequest request = new GatewayRequest(endpoint, operation);

            if(inParams != null && inParams.size() > 0) {
                for(Map.Entry<String, String> entry : inParams.entrySet()) {
                    request.addParam(entry.getKey(), entry.getValue());
                }
            }

            // Paging back starts from the stored minimum, which is 0 when nothing is stored yet.
            request.addParam("Tick", String.valueOf(this.prefs.getInt(this.tickName+"_min", 0)));
            request.post();

            if(!request.hasError()) {
                JSONObject json = new JSONObject(request.getResponseBody());
                // Unlike fetchNewer, no TickMax check gates this path, and IsNext is saved whether
                // it is true or false, so hasNext reflects the latest older page.
                boolean isNext = JsonUtils.getInt(json, "IsNext", 0) == 1;
                int tickMin = JsonUtils.getInt(json, "TickMin", -1);

                // 已删除的数据ids
                try {
                    JSONArray deletedJsonArr = json.getJSONArray("Deleted");
                    if(deletedJsonArr != null && deletedJsonArr.length() > 0) {
                        if(this.listener != null) {
                            this.listener.onDeletedItems(deletedJsonArr);
                        }
                    }
                }
                catch(Exception e) {}

                if(this.listener != null) {
                    this.listener.onDataReceived(inParams, json);
                }

                // Save tick min
                this.saveMinTick(tickMin);

                this.saveIsNext(isNext);

                return true;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean hasNext() {
        return this.prefs.getBoolean(this.tickName+"_isNext", false);
    }

    public void clearTicks() {
        // Removes all three keys for the current tick name, so the next fetchNewer sends 0 again.
        this.prefs.edit().remove(this.tickName+"_min").remove(this.tickName+"_max").remove(this.tickName+"_isNext").commit();
    }

    public void setTickName(String name) {
        this.tickName = name;
    }
}
