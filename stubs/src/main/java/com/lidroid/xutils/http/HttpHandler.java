// Stands in for the xUtils 2 HTTP library's HttpHandler, which no registry serves. Called members only.
package com.lidroid.xutils.http;

/**
 * A running request; {@link #cancel} cancels it.
 */
public class HttpHandler {
    private volatile boolean cancelled;

    /** Cancels the request: no more bytes are read and no callback follows. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
