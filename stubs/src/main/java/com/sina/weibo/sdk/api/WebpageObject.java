// Stands in for the Weibo SDK (com.sina.weibo.sdk), which no registry here serves. Called members only.
package com.sina.weibo.sdk.api;

/** A web page posted with a message. */
public class WebpageObject extends BaseMediaObject {
    public String defaultText;
}
