package com.torrodor.gui;

import com.galnovio.lib.restream.RestreamApi;

/**
 * Keeps a reference to the restream activity for string results.
 */
class RestreamStringResultListener implements RestreamApi.OnResultListener<String> {
    final CreateRestreamLiveActivity activity;

    RestreamStringResultListener(CreateRestreamLiveActivity createRestreamLiveActivity) {
        activity = createRestreamLiveActivity;
    }
}
