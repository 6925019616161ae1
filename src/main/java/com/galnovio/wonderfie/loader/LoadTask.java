/*
 * Worker body for a forced load. It calls createResult off the UI thread, then posts to the UI
 * thread to clear the pending entry, dismiss the progress shown by load and deliver the result.
 * Results are dropped when the activity is gone or finishing, or when the request was cancelled.
 */
package com.galnovio.wonderfie.loader;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log2.Log;

class LoadTask implements Runnable {

    final AsyncLoader loader;

    final AsyncLoader.LoadRequest request;

    LoadTask(AsyncLoader pLoader, AsyncLoader.LoadRequest pRequest) {
        loader = pLoader;
        request = pRequest;
    }

    @Override
    public void run() {

        final AsyncLoader.LoadRequest req = request;
        final LoadResult result = loader.createResult(req.id, req.options);

        // Checked after createResult, so a cancelled or closed screen still pays for the load but
        // never receives it.
        if (loader.activity == null
                || loader.activity.isFinishing() || req.cancelled) {
            Log.logDebug(LoadTask.class, "activity is finishing,return");
            return;
        }

        loader.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.pending.remove(request.id);
                if (request.options.isShowLoading()) {
                    WFApp.getInstance().dismissProgress();
                }
                // Progress is dismissed before this return, so a special error still clears the
                // dialog.
                if (result != null && result.isSpecialError()){
                    return;
                }
                if (request.callback != null) {
                    request.callback.onLoaded(result);
                }
            }
        });

    }
}
