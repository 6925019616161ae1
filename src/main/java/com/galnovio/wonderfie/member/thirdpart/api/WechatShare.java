/*
 * Wraps the WeChat SDK for login and sharing. Each public action first calls register, which
 * stores a new IWXAPI in the static wxApi and checks that WeChat is installed and supports the
 * API, showing an error dialog when it does not, before registering the app id. login sends an
 * authorization request. shareImage and shareWebpage build a media message with a PNG thumbnail
 * and send it to a chat or the timeline, broadcasting SHARE_FAILED_ACTION and showing a toast when
 * sending fails.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.member.ThirdPartyConfig;
import com.galnovio.wonderfiemember.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 微信的统一操作辅助类
 */
public class WechatShare {
    private String appId = ThirdPartyConfig.wechatAppKey;
    /**
     * Static and replaced on every register call, so code reading wxApi sees the instance from the
     * latest register.
     */
    public static IWXAPI wxApi ;

    public WechatShare() {
        String appSecret = ThirdPartyConfig.wechatAppSecret;
    }

    /**
     * Appends the current time in milliseconds, e.g. prefix "img" at time 1234 gives "img1234".
     */
    private String createTransactionId(String prefix) {
        return prefix + System.currentTimeMillis();
    }
    
    private void showShareFailure() {
        WFApp.getInstance().broadcastAction(ThirdPartLogin.SHARE_FAILED_ACTION, null);
        Toast.makeText(WFApp.getInstance(), WFApp.getInstance().getString(R.string.wf_member_share_failed), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Encodes to PNG in memory and returns the bytes. With recycle true the bitmap is freed after
     * encoding, so the caller must not use it afterwards. A null bitmap throws, which the share
     * methods catch.
     */
    private byte[] compressBitmap(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if (recycle) {
            bitmap.recycle();
        }

        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }
    
    /**
     * Returns false after showing a dialog when WeChat is missing or doesn't support the API;
     * otherwise returns the SDK's registration result.
     */
    public boolean register(Activity pActivity) {
        wxApi = WXAPIFactory.createWXAPI(pActivity, appId, false);
        final boolean ok = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
        if (!ok) {
            CommonDialog dialog = new CommonDialog(pActivity);
            dialog.setMessage(pActivity.getString(R.string.wf_member_share_wechat_error));
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.show();
            return false;
        }
        
        return wxApi.registerApp(appId);
    }
    public void login(Activity pActivity) {
        if (!register(pActivity)) {
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo"; //应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
        req.state = "fiedora_wechat_login"; //用于保持请求和回调的状态，授权请求后原样带回
        wxApi.sendReq(req);
    }

    /**
     * Returns silently if registration fails or the file doesn't exist, without a failure
     * broadcast in those cases.
     */
    public void shareImage(Activity pActivity, boolean timeline, String picPath) {
        if (!register(pActivity)) return;
        File f = new File(picPath);
        if (!f.exists()) return;
        
        WXImageObject imageObject = new WXImageObject();
        imageObject.imagePath = picPath;
        
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;
        try {
            // If the thumbnail fails, the catch below is reached, so nothing is sent and the
            // failure is shown.
            msg.thumbData = compressBitmap(new ImageLoader().loadBitmapFromSource(picPath, new com.nostra13.universalimageloader.core.assist.ImageSize(64, 96)), true);
            
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = createTransactionId("img");
            req.message = msg;
            // timeline selects WXSceneTimeline; otherwise the message goes to a chat session.
            req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            // A false return from sendReq is reported as a failure; a true return only means the
            // request was handed to the SDK.
            if (!wxApi.sendReq(req)) {
                showShareFailure();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showShareFailure();
        }
    }
    
    /**
     * Unlike shareImage, a thumbnail failure here is only logged, and the page is still sent
     * without thumbData.
     */
    public void shareWebpage(Activity pActivity, boolean timeline, String url, String title, String body, String imgUrl) {
        if (!register(pActivity)) return;
        
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = body;
        try {
            // The thumbnail is loaded from imgUrl within 64x96 bounds and recycled after encoding.
            msg.thumbData = compressBitmap(new ImageLoader().loadBitmapFromSource(imgUrl, new com.nostra13.universalimageloader.core.assist.ImageSize(64, 96)), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransactionId("webpage");
        req.message = msg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        if (!wxApi.sendReq(req)) {
            showShareFailure();
        }
    }

}
