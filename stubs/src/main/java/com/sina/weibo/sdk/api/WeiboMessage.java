// Stands in for the Weibo SDK (com.sina.weibo.sdk), which no registry here serves. Called members only.
package com.sina.weibo.sdk.api;

/** A message to post, holding one media object. */
public class WeiboMessage {
    public BaseMediaObject mediaObject;
}
