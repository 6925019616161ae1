// Stands in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which no registry here serves. Called members only.
package com.tencent.mm.sdk.openapi;

/** The WeChat app's answer to a request, handed to the app's result activity. */
public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String transaction;
}
