// Stands in for the xUtils 2 HTTP library's HttpException, which no registry serves. Called members only.
package com.lidroid.xutils.exception;

/**
 * A failed request: the HTTP status (0 when none arrived) and the cause.
 */
public class HttpException extends Exception {
    private final int status;

    public HttpException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int getExceptionCode() {
        return status;
    }
}
