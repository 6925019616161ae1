package com.torrodor.gui;

import com.galnovio.lib.restream.RestreamApi;
import com.galnovio.lib.restream.vo.Channel;

import java.util.List;

/**
 * Keeps a reference to the restream activity for channel-list results.
 */
class RestreamChannelsResultListener implements RestreamApi.OnResultListener<List<Channel>> {
    final CreateRestreamLiveActivity activity;

    RestreamChannelsResultListener(CreateRestreamLiveActivity createRestreamLiveActivity) {
        activity = createRestreamLiveActivity;
    }
}
