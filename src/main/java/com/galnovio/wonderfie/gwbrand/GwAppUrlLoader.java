/*
 * Fetches the brand web page URLs from the gateway and caches them in the "brandGwAppUrl"
 * preferences, then always builds the result from that cache. A failed or rejected request
 * therefore still returns the last stored URLs, and null only if none were ever stored. The
 * response body is read right after post(), so the call blocks its caller, and UrlFetchTask runs
 * it off the UI thread.
 */
package com.galnovio.wonderfie.gwbrand;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.JsonUtils;

import org.json.JSONObject;

public class GwAppUrlLoader {
    public static GwAppUrls loadUrls() {
        try {
            HttpRequest request = new GatewayRequest("brand", "gwappUrl", false);
            request.post();

            if (request.hasError() == false) {
                JSONObject jResult = new JSONObject(request.getResponseBody());
                int retCode = JsonUtils.getInt(jResult, "RetCode", 0);

                // Only RetCode 1 updates the cache. Any other code, or a missing one (read as 0),
                // leaves the previous values.
                if (retCode == 1) {
                    String url_s = JsonUtils.getString(jResult, "url_s", null);
                    String url_t = JsonUtils.getString(jResult, "url_t", null);
                    // url_def falls back to an empty string rather than null, so a successful
                    // reply always stores that key, which the contains check below depends on.
                    String url_def = JsonUtils.getString(jResult, "url_def", "");

                    SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("brandGwAppUrl", Context.MODE_PRIVATE).edit();
                    editor.putString("url_s", url_s);
                    editor.putString("url_t", url_t);
                    editor.putString("url_def", url_def);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences sp = WFApp.getInstance().getSharedPreferences("brandGwAppUrl", Context.MODE_PRIVATE);
        if (sp.contains("url_def")) {
            GwAppUrls gwAppUrls = new GwAppUrls();
            gwAppUrls.simplifiedUrl = sp.getString("url_s", null);
            gwAppUrls.traditionalUrl = sp.getString("url_t", null);
            gwAppUrls.defaultUrl = sp.getString("url_def", null);
            return gwAppUrls;
        }
        return null;
    }
}
