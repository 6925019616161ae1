// Stands in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which no registry here serves. Called members only.
package com.tencent.mm.sdk.openapi;

/** Receives what IWXAPI.handleIntent reads from the intent that started the app's result activity. */
public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
