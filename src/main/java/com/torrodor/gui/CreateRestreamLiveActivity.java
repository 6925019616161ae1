/*
 * Live setup screen for streaming to several platforms through a RestreamApi account.
 * showInputView, called on each resume, shows a login panel when the API needs a login. Otherwise
 * it shows a panel with a title field and the user's channels, loading the channel list in the
 * background. Login runs RestreamLoginActivity under request 1001, and onActivityResult then
 * renders the panel again. Starting the live sends the per-channel choices held in
 * selectedChannels and the title on a worker thread, then asks for the RTMP address.
 */
package com.torrodor.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AppConfig;
import app.analytics.RestreamConfig;

import com.torrodor.hohemstudiox.R;
import com.torrodor.live.LiveActionRestream;
import com.galnovio.lib.restream.RestreamApi;
import com.galnovio.lib.restream.RestreamResponse;
import com.galnovio.lib.restream.gui.RestreamLoginActivity;
import com.galnovio.lib.restream.vo.Channel;
import com.galnovio.lib.restream.vo.Platform;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.source.font.FontHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateRestreamLiveActivity extends CreateLiveBaseActivity{
    
    /**
     * 0 means a login is needed and 2 means logged in. shownState is the state whose panel is
     * currently visible, so switchView knows which panel to hide.
     */
    private short loginState = 0, shownState = 0;
    private View loginView, restreamInputView;
    LiveActionRestream liveAction;
    private RestreamConfig restreamAccount;
    RestreamApi restreamApi;
    final Map<Integer, Platform> platformsById = new HashMap<>();
    final List<SelectedChannel> selectedChannels = new ArrayList<>();
    private TextView logoutView;
    /**
     * True while a platform and channel load is running; it blocks a second load.
     */
    boolean loadingInProgress;
    EditText titleEditText;
    LinearLayout channelContainer;
    View noChannelView;
    /**
     * Set once a load is started. While it is set, loadChannels does nothing unless forced.
     */
    boolean channelsRequested;
    private View refreshView;

    /**
     * {@link #onResume()}
     */
    @Override
    protected void showInputView() {
        if (liveAction == null) {
            liveAction = new LiveActionRestream();
            liveAction.setHandler(handler);
        }
        // The state is recomputed from the API on each call, so coming back after a login or
        // logout shows the matching panel.
        if (restreamApi.isNeedLogin()) {
            loginState = 0;
        } else {
            loginState = 2;
        }
        switch (loginState) {
        case 0: {
            if (loginView == null) {
                loginView = LayoutInflater.from(this).inflate(R.layout.gw_create_live_restream_login, contentLayout, false);
                contentLayout.addView(loginView);
                loginView.findViewById(android.R.id.closeButton).setOnClickListener(v -> exitLive());
                loginView.findViewById(android.R.id.button1).setOnClickListener(v -> startLogin());
                TextView tv = (TextView) loginView.findViewById(R.id.tv_live_restream_guid);
                tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                tv.getPaint().setAntiAlias(true);
                tv.setOnClickListener(v -> {
                    FontHelper.openUrl(CreateRestreamLiveActivity.this, AppConfig.getInstance().getRestreamConfig().guideUrl);
                });
            }
            switchView(loginView);
            break;
        }
        case 2: {
            if (restreamInputView == null) {
                restreamInputView = LayoutInflater.from(this).inflate(R.layout.gw_create_live_restream_input, contentLayout, false);
                contentLayout.addView(restreamInputView);
                restreamInputView.findViewById(android.R.id.closeButton).setOnClickListener(v -> exitLive());
                restreamInputView.findViewById(android.R.id.button1).setOnClickListener(v -> startRestreamLive());
                titleEditText = (EditText) restreamInputView.findViewById(android.R.id.edit);
                titleEditText.setOnEditorActionListener((v, actionId, event) -> {
                    // Acts only on the Done action or an Enter key; anything else is left to
                    // default handling.
                    if (actionId != EditorInfo.IME_ACTION_DONE && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                        return false;
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        v.clearFocus();
                    }
                    // Consumes the event after hiding the keyboard.
                    return true;
                });
                titleEditText.addTextChangedListener(new RestreamTextWatcher(this));
                channelContainer = (LinearLayout) restreamInputView.findViewById(R.id.ll_channels);
                noChannelView = restreamInputView.findViewById(R.id.tv_nochannel);
                refreshView = restreamInputView.findViewById(R.id.viewRefresh);
                refreshView.setOnClickListener(new RestreamStartClickListener(this));
                logoutView = (TextView) restreamInputView.findViewById(R.id.tv_logout);
                logoutView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                logoutView.getPaint().setAntiAlias(true);
                logoutView.setOnClickListener(v -> {
                    // Logging out drops all loaded data and the request flag, so a later login
                    // loads the channels again. showInputView then picks the panel from the API
                    // state.
                    restreamApi.logout();
                    channelsRequested = false;
                    loadingInProgress = false;
                    platformsById.clear();
                    selectedChannels.clear();
                    channelContainer.removeAllViews();
                    loginState = 0;
                    stopRefreshAnimation();
                    showInputView();
                });
                TextView tv = (TextView) restreamInputView.findViewById(R.id.tv_live_restream_guid);
                tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                tv.getPaint().setAntiAlias(true);
                tv.setOnClickListener(v -> {
                    FontHelper.openUrl(CreateRestreamLiveActivity.this, AppConfig.getInstance().getRestreamConfig().guideUrl);
                });
            }
            switchView(restreamInputView);
            // Loads at most once until the request flag is reset.
            loadChannels(false);
            break;
        }
        }
    }
    
    @Override
    protected boolean shouldRotateUi() {
        return false;
    }
    
    /**
     * Needs at least one selected channel. On a worker thread each channel is enabled or disabled
     * to match its choice, and each selected one gets the title unless the title is empty. The
     * first response code other than 10000 stops the loop. On success the RTMP address is
     * requested asynchronously; otherwise the progress is dismissed and a toast is shown on the UI
     * thread.
     */
    private void startRestreamLive() {
        int count = 0;
        for (SelectedChannel channel : selectedChannels) {
            if (channel.selected) {
                ++count;
            }
        }
        if (count <= 0) {
            showTip(null, getString(com.torrodor.ui.R.string.gw_live_restream_less_1), 0, 1500);
            return;
        }
        final String title = titleEditText.getText().toString();
        liveAction.setTitle(title);
        WFApp.getInstance().showProgressWithFlag(this, null, null, false, true);
        new Thread(() -> {
            RestreamResponse response = null;
            for (SelectedChannel sc : selectedChannels) {
                final int channelId = sc.channel.getId();
                response = restreamApi.enableChannel(channelId, sc.selected);
                if (response.getCode() != 10000) {
                    break;
                }
                if (!sc.selected || TextUtils.isEmpty(title)) {
                    continue;
                }
                response = restreamApi.updateChannelTitle(channelId, title);
                if (response.getCode() != 10000) {
                    break;
                }
            }
            // response is null only for an empty list, which the count check above rules out.
            if (response != null && response.getCode() == 10000) {
                restreamApi.getRtmpUrlAsync(new RestreamStringResultListener(this));
            } else {
                handler.post(() -> {
                    WFApp.getInstance().dismissProgress();
                    Toast.makeText(CreateRestreamLiveActivity.this, com.torrodor.ui.R.string.wf_live_rtmp_failed, Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Uses request code 1001, which onActivityResult handles.
     */
    private void startLogin() {
        startActivityForResult(RestreamLoginActivity.genIntent(this, 
                restreamAccount.clientId, restreamAccount.clientSecret, restreamAccount.redirectUri), 1001);
    }
    
    /**
     * Starts a load unless one is running or one was already requested; force clears the request
     * flag first. The old platforms, channels and channel views are cleared and the refresh view
     * spins. A worker thread then fetches the platforms, indexes them by id and requests the
     * channels asynchronously.
     */
    final void loadChannels(boolean force) {
        if (loadingInProgress) {
            return;
        }
        if (force) {
            channelsRequested = false;
        }
        if (!channelsRequested) {
            channelsRequested = true;
        } else {
            return;
        }
        loadingInProgress = true;
        platformsById.clear();
        selectedChannels.clear();
        channelContainer.removeAllViews();
        Animation refreshAnimation = AnimationUtils.loadAnimation(this, R.anim.gw_anim_round_rotate);
        if (refreshView != null && refreshAnimation != null) {
            refreshView.startAnimation(refreshAnimation);
        }
        new Thread(() -> {
            RestreamResponse response = restreamApi.getPlatforms();
            // On failure the loading flag is reset and the animation stopped. The requested flag is
            // also reset so a later call can try again, except when login is needed.
            if (response.getCode() != 10000) {
                handler.post(() -> {
                    loadingInProgress = false;
                    stopRefreshAnimation();
                    if (restreamApi.isNeedLogin()) {
                        return;
                    }
                    channelsRequested = false;
                    channelContainer.setVisibility(View.GONE);
                    noChannelView.setVisibility(View.VISIBLE);
                });
                return;
            }
            List<Platform> platforms = response.getPlatforms();
            // The map is filled here on the worker thread, hence the lock.
            synchronized (platformsById) {
                platformsById.clear();
                for (Platform platform : platforms) {
                    platformsById.put(platform.getId(), platform);
                }
            }
            restreamApi.getChannelsAsync(new RestreamChannelsResultListener(this));
        }).start();
    }
    
    void stopRefreshAnimation() {
        if (refreshView != null) {
            refreshView.clearAnimation();
        }
    }
    
    /**
     * Shows the panel and, if the login state changed since the last switch, hides the panel of
     * the previous state. A panel that was never inflated is null and is skipped.
     */
    private void switchView(View show) {
        show.setVisibility(View.VISIBLE);
        
        if (loginState != shownState) {
            View hide;
            switch (shownState) {
            case 0:
                hide = loginView;
                break;
            case 2:
                hide = restreamInputView;
                break;
            default:
                hide = null;
                break;
            }
            if (hide != null) {
                hide.setVisibility(View.GONE);
            }
            shownState = loginState;
        }
    }
            
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 1001: {
            // After the login screen the API state is read again. If the user is now logged in,
            // the cached channel data and the request flag are reset so the list loads fresh.
            restreamApi.refresh();
            if (!restreamApi.isNeedLogin()) {
                channelsRequested = false;
                platformsById.clear();
                selectedChannels.clear();
            }
            showInputView();
            break;
        }
        }
    }

    @Override
    protected void onPreCreate(Bundle args) {
        super.onPreCreate(args);
        
        // Created here because showInputView uses the API without a null check.
        restreamAccount = AppConfig.getInstance().getRestreamConfig();
        restreamApi = new RestreamApi(this, restreamAccount.clientId, restreamAccount.clientSecret, restreamAccount.redirectUri);
    }
    
    /**
     * One channel and whether the user picked it. startRestreamLive sends the flag for every
     * entry, picked or not.
     */
    static class SelectedChannel {
        Channel channel;
        boolean selected;
    }
}
