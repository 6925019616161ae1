// Stands in for the xUtils 2 HTTP library's HttpRequest, which no registry serves. Called members only.
package com.lidroid.xutils.http.client;

/**
 * Request holder; {@link HttpMethod} is the HTTP method.
 */
public class HttpRequest {
    /** HTTP methods. */
    public enum HttpMethod {
        GET, POST
    }
}
