// Stands in for the xUtils 2 HTTP library's RequestCallBack, which no registry serves. Called members only.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Callbacks of an asynchronous request, on the main thread: {@link #onStart} start, {@link #onLoading}
 * progress, {@link #onSuccess} success, {@link #onFailure} failure.
 */
public abstract class RequestCallBack<T> {
    public abstract void onFailure(HttpException error, String message);

    public abstract void onLoading(long loaded, long total, boolean uploading);

    public abstract void onStart();

    public abstract void onSuccess(ResponseInfo<T> response);
}
