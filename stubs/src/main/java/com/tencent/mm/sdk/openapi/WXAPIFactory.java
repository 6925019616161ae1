// Stands in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which no registry here serves. Called members only.
// The stand-in plays the WeChat app's part in sign-in: it answers a SendAuth.Req itself by starting the app's
// result activity (<package>.wxapi.WXEntryActivity) with a SendAuth.Resp, which carries a code for the local
// test account that a run or test names with -Dstub.signin.account=NAME, and says the user cancelled without
// it. Other requests (shares) go to the WeChat app (package com.tencent.mm), which is not installed here, so
// they are not sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

/** Makes the link to the WeChat app. */
public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return true;
            }

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (registered == null) {
                    return false;
                }
                Intent intent;
                if (req instanceof SendAuth.Req) {
                    String account = System.getProperty("stub.signin.account", "");
                    intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
                    intent.putExtra("wxapi_auth", true);
                    intent.putExtra("wxapi_errcode", account.isEmpty() ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK);
                    intent.putExtra("wxapi_code", account.isEmpty() ? null : "local-" + account);
                    intent.putExtra("wxapi_state", ((SendAuth.Req) req).state);
                } else {
                    intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                    if (intent == null) {
                        return false;
                    }
                    intent.putExtra("_wxapi_appid", registered);
                }
                intent.putExtra("wxapi_transaction", req.transaction);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.getBooleanExtra("wxapi_auth", false)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra("wxapi_errcode", BaseResp.ErrCode.ERR_USER_CANCEL);
                resp.code = intent.getStringExtra("wxapi_code");
                resp.state = intent.getStringExtra("wxapi_state");
                resp.transaction = intent.getStringExtra("wxapi_transaction");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
