// Stands in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which no registry here serves. Called members only.
package com.tencent.mm.sdk.openapi;

/** Sign-in through the WeChat app. */
public final class SendAuth {
    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    /** The answer to a Req: on ERR_OK, a one-time code that the app exchanges for the user's openid. */
    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
