/*
 * Scans a TextView's text for web addresses and, if any match, replaces the text with a copy whose
 * matches are LinkSpans that report to the given listener.
 */
package com.galnovio.wonderfie.image;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.TextView;

import com.galnovio.wonderfie.text.method.ClickableLinkMovementMethod;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkifyHelper {

    public interface LinkClickListener {
        void onLinkClick(String url);
    }

    public static void linkify(TextView textView, LinkClickListener listener) {
        CharSequence text = textView.getText();

        final String regex = "(http://|https://|www\\.){1}([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        SpannableStringBuilder spannable = null;
        while (matcher.find()) {
            int start, end;
            start = matcher.start();
            end = matcher.end();
            String link = matcher.group();
            // The copy is made only on the first match, so text without links is left untouched;
            // clearSpans drops the spans already on it.
            if (spannable == null) {
                spannable = new SpannableStringBuilder(text);
                spannable.clearSpans();
            }
            spannable.setSpan(new LinkSpan(listener, link), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        if (spannable != null) {
            textView.setText(spannable);
            textView.setLinksClickable(true);
            // Without this movement method, taps would not reach the spans.
            textView.setMovementMethod(ClickableLinkMovementMethod.getInstance());
        }
    }
}
