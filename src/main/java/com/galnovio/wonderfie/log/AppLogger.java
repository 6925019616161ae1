/*
 * Queues app events on a background worker and uploads them to the gateway's log.php. recordEvent
 * puts the event fields in a map and enqueues it. The worker then invokes CallBack_log, which
 * first saves the event through LogStore. It then tries to post every stored row and deletes only
 * those that succeed. Rows that fail stay in the table and are retried on the next callback.
 */
package com.galnovio.wonderfie.log;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.PushRegistry;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.image.WorkerThread;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.NetworkMonitor;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppLogger {

    private static AppLogger instance;
    private WorkerThread logger;

    /**
     * The callback is registered by method name as a string, so renaming CallBack_log would stop
     * the worker from calling it.
     */
    private AppLogger() {
        logger = WorkerThread.getWorker("applog");
        logger.setCallback(this, "CallBack_log");
        logger.setWaitMinutes(24 * 60 * 60);
        logger.setNeedNetwork(true);
        logger.startWorker();
    }

    /**
     * Synchronized, so concurrent first calls create a single instance and a single worker.
     */
    public static synchronized AppLogger getInstance() {
        if(instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    /**
     * pParams is the map built by recordEvent; a null map is ignored.
     */
    public void CallBack_log(final Map<String, Object> pInfo, final Map<String, Object> pParams) {
        if (pParams == null) {
            return;
        }
        // 插入缓存
        LogStore store = new LogStore();
        // Saving before any upload means the event survives a failed or skipped post.
        store.insert2(JsonUtils.getString(pParams, "category", ""),
                JsonUtils.getString(pParams, "op", ""),
                JsonUtils.getString(pParams, "nbr", ""),
                JsonUtils.getString(pParams, "ref", ""));

        // 读取全部数据
        List<LogStore> dataList = store.queryAll();
        // Null when the table is empty or the query failed.
        if(dataList == null) {
            return;
        }
        int size = dataList.size();
        for (int i = 0; i < size; i++) {
            LogStore data = dataList.get(i);

            String category = data.getCategory();
            String op = data.getOp();
            String nbr = data.getNbr();
            String ref = data.getRef();

            boolean success = false;
            try {
                HttpRequest request = new HttpRequest(GatewayRequest.getInstance().getGateway() + "log.php");
                request.setBodyFormat(1);
                request.addParam("dev", ScreenUtils.getDevCode());
                request.addParam("os", "0");
                request.addParam("osv", android.os.Build.VERSION.RELEASE + " " + android.os.Build.DISPLAY);
                request.addParam("brand", android.os.Build.BRAND);
                request.addParam("model", android.os.Build.MODEL);
                request.addParam("conn", String.valueOf(NetworkMonitor.getInstance().getNetworkType()));
                request.addParam("seq", "1");
                request.addParam("appv", "" + WFApp.getInstance().getVersionCode());
                request.addParam("sdkv", "" + WFApp.getInstance().getVersionCode());
                request.addParam("lang", Locale.getDefault().getCountry());
                request.addParam("cg", category);
                request.addParam("op", op);
                request.addParam("nbr", nbr);
                request.addParam("ref", ref);
                String token = PushRegistry.getInstance().getPushToken("");
                // Posts only when a push token exists; otherwise the row remains stored.
                if (!TextUtils.isEmpty(token)) {
                    // Check value is the first 6 hex characters of the MD5 of device code, push
                    // token and op concatenated.
                    String chk = JsonUtils.md5Hex((ScreenUtils.getDevCode() + token + op).getBytes()).substring(0, 6);
                    request.addParam("chk", chk);
                    request.post();
                    if (!request.hasError()) {
                        Log.logDebug(getClass(), "log success:" + request.getResponseBody());
                        success = true;
                    } else {
                        success = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A row is deleted only after a post without error; exceptions leave it for a later
            // attempt.
            if (success) {
                data.delete();
            }
        }
    }

    /**
     * Returns without queuing if the worker is null.
     */
    public void recordEvent(String pCategory, String pOperation, String pNumber, String pRef) {
        if(logger == null) {
            return;
        }
        Map<String, Object> pojo = new HashMap<String, Object>();
        pojo.put("category", pCategory);
        pojo.put("op", pOperation);
        pojo.put("nbr", pNumber);
        pojo.put("ref", pRef);
        logger.enqueue(pojo);
    }
}
