/*
 * Base loader whose subclasses produce results through createResult. Without forceRefresh, load
 * calls createResult on the calling thread and passes the result straight to the listener. With
 * forceRefresh, it starts a thread running LoadTask and tracks the request by code in pending. A
 * newer load with the same code cancels the older one, so only the latest result is delivered.
 */
package com.galnovio.wonderfie.loader;

import android.app.Activity;
import android.util.SparseArray;

import com.galnovio.wonderfie.WFApp;

/**
 * 异步加载器
 */
public abstract class AsyncLoader {

    /**
     * The listener from the most recent load, used only on the synchronous path.
     */
    private LoadCallback callback;

    Activity activity;

    /**
     * In-flight requests keyed by request code; LoadTask removes each entry on the UI thread.
     */
    SparseArray<LoadRequest> pending = new SparseArray<LoadRequest>();

    /**
     * 构造异步加载器
     *
     * @param pActivity
     */
    public AsyncLoader(Activity pActivity) {
        activity = pActivity;
    }

    /**
     * 异步加载数据
     *
     * @param pRequestCode
     * @param pOptions
     * @param pListener
     */
    public void load(int pRequestCode, LoadOptions pOptions, LoadCallback pListener) {
        callback = pListener;

        if (pOptions.isForceRefresh()) {
            if (pOptions.isShowLoading()) {
                WFApp.getInstance().showBlockingProgress(activity, null, pOptions.getTag(), pOptions.isSilent());
            }
            // Cancels any earlier request with this code so that its late result is dropped.
            LoadRequest request = pending.get(pRequestCode);
            if (request != null) {
                request.cancel();
                pending.remove(pRequestCode);
            }
            request = new LoadRequest(pRequestCode, pOptions, pListener);
            pending.put(pRequestCode, request);
            new Thread(new LoadTask(this, request)).start();
        } else {
            LoadResult result = createResult(pRequestCode, pOptions);
            if (callback != null) {
                callback.onLoaded(result);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * 创建结果数据
     *
     * @param pRequestCode
     * @param pOptions
     * @return LoadResult
     */
    public abstract LoadResult createResult(int pRequestCode, LoadOptions pOptions);

    class LoadRequest {

        int id;

        LoadOptions options;

        LoadCallback callback;

        boolean cancelled = false;

        public LoadRequest(int pId, LoadOptions pOptions, LoadCallback pCallback) {
            this.id = pId;
            this.options = pOptions;
            this.callback = pCallback;
        }

        /**
         * Clearing the callback stops delivery even if the worker has already passed its cancelled
         * check.
         */
        public void cancel() {
            cancelled = true;
            callback = null;
        }
    }
}
