/*
 * Drives one button and an optional progress bar through four states for a template: not
 * downloaded, downloading or waiting, paused, and used. bind stores the template and listener,
 * builds statusKey, and picks the starting state from the DownloadDao, from paused progress saved
 * in "template_status" preferences, or from a task the DownloadManager tracks. Each state sets its
 * own click listener, so clicks move the button on: a download click starts a task, a click while
 * downloading pauses and cancels it, and a paused click resumes from the captured progress. bind
 * must run before any show method or click, because they read templateObject, listener and
 * statusKey.
 */
package com.galnovio.wonderfie.download;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;

public class TemplateDownloadButton {

    /**
     * Callbacks from the host; isTemplateReady decides whether the used state hides the controls,
     * and onTemplateUse runs when a downloaded template is clicked.
     */
    public interface TemplateDownloadListener {
        DownloadManager.DownloadInfo getDownloadManager();

        void onTemplateDownload(TemplateObject templateObject);

        void onTemplateUse(TemplateObject templateObject);

        boolean isTemplateReady();
    }

    Button button;
    private ProgressBar progressBar;
    private DownloadDao templateChecker;

    TemplateObject templateObject;
    TemplateDownloadListener listener;

    /**
     * setBackgrounds can replace this; the downloading and used resources stay 0 until set, and 0
     * makes those states use a transparent background.
     */
    private int defaultBackgroundRes = R.drawable.basic_btn_blue_bg;
    private int downloadingBackgroundRes;
    private int usedBackgroundRes;
    private String usedText;
    
    /**
     * Key naming this template both in the DownloadManager and in the "template_status"
     * preferences; it is null until bind.
     */
    private String statusKey;
    
    public TemplateDownloadButton(DownloadDao templateChecker, Button button, ProgressBar progressBar) {
        this.templateChecker = templateChecker;
        this.button = button;
        this.progressBar = progressBar;
    }

