package com.torrodor.hohemstudiox.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.ThirdPartyConfig;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.thirdpart.api.WechatShare;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.torrodor.hohemstudiox.R;

import org.json.JSONObject;

/**
 * WeChat's result screen (the SDK starts "<package>.wxapi.WXEntryActivity"). It finishes the sign-in that
 * WechatShare.login sent: the code in the SendAuth answer is exchanged for the user's openid and profile at
 * WeChat's API ([Wechat] apiUrl), the user is registered as the member "wx#<openid>" with login type "wx",
 * and the session is marked logged in. A cancel or an error shows the login error. It shows nothing itself.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // WechatShare.login made the link; after a restart of the process it is made again.
        if (WechatShare.wxApi == null) {
            WechatShare.wxApi = WXAPIFactory.createWXAPI(this, ThirdPartyConfig.wechatAppKey, false);
        }
        if (!WechatShare.wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            MemberLoginBaseActivity.showLoginError(getString(R.string.wf_member_login_canceled));
            finish();
            return;
        }
        final String code = ((SendAuth.Resp) resp).code;
        WFApp.getInstance().showBlockingProgress(this, "", "", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LoadResult result = register(code);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WFApp.getInstance().dismissProgress();
                        if (result.hasError()) {
                            MemberLoginBaseActivity.showLoginError(result.getMessage());
                        } else {
                            MemberSession.getInstance().markLoggedIn();
                        }
                        finish();
                    }
                });
            }
        }).start();
    }

    /** Code -> access token and openid -> profile -> the member "wx#<openid>". Runs off the UI thread. */
    private static LoadResult register(String code) {
        try {
            // [Wechat] apiUrl names the API's address (a stand-in's on this machine); WeChat's own by default.
            String api = ConfigManager.getInstance().getString("Wechat", "apiUrl");
            api = api.isEmpty() ? "https://api.weixin.qq.com/sns/" : api;
            JSONObject token = getJson(api + "oauth2/access_token?appid=" + Uri.encode(ThirdPartyConfig.wechatAppKey)
                    + "&secret=" + Uri.encode(ThirdPartyConfig.wechatAppSecret) + "&code=" + Uri.encode(code)
                    + "&grant_type=authorization_code");
            JSONObject user = token == null || !token.has("openid") ? token : getJson(api + "userinfo?access_token="
                    + Uri.encode(token.getString("access_token")) + "&openid=" + Uri.encode(token.getString("openid")));
            if (user == null) {
                return NetworkClient.errorResult(WFApp.getInstance().getString(R.string.wf_basic_network_error));
            }
            if (!user.has("openid")) {
                return NetworkClient.errorResult(user.optString("errmsg"));
            }
            // sex: 1 male, 2 female, 0 not given.
            int sex = user.optInt("sex");
            return MemberApi.register2("wx#" + user.getString("openid"), user.optString("nickname"),
                    sex == 2 ? "F" : sex == 1 ? "M" : "", "", "", user.optString("headimgurl"), "wx");
        } catch (Exception e) {
            e.printStackTrace();
            return NetworkClient.unknownErrorResult();
        }
    }

    /** The JSON body of a GET, or null when the request fails. */
    private static JSONObject getJson(String url) throws Exception {
        HttpRequest request = new HttpRequest(url);
        request.get();
        return request.hasError() ? null : new JSONObject(request.getResponseBody());
    }
}
