/*
 * Shows the screen for adding a dock to the saved list. The activity itself only holds a fragment
 * container, and it fills that container with a DockAddFragment. `createArguments` builds the
 * launch extras that this activity reads back from its intent.
 */
package com.galnovio.wonderfiedock.gui;

import android.os.Bundle;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;

public class DockAddActivity extends BaseActivity {

    public static Bundle createArguments(boolean isEnd) {
        Bundle args = new Bundle();
        args.putBoolean("isEnd", isEnd);
        return args;
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.empty;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_dock_add);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // The fragment is only created on first launch. After recreation, the fragment manager
        // restores the existing one, so skipping this avoids stacking a second copy. The title bar
        // is always on, and the "isEnd" extra is forwarded with a default of false.
        if (savedInstanceState == null) {
            DockAddFragment fragment = new DockAddFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("isTitle", true);
            arguments.putBoolean("isEnd", getIntent().getBooleanExtra("isEnd", false));
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(
                            R.id.ll_fragment,
                            fragment,
                            "add"
                    )
                    .commit();
        }
    }
}
