/*
 * Collects a custom RTMP or RTMPS address on the live setup screen and returns it to the caller as
 * a LiveActionCustom. showInputView, called from the base class's onResume, builds the input panel
 * once and then only shows it. submitUrl validates the text, normalizes the scheme, stops the
 * preview camera and finishes with RESULT_OK and the action in the result intent.
 */
package com.torrodor.gui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import common.app.base.util.StringBuilders;

import com.torrodor.hohemstudiox.R;
import com.torrodor.live.LiveActionCustom;

public class CreateCustomLiveActivity extends CreateLiveBaseActivity{
    
    private View inputView;
    EditText urlEditText;
    private LiveActionCustom liveAction;
    
    /**
     * {@link #onResume()}
     */
    @Override
    protected void showInputView() {
        // The action and the panel are built only on the first call; later resumes just make the
        // panel visible again.
        if (liveAction == null) {
            liveAction = new LiveActionCustom();
            liveAction.setHandler(handler);
        }
        if (inputView == null) {
            inputView = LayoutInflater.from(this).inflate(R.layout.gw_create_live_custom_input, contentLayout, false);
            contentLayout.addView(inputView);
            inputView.findViewById(android.R.id.closeButton).setOnClickListener(new CreateCustomClickListener(this));
            inputView.findViewById(android.R.id.button1).setOnClickListener(new CreateCustomOptionClickListener(this));
            urlEditText = (EditText) inputView.findViewById(android.R.id.edit);
            urlEditText.setOnEditorActionListener(new CreateCustomEditorActionListener(this));
            urlEditText.addTextChangedListener(new CreateCustomTextWatcher(this));
            urlEditText.requestFocus();
            // Puts the cursor after any existing text.
            urlEditText.setSelection(urlEditText.getText().length());
        }
        inputView.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected boolean shouldRotateUi() {
        // With false, updateRotation leaves the panel and dialog angles alone; only the preview
        // mirror follows the orientation.
        return false;
    }
    
    static void submitUrl(CreateCustomLiveActivity activity) {
        String url = activity.urlEditText.getText().toString().trim();
        if (url.contains("\n")) {
            url = url.replaceAll("\n", "");
        }
        if (TextUtils.isEmpty(url)) {
            activity.showTip(null, activity.getString(com.torrodor.ui.R.string.gw_live_custom_tip_no_url), 0, 1500);
            activity.urlEditText.requestFocus();
        } else {
            String prefix = null;
            if (url.length() > 8
                    && "rtmps://".equalsIgnoreCase(url.substring(0, 8))) {
                prefix = "rtmps://";
            }
            if (prefix == null && url.length() > 7
                    && "rtmp://".equalsIgnoreCase(url.substring(0, 7))) {
                prefix = "rtmp://";
            }
            if (prefix == null) {
                activity.showTip(null, activity.getString(com.torrodor.ui.R.string.gw_live_custom_tip_wrong_url), 0, 1500);
                activity.urlEditText.requestFocus();
            } else {
                String playUrl = StringBuilders.of(prefix).append(url.substring(prefix.length())).toString();
                activity.liveAction.setPlayUrl(playUrl);
                // cameraView is null when no camera parameters were passed; see readArguments.
                if (activity.cameraView != null) {
                    activity.cameraView.stopCamera();
                }
                Intent intent = new Intent();
                // The caller reads the action back under this class's canonical name.
                intent.putExtra(LiveActionCustom.class.getCanonicalName(), activity.liveAction);
                activity.setResult(RESULT_OK, intent);
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }
    }

}
