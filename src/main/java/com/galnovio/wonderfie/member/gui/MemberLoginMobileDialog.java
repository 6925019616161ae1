/*
 * Shows a login dialog with two panels that swap in place. The default panel holds third-party
 * sign-in buttons; the mobile panel lets the user request an SMS code and submit it. The static
 * helpers take the dialog as an argument and act on view fields bound in onCreateView, so they
 * must run only after the view is created. SMS requests go through SmsRequestHandler, with
 * LoginMobileCodeCallback and LoginMobileCallback receiving the results, while the social buttons
 * reuse the callbacks of the plain login dialog. completeLogin can require a bound mobile number
 * before the session counts as logged in.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.request.SmsRequestHandler;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;

import java.util.Locale;

/**
 * 手机登录对话框
 *
 */
public class MemberLoginMobileDialog extends MemberLoginDialogBase {
    /**
     * Set in onAttach. The static helpers use it as the request handler's context.
     */
    Activity activity;
    EditText mobileEdit;
    EditText verifyCodeEdit;
    TextView verifyCodeView;

    private LinearLayout container;

    private LinearLayout defaultLoginPanel;
    private LinearLayout mobileLoginPanel;

    private TextView agreementText1;
    private TextView agreementText2;

    private ThirdPartLogin socialLogin;


    /**
     * Set in onCreate. It is false only for the ja_JP locale, where the switch to mobile login is
     * hidden.
     */
    private boolean notJapanLocale;

