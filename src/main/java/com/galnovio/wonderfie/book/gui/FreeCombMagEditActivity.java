/*
 * Hosts FreeCombMagEditFragment inside an empty layout, passes the intent extras to it as
 * arguments, and forwards activity results to it. On first creation it adds the fragment under the
 * tag "freecombmag". After recreation it looks the fragment up by that tag instead, so no second
 * copy is added. The title icon is switched to the close icon on every creation.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;

public class FreeCombMagEditActivity extends BaseActivity {
    FreeCombMagEditFragment fragment;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_freecombmag_edit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null!=fragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            fragment = null;
        }
    }
    
    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // A null savedInstanceState means a fresh start; otherwise the fragment manager has
        // already restored the fragment.
        if (savedInstanceState==null) {
            fragment = new FreeCombMagEditFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.ll_fragment, fragment, "freecombmag").commit();
        } else {
            fragment = (FreeCombMagEditFragment) getSupportFragmentManager().findFragmentByTag("freecombmag");
        }
        if (null != fragment) {
            // The icon is set after creation or lookup because it is held in a field and is not
            // part of the fragment's arguments.
            fragment.setTitleIconRes(R.drawable.basic_ic_title_close);
        }
    }
    
    @Override
    protected int getContentViewRes() {
        return R.layout.empty;
    }
}
