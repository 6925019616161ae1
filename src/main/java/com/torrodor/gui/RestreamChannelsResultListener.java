/*
 * Turns the result of a channel-list request into check rows on the restream activity, and on
 * failure resets the activity so a later request can run. It works on shared activity state:
 * loadingInProgress and channelsRequested gate requests, selectedChannels holds one entry per row
 * whose flag the row's checkbox writes, and platformsById, read under its own lock, names each
 * channel's platform.
 */
package com.torrodor.gui;

import android.view.View;
import android.widget.CheckBox;

import com.galnovio.lib.restream.RestreamApi;
import com.galnovio.lib.restream.RestreamResponse;
import com.galnovio.lib.restream.vo.Channel;
import com.galnovio.lib.restream.vo.Platform;

import java.util.List;

/**
 * The channel list for the restream activity: one check row per channel (its name and platform),
 * checked while the channel is enabled; the picks are what startRestreamLive enables. A failed load
 * frees a retry, or shows the login again when the login has lapsed.
 */
class RestreamChannelsResultListener implements RestreamApi.OnResultListener<List<Channel>> {
    final CreateRestreamLiveActivity activity;

    RestreamChannelsResultListener(CreateRestreamLiveActivity createRestreamLiveActivity) {
        activity = createRestreamLiveActivity;
    }

    @Override
    public void onResult(RestreamResponse response, List<Channel> channels) {
        // The loading flag and refresh animation are reset before the finishing check, so they end
        // even when the activity is closing.
        activity.loadingInProgress = false;
        activity.stopRefreshAnimation();
        if (activity.isFinishing()) {
            return;
        }
        // Clearing channelsRequested lets a later loadChannels ask again; when the API says login
        // is needed, showInputView brings the login back.
        if (response.getCode() != RestreamResponse.OK || channels == null) {
            activity.channelsRequested = false;
            if (activity.restreamApi.isNeedLogin()) {
                activity.showInputView();
            }
            return;
        }
        // Old entries and rows are dropped first, so a repeated load replaces the list instead of
        // appending to it.
        activity.selectedChannels.clear();
        activity.channelContainer.removeAllViews();
        for (Channel channel : channels) {
            final CreateRestreamLiveActivity.SelectedChannel selected = new CreateRestreamLiveActivity.SelectedChannel();
            selected.channel = channel;
            selected.selected = channel.isEnabled();
            activity.selectedChannels.add(selected);
            Platform platform;
            synchronized (activity.platformsById) {
                platform = activity.platformsById.get(channel.getStreamingPlatformId());
            }
            CheckBox row = new CheckBox(activity);
            // Label example: display name Main with a platform named P gives "Main (P)"; an
            // unknown platform ID shows the name alone.
            row.setText(platform == null ? channel.getDisplayName() : channel.getDisplayName() + " (" + platform.getName() + ")");
            row.setChecked(selected.selected);
            // Each listener writes to the entry captured for its own row, so a pick stays with its
            // channel.
            row.setOnCheckedChangeListener((button, checked) -> selected.selected = checked);
            activity.channelContainer.addView(row);
        }
        // An empty list hides the row container and shows the no-channel view instead.
        activity.channelContainer.setVisibility(channels.isEmpty() ? View.GONE : View.VISIBLE);
        activity.noChannelView.setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
