package com.galnovio.wonderfie.loader;

/**
 * 数据加载器回调接口
 */
public interface LoadCallback {

    /**
     * 数据加载回调
     *
     * @param result
     */
    void onLoaded(LoadResult result);
}
