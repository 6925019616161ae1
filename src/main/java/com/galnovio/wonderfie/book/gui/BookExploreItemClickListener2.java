/*
 * Handles taps in the detail screen's list menu. Only the first item acts: it opens the abuse
 * report for a logged-in member and a login prompt otherwise. The menu is dismissed after any tap,
 * including taps on other items.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.AdapterView;

import com.galnovio.wonderfie.dialog.ListMenu;
import com.galnovio.wonderfie.member.MemberSession;

class BookExploreItemClickListener2 implements AdapterView.OnItemClickListener {
    final BookExploreDetailActivity activity;
    final ListMenu callback;

    BookExploreItemClickListener2(BookExploreDetailActivity bookExploreDetailActivity, ListMenu listMenu) {
        this.activity = bookExploreDetailActivity;
        this.callback = listMenu;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (position == 0) {
            if (!MemberSession.getInstance().isLogin()) {
                this.activity.showLoginPrompt();
            } else {
                BookExploreDetailActivity.openAbuseReport(this.activity);
            }
        }
        this.callback.dismiss();
    }
}
