/*
 * Options for AsyncLoader.load: an opaque payload for createResult, a progress tag, and three
 * flags that all default to false. showLoading and silent only take effect when forceRefresh is
 * set, because only that path shows the blocking progress.
 */
package com.galnovio.wonderfie.loader;

/**
 * 加载参数
 */
public class LoadOptions {

    /**
     * Arbitrary input for the loader, handed over unchanged through getPayload.
     */
    private Object payload;

    /**
     * 加载时显示的提示文字
     */
    private String tag;

    /**
     * 是否强制刷新
     */
    private boolean forceRefresh = false;

    /**
     * 刷新过程中是否不显示进度条
     */
    private boolean silent = false;

    /**
     * 是否显示默认进度框
     */
    private boolean showLoading = false;

    public LoadOptions(Object payload) {
        this.payload = payload;
    }

    public LoadOptions() {
        // use default
    }

    public Object getPayload() {
        return payload;
    }

    public String getTag() {
        return tag;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }
}