    /**
     * At most one countdown runs: startCountdown starts a thread only while this is null, and
     * nothing in this class clears it.
     */
    Thread countdownThread;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (socialLogin != null) {
            socialLogin.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * One shared listener routes every login-option button to onLoginOptionClick.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onLoginOptionClick(MemberLoginMobileDialog.this, view);
        }
    };

    /**
     * Shows or hides a login option and its last-used label. Enabled with showLast gives
     * VISIBLE/VISIBLE, enabled without it gives VISIBLE/INVISIBLE, and disabled gives
     * GONE/INVISIBLE. INVISIBLE keeps the label's space, and a missing option id leaves both views
     * untouched.
     */
    private void setupLoginOption(View parent, int optionId, boolean enabled, int idLast, boolean showLast) {
        View option = parent.findViewById(optionId);
        if (option != null) {
            View last = parent.findViewById(idLast);
            if (enabled) {
                option.setOnClickListener(optionClickListener);
                option.setVisibility(View.VISIBLE);
                if (last != null) {
                    last.setVisibility(showLast ? View.VISIBLE : View.INVISIBLE);
                }
            } else {
                option.setVisibility(View.GONE);
                if (last != null) {
                    last.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void setupAgreementLink(TextView textView) {
        // The agreement string is parsed as HTML. Every link span then gets a
        // LoginMobileAgreementSpan over the same range with the same flags, and the original
        // URLSpan stays in the builder.
        Spanned html = Html.fromHtml(getString(R.string.wf_member_login_agreement));
        SpannableStringBuilder builder = new SpannableStringBuilder(html);
        URLSpan[] urlSpans = builder.getSpans(0, html.length(), URLSpan.class);

        for (URLSpan urlSpan : urlSpans) {
            int start = builder.getSpanStart(urlSpan);
            int end = builder.getSpanEnd(urlSpan);
            int flags = builder.getSpanFlags(urlSpan);
            builder.setSpan(new LoginMobileAgreementSpan(this), start, end, flags);
        }

        textView.setText(builder);
        // LinkMovementMethod is what makes the spans respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    static void requestSmsCode(final MemberLoginMobileDialog fragment) {
        final String mobile = fragment.mobileEdit.getText().toString();

        // An empty mobile number sends nothing and leaves the button as it was.
        if (!TextUtils.isEmpty(mobile)) {
            Bundle extras = new Bundle();
            extras.putString("mobile", mobile);

            LoadOptions option = new LoadOptions(extras);
            option.setForceRefresh(true);
            option.setShowLoading(true);

            // The resend button is disabled and shows the sending text before the request starts.
            // Nothing in this method enables it again.
            fragment.verifyCodeView.setEnabled(false);
            fragment.verifyCodeView.setText(R.string.wf_verify_code_sending);

            new SmsRequestHandler(fragment.activity).load(
                    2015112601, option,
                    new LoginMobileCodeCallback(fragment));
        }
    }

    /**
     * Handles the four option buttons. WeChat, as in the plain dialog, dismisses first and passes
     * no callback.
     */
    static void onLoginOptionClick(MemberLoginMobileDialog dialog, View view) {
        int id = view.getId();

        if (id == R.id.btn_login_fb) {

            dialog.logLoginEvent("fb", "");

            if (dialog.fbDelegate != null) {
                dialog.fbDelegate.loginWithFragment(dialog, new FacebookLoginCallback(dialog));
            }

        } else if (id == R.id.btn_login_gplus) {

            dialog.logLoginEvent("googleplus", "");

            dialog.socialLogin.loginGooglePlus(new LoginDialogCallback(dialog));

        } else if (id == R.id.btn_login_wechat) {

            dialog.dismiss();

            dialog.logLoginEvent("wx", "");

            dialog.socialLogin.loginWechat();

        } else if (id == R.id.btn_login_qq) {

            dialog.logLoginEvent("qq", "");

            dialog.socialLogin.loginQq(new LoginDialogCallback(dialog));

        }
    }

    static void verifySmsCode(MemberLoginMobileDialog dialog, String mobile, String code) {
        // Both values must be present and the code must be exactly six characters, e.g. "12345"
        // does nothing while "123456" sends request 2015112603. Rejected input gives no message.
        if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(code)
                && code.length() == 6) {
            Bundle extras = new Bundle();
            extras.putString("mobile", mobile);
            extras.putString("smscode", code);

            LoadOptions option = new LoadOptions(extras);
            option.setForceRefresh(true);
            option.setShowLoading(true);

            new SmsRequestHandler(dialog.activity).load(
                    2015112603, option,
                    new LoginMobileCallback(dialog));
        }
    }

    /**
     * After either of these two calls, exactly one of the two panels is visible.
     */
    static void showDefaultLoginPanel(MemberLoginMobileDialog dialog) {
        dialog.defaultLoginPanel.setVisibility(View.VISIBLE);
        dialog.mobileLoginPanel.setVisibility(View.GONE);
    }

    static void showMobileLoginPanel(MemberLoginMobileDialog dialog) {
        dialog.defaultLoginPanel.setVisibility(View.GONE);
        dialog.mobileLoginPanel.setVisibility(View.VISIBLE);
    }

    static void startCountdown(MemberLoginMobileDialog dialog) {
        if (dialog.countdownThread == null) {
            // The start time passed to the countdown task is the current clock in milliseconds.
            long seconds = System.currentTimeMillis();
            dialog.countdownThread = new Thread(new LoginMobileCountdownTask(dialog, seconds));
            dialog.countdownThread.start();
        }
    }

    @Override
    protected void completeLogin() {
        // Dismisses first in both branches. Binding is required only when the
        // Member/forceBindMobile setting is exactly "true" and the session has no bound mobile. In
        // that case markLoggedIn is not called here, and cancelling the binding dialog marks the
        // session logged out.
        dismiss();

        //需强制绑定手机
        if ("true".equals(ConfigManager.getInstance().getString("Member", "forceBindMobile"))
                && !MemberSession.getInstance().isMobileBound()){
            BindMobileDialog dialog = new BindMobileDialog(getActivity());
            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MemberSession.getInstance().markLoggedOut();
                }
            });

            dialog.show2();

        }else {
            MemberSession.getInstance().markLoggedIn();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
        this.socialLogin = new ThirdPartLogin(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // Locale.JAPAN is ja_JP, so ja_JP gives false, while ja_US or en_JP gives true because a
        // mismatch in either part is enough.
        notJapanLocale = !Locale.JAPAN.getLanguage().equalsIgnoreCase(language)
                || !Locale.JAPAN.getCountry().equalsIgnoreCase(country);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout dialogContainer = new FrameLayout(inflater.getContext());

        this.container = new LinearLayout(activity);
        this.container.removeAllViews();
        View view = LayoutInflater.from(activity).inflate(R.layout.member_login_mobile_dialog, this.container, false);
        this.container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mobileEdit = (EditText) view.findViewById(R.id.et_mobile);
        verifyCodeEdit = (EditText) view.findViewById(R.id.et_verify_code);
        verifyCodeView = (TextView) view.findViewById(R.id.tv_verify_code);
        // Prefills the bound mobile number with the cursor at its end.
        String mobile = MemberSession.getInstance().getBindMobile();
        if (!TextUtils.isEmpty(mobile)) {
            mobileEdit.setText(mobile);
            mobileEdit.setSelection(mobile.length());
        }

        verifyCodeView.setOnClickListener(new LoginMobileResendClickListener(this));

        View btn_close = view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new LoginMobileDismissClickListener(this));

        View btn_login = view.findViewById(R.id.btn_wfmember_login);
        btn_login.setOnClickListener(new LoginMobileSubmitClickListener(this));

        //登录选项
        final boolean isTablet = ScreenUtils.isTablet();

        // Facebook and Google appear only on phones, WeChat and QQ only on tablets. The last-used
        // label shows when the session's login type equals the option's type exactly, with case
        // counting.
        setupLoginOption(view, R.id.btn_login_fb, !isTablet && NetworkClient.isFacebookEnabled(), R.id.tv_login_last_fb,
                "fb".equals(MemberSession.getInstance().getLoginType()));
        setupLoginOption(view, R.id.btn_login_gplus, !isTablet && NetworkClient.isGooglePlusEnabled(), R.id.tv_login_last_gplus,
                "googleplus".equals(MemberSession.getInstance().getLoginType()));
        setupLoginOption(view, R.id.btn_login_wechat, isTablet && NetworkClient.isWeChatAvailable(), R.id.tv_login_last_wechat,
                "wx".equals(MemberSession.getInstance().getLoginType()));
        setupLoginOption(view, R.id.btn_login_qq, isTablet && NetworkClient.isQqLoginAvailable(), R.id.tv_login_last_qq,
                "qq".equals(MemberSession.getInstance().getLoginType()));

        agreementText1 = (TextView) view.findViewById(R.id.tv_agreement_1);
        agreementText2 = (TextView) view.findViewById(R.id.tv_agreement_2);
        setupAgreementLink(agreementText1);
        setupAgreementLink(agreementText2);

        defaultLoginPanel = (LinearLayout) view.findViewById(R.id.ll_login_default);
        mobileLoginPanel = (LinearLayout) view.findViewById(R.id.ll_login_mobile);

        View btn_default = view.findViewById(R.id.tv_switch_login_default);
        btn_default.setOnClickListener(new LoginMobileClickListener(this));

        View btn_mobile = view.findViewById(R.id.tv_switch_login_mobile);
        btn_mobile.setOnClickListener(new LoginMobileClickListener2(this));

        // The switch to mobile login is hidden for the ja_JP locale.
        view.findViewById(R.id.ll_switch_login_mobile).setVisibility(notJapanLocale ? View.VISIBLE : View.GONE);

        // The container is 80% of the screen wide, e.g. a 1080 px screen gives 864 px, and its
        // height wraps content. Both are set through the frame's layout params.
        dialogContainer.addView(this.container,
                new FrameLayout.LayoutParams(
                        (int) (ScreenUtils.getScreenWidth(activity) * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT));

        return dialogContainer;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // super only calls up the chain; socialLogin then receives the permission result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (socialLogin != null) {
            socialLogin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
