// Stands in for the xUtils 2 HTTP library's ResponseStream, which no registry serves. Called members only.
package com.lidroid.xutils.http;

/**
 * A finished response: status code and body text.
 */
public class ResponseStream {
    private final int status;
    private final String body;

    public ResponseStream(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /** Status code. */
    public int getStatusCode() {
        return status;
    }

    /** Body as UTF-8 text. */
    public String readString() {
        return body;
    }
}
