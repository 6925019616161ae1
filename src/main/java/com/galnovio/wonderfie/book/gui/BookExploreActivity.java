/*
 * Hosts BookExploreFragment in the empty layout and keeps book sync running for the activity's
 * lifetime: it is started in readArguments and stopped in onDestroy.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.gui.BaseActivity;

public class BookExploreActivity extends BaseActivity {

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_bookexplore);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.empty;
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {

        NetworkClient.startBookSync();
        // Only a fresh start adds the fragment; after recreation the fragment manager restores the
        // one tagged explore, so none is duplicated.
        if (savedInstanceState == null) {
            BookExploreFragment fragment = new BookExploreFragment();
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.ll_fragment, fragment, "explore").commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkClient.stopBookSync();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_explore);
    }
}
