/*
 * Hosts the dock management screen. The activity only holds a fragment container, and it fills
 * that container with a DockManageFragment. `createArguments` builds the "isEnd" extra that
 * `readArguments` forwards to the fragment. DockAddFragment uses it with true when opening this
 * screen from its title button.
 */
package com.galnovio.wonderfiedock.gui;

import android.os.Bundle;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;

public class DockManageActivity extends BaseActivity {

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
        return getString(R.string.ga_dock_mine);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // Adds the fragment only on first creation, so a recreated activity keeps the restored
        // fragment instead of stacking a new one. "isEnd" defaults to false when the launching
        // intent does not set it.
        if (savedInstanceState == null) {
            DockManageFragment fragment = new DockManageFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean(
                    "isEnd",
                    getIntent().getBooleanExtra(
                            "isEnd",
                            false
                    )
            );
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(
                            R.id.ll_fragment,
                            fragment,
                            "manage"
                    )
                    .commit();
        }
    }
}