    /**
     * Resets the bar to 0 and shows the default look; a click starts a download from 0.
     */
    final void showNotDownloaded() {
        setProgress(0);
        button.setBackgroundResource(defaultBackgroundRes);
        button.setText(WFApp.getInstance().getText(R.string.wf_source_download));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(0);
            }
        });
    }

    /**
     * A negative progress leaves bar and text unchanged and only swaps background and listener;
     * the click resumes from this same captured value.
     */
    private void showPaused(final float progress) {
        applyDownloadingBackground();
        if (progress >= 0) {
            setProgress((int) progress);
            button.setText(R.string.wf_source_download_continue);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(progress);
            }
        });
    }

    private void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Static form of setProgress for callers holding a button; a missing progress bar is ignored.
     */
    static void updateProgress(TemplateDownloadButton templateDownloadButton, int progress) {
        if (templateDownloadButton.progressBar != null) {
            templateDownloadButton.progressBar.setProgress(progress);
        }
    }

    private void applyDownloadingBackground() {
        if (downloadingBackgroundRes == 0) {
            button.setBackgroundColor(Color.TRANSPARENT);
        } else {
            button.setBackgroundResource(downloadingBackgroundRes);
        }
    }
    
    /**
     * When the config value "disableDownloadForPaiDuoLa" is "true", only a dialog is shown and the
     * state stays as it was; the button's context must be an Activity for the cast. The float
     * progress is truncated, so 42.7 shows 42 and "42%", or the waiting text when the manager
     * already has tasks.
     */
    private void startDownload(final float progress) {
        if ("true".equals(ConfigManager.getInstance().getString("WonderfieSource", "disableDownloadForPaiDuoLa"))) {
            new AppDownloadDialog((Activity) button.getContext())
                    .show();
            return;
        }
        applyDownloadingBackground();
        if (progress >= 0) {
            int iProgress = (int) progress;
            setProgress(iProgress);
            if (DownloadManager.getInstance().taskCount() > 0) {
                button.setText(WFApp.getInstance().getText(R.string.wf_source_download_waiting));
            } else {
                button.setText(iProgress + "%");
            }
        }
        // While running, a click reads the manager's current progress and shows the paused state
        // with it before cancelling, so the paused button resumes from the last reported value.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int progress = DownloadManager.getInstance().getProgress(statusKey);
                showPaused(progress);
                DownloadManager.getInstance().cancelTask(statusKey);
            }
        });
        // Progress is passed as the resume offset, truncated to int, with a new listener bound to
        // this button.
        DownloadManager.getInstance().startDownload(templateObject.getName(), statusKey, new DownloadProgressListener(this), templateObject.dlBasePath(), (int) progress);
    }
    
    /**
     * Reads listener, so it needs bind first; a ready template hides the controls, otherwise the
     * used look, full bar and a click to onTemplateUse are shown.
     */
    final void showUsed() {
        if (listener.isTemplateReady()) {
            button.setVisibility(View.GONE);
            if (null != progressBar) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            if (usedBackgroundRes == 0) {
                button.setBackgroundColor(Color.TRANSPARENT);
            } else {
                button.setBackgroundResource(usedBackgroundRes);
            }
            if (TextUtils.isEmpty(usedText)) {
                button.setText(R.string.wf_source_use);
            } else {
                button.setText(usedText);
            }
            setProgress(100);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTemplateUse(templateObject);
                }
            });
        }
    }

    public void bind(TemplateObject templateObject, TemplateDownloadListener listener) {
        this.templateObject = templateObject;
        // For a type name "frame" and seq 3 the key is "dltemplate_frame_3".
        this.statusKey = new StringBuilder("dltemplate_").append(this.templateObject.getTempTypeName()).append("_").append(this.templateObject.getSeq()).toString();
        this.listener = listener;
        button.setTag(templateObject);
        // Order of precedence: an existing download wins, then saved paused progress, then a task
        // the manager tracks, else not downloaded.
        if (templateChecker.exists(templateObject)) {
            showUsed();
        } else {
            // paused downloads keep their progress in the "template_status" preferences
            if (WFApp.getInstance().getSharedPreferences("template_status", Context.MODE_PRIVATE).contains(statusKey)) {
                showPaused(WFApp.getInstance().getSharedPreferences("template_status", Context.MODE_PRIVATE).getInt(statusKey, 0));
            } else if (DownloadManager.getInstance().isTracked(statusKey)) {
                applyDownloadingBackground();
                // The waiting text is shown when isRunning is true and the percentage otherwise; a
                // fresh listener is attached so updates for this key reach this button.
                int progress = DownloadManager.getInstance().getProgress(statusKey);
                setProgress(progress);
                if (DownloadManager.getInstance().isRunning(statusKey)) {
                    button.setText(WFApp.getInstance().getText(R.string.wf_source_download_waiting));
                } else {
                    button.setText(progress + "%");
                }
                DownloadManager.getInstance().attachListener(statusKey, new DownloadProgressListener(this));
            } else {
                showNotDownloaded();
            }
        }
    }

    /**
     * Click path for callers: uses a downloaded template, starts from saved paused progress (0
     * when none is saved) if the manager does not track the key, and does nothing while it does.
     */
    public void onButtonClick() {
        if (templateChecker.exists(templateObject)) {
            listener.onTemplateUse(templateObject);
        } else if (!DownloadManager.getInstance().isTracked(statusKey)) {
            final int paused = WFApp.getInstance().getSharedPreferences("template_status", Context.MODE_PRIVATE).getInt(statusKey, 0);
            startDownload(paused);
        }
    }

    /**
     * Passing 0 for the downloading or used resource gives a transparent background in that state.
     */
    public void setBackgrounds(int defaultBackgroundRes, int downloadingBackgroundRes, int usedBackgroundRes) {
        this.defaultBackgroundRes = defaultBackgroundRes;
        this.downloadingBackgroundRes = downloadingBackgroundRes;
        this.usedBackgroundRes = usedBackgroundRes;
    }

    /**
     * Null or empty text falls back to the wf_source_use string.
     */
    public void setUsedText(String usedText) {
        this.usedText = usedText;
    }
}
