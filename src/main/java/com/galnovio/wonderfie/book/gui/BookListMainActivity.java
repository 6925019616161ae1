/*
 * Hosts the bookshelf fragment in an otherwise empty layout, reusing the fragment restored under
 * the "booklistmain" tag after recreation so no second copy is added. A back press leaves the
 * fragment's edit mode before it closes the screen.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;

public class BookListMainActivity extends MemberLoginBaseActivity {

    private BookListMainFragment mainFragment;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_bookshelf);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.empty;
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // On recreation the fragment manager restores the fragment, so it is looked up by tag
        // rather than added again.
        if (savedInstanceState == null) {
            mainFragment = new BookListMainFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, mainFragment, "booklistmain").commit();
        } else {
            mainFragment = (BookListMainFragment) getSupportFragmentManager().findFragmentByTag("booklistmain");
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press while editing only leaves edit mode; the next one closes the
        // activity.
        if (mainFragment != null && mainFragment.isEditing()) {
            mainFragment.exitEditMode();
        } else {
            super.onBackPressed();
        }
    }
}
