/*
 * Hosts UserAlbumFragment in an otherwise empty layout under the works title. The fragment is
 * created only on a fresh start; after recreation the fragment manager restores the one tagged
 * user_album.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;

public class UserAlbumActivity extends BaseActivity {
    @Override
    protected int getContentViewRes() {
        return R.layout.empty;
    }

    @Override
    protected String getPageName() {
        return getString(com.galnovio.wonderfiebook.R.string.wf_book_works);
    }

    @Override
    protected String getTitleText() {
        return getString(com.galnovio.wonderfiebook.R.string.wf_book_works);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        FragmentTransaction transaction;
        if (savedInstanceState==null) {
            Fragment fragment = new UserAlbumFragment();
            transaction = getSupportFragmentManager().beginTransaction();
            // The fragment reads the "user" extra from this activity's intent, so whoever launches
            // this activity has to supply it.
            transaction.replace(R.id.ll_fragment, fragment, "user_album");
            transaction.commit();
        }
    }
}
