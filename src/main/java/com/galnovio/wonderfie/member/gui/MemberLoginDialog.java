/*
 * Shows the social-login dialog in one of two layouts. When the session already holds a
 * third-party login, it offers a one-tap cached login for that account; otherwise it lists the
 * sign-in providers enabled for this device. Each provider button logs an analytics event and
 * hands off to the shared ThirdPartLogin, or for Facebook to the base class's fbDelegate, passing
 * a callback bound to this dialog. The cached login posts to the gateway on a worker thread and
 * feeds its result into the same LoginDialogCallback path. Activity and permission results are
 * forwarded to fbDelegate (through the base) and to socialLogin, so those hooks must keep calling
 * super.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.ThirdPartyConfig;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.view.MyImageView;

import org.json.JSONObject;

/**
 * 登入對話盒
 *
 */
public class MemberLoginDialog extends MemberLoginDialogBase implements
        View.OnClickListener {
    /**
     * Host activity captured in onAttach. Every view and provider call here uses it, so it is set
     * only after attach.
     */
    private Activity activity;
    private LinearLayout container;

    /**
     * Created in onAttach with the host activity. The null checks in the forwarding hooks cover
     * calls that arrive before attach.
     */
    private ThirdPartLogin socialLogin;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super forwards the result to fbDelegate first; socialLogin then receives the same
        // result.
        super.onActivityResult(requestCode, resultCode, data);
        if (socialLogin != null) {
            socialLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        this.activity = (Activity) context;
        this.socialLogin = new ThirdPartLogin(activity);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.ll_facebook) {

            logLoginEvent("fb", "");

            // fbDelegate stays null when Facebook was disabled at onCreate, so in that case the
            // tap only logs the event.
            if (fbDelegate != null) {
                fbDelegate.loginWithFragment(MemberLoginDialog.this, new FacebookLoginCallback(this));
            }

        } else if (id == R.id.ll_twitter) {

            logLoginEvent("twitter", "");

            socialLogin.loginTwitter(new LoginDialogCallback(this));

        } else if (id == R.id.ll_google) {

            logLoginEvent("googleplus", "");

            socialLogin.loginGooglePlus(new LoginDialogCallback(this));

        } else if (id == R.id.ll_sina) {

            logLoginEvent("sina", "");

            socialLogin.loginSina(new LoginDialogCallback(this));

        } else if (id == R.id.ll_qq) {

            logLoginEvent("qq", "");

            socialLogin.loginQq(new LoginDialogCallback(this));

        } else if (id == R.id.ll_instagram) {

            logLoginEvent("instagram", "");

            socialLogin.loginInstagram(new LoginDialogCallback(this));

        } else if (id == R.id.ll_wechat) {

            // Unlike the other providers, WeChat dismisses the dialog before handing off, and no
            // callback is passed from here.
            dismiss();

            logLoginEvent("wx", "");

            socialLogin.loginWechat();

        } else if (id == R.id.btn_close) {

            dismiss();

        } else if (id == R.id.btn_wfmember_login) {

            // The dialog is dismissed and the member login screen is started for result with
            // request code 14117. The host must be a BaseActivity for the cast below to succeed.
            dismiss();

            logLoginEvent("wonderfieMember", "");

            ((BaseActivity) activity).startActivityForResultByClass(MemberLoginActivity.class,
                    14117);

        } else if (id == R.id.btn_login) {

            // The event value records which provider the cached session came from, e.g. "fb".
            logLoginEvent("cacheLogin", MemberSession.getInstance().getLoginType());

            // The blocking progress is shown on the calling thread before the worker starts. The
            // worker dismisses it whether the request succeeds, reports an error or throws.
            WFApp.getInstance().showBlockingProgress(activity, "", "", false);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    LoadResult result;
                    try {
                        // Re-registers the cached account with the gateway action
                        // "mem"/"register", with fb_yn set to "1" and the userid stored in the
                        // session.
                        GatewayRequest params = new GatewayRequest(
                                "mem", "register");
                        params.addParam("fb_yn", "1");
                        params.addParam("userid", MemberSession.getInstance().getMemInfoField(
                                "userid"));

                        result = NetworkClient.parseServerResponse(params);
                        // Only a response without error is passed to saveLoginData, together with
                        // the session's current login type, so the provider recorded for the
                        // session is kept.
                        if (!result.hasError()) {
                            JSONObject jsonData = (JSONObject) result.getData();
                            MemberSession.getInstance().saveLoginData(
                                    MemberSession.getInstance().getLoginType(),
                                    jsonData.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception, including a failed cast of the response data, becomes a
                        // generic error result, so result is always assigned before it is handed
                        // on.
                        result = NetworkClient.unknownErrorResult();
                    }
                    WFApp.getInstance().dismissProgress();

                    // The result travels in msg.obj, and the callback is given a null first
                    // argument.
                    Message msg = new Message();
                    msg.obj = result;
                    // cache login 做普通登入解析
                    new LoginDialogCallback(MemberLoginDialog.this).handle(null, msg);
                }
            }).start();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A fresh container is built on each onCreateView. Its width is 70% of the screen, e.g. a
        // 1080 px screen gives (int)(1080 * 0.7) = 756 px, and its height wraps content.
        this.container = new LinearLayout(activity);
        this.container.setLayoutParams(new ViewGroup.LayoutParams(
                (int) (ScreenUtils.getScreenWidth(activity) * 0.7), ViewGroup.LayoutParams.WRAP_CONTENT));

        // A stored third-party session selects the cached-login layout; otherwise setupDefaultView
        // fills the container with the provider list.
        if (MemberSession.getInstance().isThirdPartyLogin()) {
            this.container.removeAllViews();
            View view = LayoutInflater.from(activity).inflate(R.layout.member_login_cache_dialog,
                    this.container, false);
            this.container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            View btn_close = view.findViewById(R.id.btn_close);
            btn_close.setOnClickListener(this);

            MyImageView ivPic = (MyImageView) view.findViewById(R.id.iv_pic);

            // A 100 dp radius on all four corners rounds the avatar image.
            float radius = JsonUtils.dpToPx(activity, 100.0F);
            ivPic.setCornerRadii(radius, radius, radius, radius);
            NetworkClient.loadAvatarIfMissing(ivPic);

            String loginType = MemberSession.getInstance().getLoginType();

            // The badge shows which provider the cached account used. The type is compared
            // ignoring case, and a type that matches none of these leaves the image the layout
            // gave it.
            ImageView ivMStatus = (ImageView) view.findViewById(R.id.iv_mstatus);
            if (loginType.equalsIgnoreCase("fb")) {
                ivMStatus.setImageResource(R.drawable.member_ic_login_sfb);
            } else if (loginType.equalsIgnoreCase("googleplus")) {
                ivMStatus.setImageResource(R.drawable.member_ic_login_sgplus);
            } else if (loginType.equalsIgnoreCase("qq")) {
                ivMStatus.setImageResource(R.drawable.member_ic_login_sqq);
            } else if (loginType.equalsIgnoreCase("sina")) {
                ivMStatus.setImageResource(R.drawable.member_ic_login_ssina);
            } else if (loginType.equalsIgnoreCase("twitter")) {
                ivMStatus.setImageResource(R.drawable.member_ic_login_stw);
            } else if (loginType.equalsIgnoreCase("instagram")) {
                ivMStatus.setImageResource(R.drawable.member_ic_login_sinstagram);
            } else if (loginType.equalsIgnoreCase("wx")) {
                ivMStatus.setImageResource(R.drawable.member_ic_login_swechat);
            }

            TextView tvName = (TextView) view.findViewById(R.id.tv_name);
            tvName.setText(MemberSession.getInstance().getName());

            View btnLogin = view.findViewById(R.id.btn_login);
            btnLogin.setOnClickListener(this);

            View btnOtherLogin = view.findViewById(R.id.btn_other_login);
            btnOtherLogin.setOnClickListener(new DialogDismissClickListener(this));

        } else {
            setupDefaultView();
        }

        // The dialog gives its content view its own layout params; the frame keeps the container's width.
        FrameLayout dialogContainer = new FrameLayout(activity);
        dialogContainer.addView(this.container);
        return dialogContainer;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        if (socialLogin != null) {
            socialLogin.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
        }
    }

    /**
     * Fills the container with the provider list. Each entry is wired to onClick only when it is
     * both available and allowed for the device class; otherwise it is hidden with GONE, so the
     * remaining entries close up.
     */
    final void setupDefaultView() {
        this.container.removeAllViews();
        View view = LayoutInflater.from(activity).inflate(R.layout.member_login_dialog, this.container, false);
        this.container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View btn_close = view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);

        View btn_login = view.findViewById(R.id.btn_wfmember_login);
        btn_login.setOnClickListener(this);

        // On tablets only QQ, Sina and WeChat can appear; on phones Facebook, Google, Instagram,
        // Twitter and WeChat can. Each is still subject to its own availability check.
        final boolean isTablet = ScreenUtils.isTablet();

        //fb
        if (!isTablet && NetworkClient.isFacebookEnabled()) {
            View ll_facebook = view.findViewById(R.id.ll_facebook);
            ll_facebook.setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_facebook).setVisibility(View.GONE);
        }

        // google
        if (!isTablet && NetworkClient.isGooglePlusEnabled()) {
            View ll_google = view.findViewById(R.id.ll_google);
            ll_google.setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_google).setVisibility(View.GONE);
        }

        // instagram
        if (!isTablet && !TextUtils.isEmpty(ThirdPartyConfig.instagramAppKey)) {
            // Instagram has no availability call; a non-empty configured app key is what enables
            // it.
            View ll_instagram = view.findViewById(R.id.ll_instagram);
            ll_instagram.setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_instagram).setVisibility(View.GONE);
        }

        // qq
        if (isTablet && NetworkClient.isQqLoginAvailable()) {
            View ll_qq = view.findViewById(R.id.ll_qq);
            ll_qq.setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_qq).setVisibility(View.GONE);
        }

        // sina
        if (isTablet && NetworkClient.isWeiboAvailable()) {
            View ll_sina = view.findViewById(R.id.ll_sina);
            ll_sina.setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_sina).setVisibility(View.GONE);
        }

        // twitter
        if (!isTablet && NetworkClient.isTwitterAvailable()) {
            View ll_twitter = view.findViewById(R.id.ll_twitter);
            ll_twitter.setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_twitter).setVisibility(View.GONE);
        }

        // wechat
        if (NetworkClient.isWeChatAvailable()) {
            // WeChat is the only provider not gated on the device class.
            View ll_wechat = view.findViewById(R.id.ll_wechat);
            ll_wechat.setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_wechat).setVisibility(View.GONE);
        }
    }

}
