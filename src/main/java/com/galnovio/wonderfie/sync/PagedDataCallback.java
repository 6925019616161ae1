/*
 * Callback for paged loads: first page, appended pages, completion or failure, plus a
 * receiver-supplied Handler.
 */
package com.galnovio.wonderfie.sync;

import android.os.Handler;

import java.util.List;

/**
 * <h1>数据回调接口</h1>
 *
 * @param <T> 数据项的类型
 */
public interface PagedDataCallback<T> {
    void onDataLoaded(List<T> data);

    void onDataAppended(List<T> data);

    void onLoadFinished();

    void onLoadFailed();

    Handler getHandler();
}
