/*
 * Opens the login options on the host activity and shows the ga_member_login string.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;

import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfiebook.R;

class MemberLoginClickListener implements View.OnClickListener {

    final BookListMainFragment fragment;

    MemberLoginClickListener(final BookListMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        ((MemberLoginBaseActivity) fragment.getActivity()).showLoginOptions();
        fragment.showToastRes(R.string.ga_member_login);
    }
}
