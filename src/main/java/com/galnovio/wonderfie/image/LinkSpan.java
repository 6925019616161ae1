/*
 * Clickable text span that hands its stored URL to a LinkifyHelper.LinkClickListener when tapped,
 * rather than opening the URL itself.
 */
package com.galnovio.wonderfie.image;

import android.text.style.ClickableSpan;
import android.view.View;

final class LinkSpan extends ClickableSpan {
    final LinkifyHelper.LinkClickListener listener;
    final String url;

    LinkSpan(LinkifyHelper.LinkClickListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        listener.onLinkClick(url);
    }
}
