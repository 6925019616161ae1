// Stands in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which no registry here serves. Called members only.
package com.tencent.mm.sdk.openapi;

/** The app's link to the WeChat app. */
public interface IWXAPI {
    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(android.content.Intent intent, IWXAPIEventHandler handler);
}
