// Stands in for the xUtils 2 HTTP library's ResponseInfo, which no registry serves. Called members only.
package com.lidroid.xutils.http;

/**
 * The result of a finished request.
 */
public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
