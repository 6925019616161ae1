// Stands in for the Weibo SDK (com.sina.weibo.sdk), which no registry here serves. Called members only.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

/** A request to post a message through the Weibo app. */
public class SendMessageToWeiboRequest {
    public String transaction;
    public WeiboMessage message;
}
