// Stands in for the Weibo SDK (com.sina.weibo.sdk), which no registry here serves. Called members only.
package com.sina.weibo.sdk.exception;

/** An error from a Weibo sign-in or request. */
public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
