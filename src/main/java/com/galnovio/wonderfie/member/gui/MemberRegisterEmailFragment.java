/*
 * Email registration form: it binds the account, email and password inputs, the agreement checkbox
 * and the register button, whose clicks go to a RegisterClickListener built with this fragment.
 * The agreement sentence is built as HTML with one link, and that link's span is then swapped for
 * a span that opens MemberPrivacyActivity. showMessageDialog shows a plain OK dialog only while
 * the fragment is attached.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;

public class MemberRegisterEmailFragment extends BaseFragment {

    /**
     * These four are package-visible, unlike the button and the agreement text.
     */
    EditText accountInput;
    EditText emailInput;
    EditText passwordInput;
    CheckBox agreeCheckBox;
    private Button registerButton;
    private TextView agreementText;

    @Override
    protected int getContentLayoutRes() {
        return R.layout.member_register_email;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        accountInput = (EditText) getView().findViewById(R.id.et_account);
        passwordInput = (EditText) getView().findViewById(R.id.et_password);
        emailInput = (EditText) getView().findViewById(R.id.et_email);
        agreeCheckBox = (CheckBox) getView().findViewById(R.id.cb_agree);
        registerButton = (Button) getView().findViewById(R.id.btn_register);
        agreementText = (TextView) getView().findViewById(R.id.tv_agreement);

        // The href is empty; the anchor's span range is what gets replaced below.
        String html = getString(R.string.wf_member_register_agree) + "《<a href=\"\"><u>" +
                        getString(R.string.wf_member_register_agreement) + "</u></a>》";
        agreementText.setText(Html.fromHtml(html));
        // Without this movement method the text view does not deliver taps to clickable spans.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        // replace the link's URLSpan with a span that opens the privacy page
        CharSequence text = agreementText.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) agreementText.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            // Copies the text and drops all of its spans, so only the new AgreementSpans remain.
            // The <u> underline goes too, and the visible underline then comes from
            // ClickableSpan's default drawing.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();

            // Each link keeps its start and end as measured on the unchanged text, which still
            // match in the copy.
            for (URLSpan url : urls) {
                AgreementSpan span = new AgreementSpan();
                style.setSpan(span, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            agreementText.setText(style);
        }

        registerButton.setOnClickListener(new RegisterClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the view references only when the activity is gone or finishing, not while it
        // stays alive through a configuration change.
        if (getActivity() == null || getActivity().isFinishing()) {
            accountInput = null;
            passwordInput = null;
            emailInput = null;
            agreeCheckBox = null;
            registerButton = null;
            agreementText = null;
        }
    }

    static void showMessageDialog(MemberRegisterEmailFragment fragment, String message){
        // Does nothing once the fragment is detached, because the dialog needs an activity
        // context.
        if (fragment.getActivity() != null) {
            CommonDialog dialog = new CommonDialog(fragment.getActivity());
            dialog.setMessage(message);
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.show();
        }
    }

    /**
     * An inner class rather than a static one, so it can call the fragment's startActivityByClass.
     */
    private class AgreementSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            startActivityByClass(null, MemberPrivacyActivity.class);
        }
    }
}
