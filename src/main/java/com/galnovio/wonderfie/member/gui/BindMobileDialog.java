/*
 * Builds and drives the dialog that links a mobile number to the member account. show2 inflates
 * the layout into a container sized to 80% of the screen width and wires three listeners: the code
 * view, the close button (which cancels) and the bind button (which leads to bindMobile). Both
 * requests go through request handlers with forced refresh and a loading indicator, and their
 * callbacks call back into the static helpers here. A successful code request starts a 60-second
 * countdown thread that rewrites the code view each second, and the countdownThread field keeps it
 * to one thread at a time.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;
import com.galnovio.wonderfie.member.request.SmsRequestHandler;
import com.galnovio.wonderfie.image.ScreenUtils;

public class BindMobileDialog {

    /**
     * These views are assigned in show2 and read by the listeners and callbacks, so the static
     * helpers rely on show2 having run first.
     */
    EditText mobileEdit;
    TextView sendCodeView;
    EditText verifyCodeEdit;
    Activity activity;
    /**
     * Set to null after dismiss or cancel, so a second close or a late completion finds nothing to
     * act on.
     */
    Dialog dialog;
    private LinearLayout container;
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * Non-null while a countdown runs; CountdownRunnable resets it to null when the 60 seconds
     * end, which lets startCountdown start a new one.
     */
    Thread countdownThread;

    public BindMobileDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * 请求验证码
     */
    static void sendVerifyCode(BindMobileDialog owner) {
        String mobile = owner.mobileEdit.getText().toString();
        // Nothing is sent for an empty number, and no format check is made here.
        if (TextUtils.isEmpty(mobile)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("mobile", mobile);

        LoadOptions options = new LoadOptions(bundle);
        options.setForceRefresh(true);
        options.setShowLoading(true);

        // The view is disabled before the request so repeated taps cannot send again;
        // VerifyCodeCallback re-enables it on error, and CountdownRunnable re-enables it when the
        // countdown ends.
        owner.sendCodeView.setEnabled(false);
        owner.sendCodeView.setText(com.galnovio.wonderfiemember.R.string.wf_verify_code_sending);
        SmsRequestHandler requestHandler = new SmsRequestHandler(owner.activity);
        requestHandler.load(2015112602, options, new VerifyCodeCallback(owner));
    }

    /**
     * 弹出错误信息
     */
    static void showBindError(BindMobileDialog owner, String msg) {
        // An empty server message falls back to the generic bind-failed string; the toast uses the
        // application context rather than the activity.
        if (TextUtils.isEmpty(msg)) {
            msg = owner.activity.getString(com.galnovio.wonderfiemember.R.string.wf_member_band_mobile_failed);
        }
        Toast.makeText(WFApp.getInstance(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 绑定手机号
     */
    static void bindMobile(BindMobileDialog owner, String mobile, String code) {
        // The request is skipped without feedback unless both fields are filled and the code has
        // exactly six characters, so "12345" and "1234567" both return here.
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(code) || code.length() != 6) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("mobile", mobile);
        bundle.putString("smscode", code);

        LoadOptions options = new LoadOptions(bundle);
        options.setForceRefresh(true);
        options.setShowLoading(true);

        MemberRequestHandler requestHandler = new MemberRequestHandler(owner.activity);
        requestHandler.load(2019051301, options, new BindMobileCallback(owner));
    }

    /**
     * 启动倒计时
     */
    static void startCountdown(BindMobileDialog owner) {
        // A call made while a countdown is running is ignored, so resending cannot start
        // overlapping timers; startTime is taken now, so the 60 seconds count from the successful
        // send.
        if (owner.countdownThread == null) {
            long startTime = System.currentTimeMillis();
            owner.countdownThread = new Thread(new CountdownRunnable(owner, startTime));
            owner.countdownThread.start();
        }
    }

    /**
     * 绑定手机号完成后处理
     */
    static void onBindFinished(BindMobileDialog owner) {
        // The dialog is dismissed only once, and clearing the field makes the close listener treat
        // it as already gone.
        if (owner.dialog != null) {
            owner.dialog.dismiss();
            owner.dialog = null;
        }

        MemberSession session = MemberSession.getInstance();
        // With no member logged in, the session is marked logged in; otherwise a bind-mobile
        // broadcast is sent app-wide instead.
        if (!session.isLogin()) {
            session.markLoggedIn();
        } else {
            WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.bindmobile", null);
        }
    }

    public void show2() {
        // Fraction of the screen width given to the dialog; a 1080 px wide screen gives (int)(1080
        // * 0.8) = 864 px.
        double width = 0.8;
        dialog = new Dialog(activity, R.style.PreviewDialog);
        container = new LinearLayout(activity);
        dialog.setContentView(container, new ViewGroup.LayoutParams(
                (int) (ScreenUtils.getScreenWidth(activity) * width), ViewGroup.LayoutParams.WRAP_CONTENT));
        container.removeAllViews();

        // Inflated without attaching to the root, then added explicitly at match-parent size.
        View recent = LayoutInflater.from(activity).inflate(R.layout.member_bind_mobile_dialog, container, false);
        container.addView(recent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView headView = recent.findViewById(R.id.iv_pic);
        NetworkClient.loadAvatarIfMissing(headView);

        // 手机号码
        mobileEdit = recent.findViewById(R.id.et_mobile);
        // 验证码
        verifyCodeEdit = recent.findViewById(R.id.et_verify_code);
        sendCodeView = recent.findViewById(R.id.tv_verify_code);
        // ActivityClickListener receives this dialog; the view's enabled state and text are then
        // driven by sendVerifyCode, VerifyCodeCallback and CountdownRunnable.
        sendCodeView.setOnClickListener(new ActivityClickListener(this));

        // 关闭按钮
        View backView = recent.findViewById(R.id.btn_close);
        backView.setOnClickListener(new DialogCloseClickListener(this));

        // 绑定按钮
        View memberView = recent.findViewById(R.id.btn_wfmember_bind);
        memberView.setOnClickListener(new BindMobileClickListener(this));

        // Back presses and outside taps do not close the dialog; only the close button cancels it,
        // which fires cancelListener.
        dialog.setCancelable(false);
        // cancelListener is read only here, so setCancelListener must be called before show2 for
        // it to take effect.
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(null);
        dialog.show();
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }
}
