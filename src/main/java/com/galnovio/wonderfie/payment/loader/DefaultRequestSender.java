/*
 * Each task id picks one gateway call in createResult, which sends it through NetworkClient and
 * hands back the LoadResult it makes. The plans task swaps the reply's JSON for a map of parsed
 * StoragePlan objects. The two payment tasks read what the caller puts in the payload: a
 * StoragePlan for the order, and a map with orderInfo, payment_way and paymentResult for the
 * report. Any exception becomes NetworkClient's unknown-error result.
 */
package com.galnovio.wonderfie.payment.loader;

import android.app.Activity;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.payment.model.StoragePlan;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchase screen's gateway requests by task id: 2014120801 the storage plans (mem/getStorageInfo,
 * the storage op of the same task id in MemberRequestHandler), 2014120901 an order for the chosen plan
 * and 2014120902 the payment report for that order (both so/StoragePayment: the order's SoNbr,
 * SoChkCode and SoAmount come back from the first and go with the report).
 */
public class DefaultRequestSender extends AsyncLoader {

    public DefaultRequestSender(Activity activity) {
        super(activity);
    }

    /**
     * The unchecked warning comes from casting the report task's payload to a map.
     */
    @SuppressWarnings("unchecked")
    @Override
    public LoadResult createResult(int taskId, LoadOptions options) {
        // A task id that matches no case leaves this null, and null is returned.
        LoadResult result = null;
        try {
            switch (taskId) {
            case 2014120801: {
                result = NetworkClient.parseServerResponse(new GatewayRequest("mem", "getStorageInfo"));
                if (!result.hasError()) {
                    // If storageItems is missing, optJSONArray gives null and the loop guard
                    // leaves the plan list empty.
                    JSONArray array = ((JSONObject) result.getData()).optJSONArray("storageItems");
                    List<StoragePlan> plans = new ArrayList<>();
                    for (int i = 0; array != null && i < array.length(); i++) {
                        plans.add(new StoragePlan(array.getJSONObject(i)));
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put("storageItems", plans);
                    // The screen then reads storageItems as a List<StoragePlan> instead of raw
                    // JSON.
                    result.setData(data);
                }
                break;
            }
            case 2014120901: {
                GatewayRequest request = new GatewayRequest("so", "StoragePayment");
                request.addParam("PlanId", ((StoragePlan) options.getPayload()).getId());
                result = NetworkClient.parseServerResponse(request);
                break;
            }
            case 2014120902: {
                Map<String, Object> params = (Map<String, Object>) options.getPayload();
                JSONObject order = (JSONObject) params.get("orderInfo");
                // Missing keys become "" for the order's text fields and 0 for SoAmount; a
                // SoAmount of 4.99 is sent as 4.99f.
                result = NetworkClient.requestStoragePayment(order.optString("SoNbr"), order.optString("SoChkCode"),
                        (float) order.optDouble("SoAmount", 0), (String) params.get("payment_way"),
                        (String) params.get("paymentResult"));
                break;
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A wrong payload type or non-object reply data also ends here as a
            // ClassCastException.
            result = NetworkClient.unknownErrorResult();
        }
        return result;
    }
}
