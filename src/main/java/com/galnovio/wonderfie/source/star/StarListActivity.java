/*
 * Hosts the star list as a web page inside a WebFragment. The page URL comes from the "Star"
 * section of ConfigManager. The fragment gets the StarJs class name as its JavaScript interface,
 * so the page can open StarDetailActivity.
 */
package com.galnovio.wonderfie.source.star;

import android.os.Bundle;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.WebFragment;
import com.galnovio.wonderfie.image.ConfigManager;

public class StarListActivity extends BaseActivity {

    @Override
    protected int getContentViewRes() {
        return R.layout.empty;
    }

    @Override
    protected String getPageName() {
        return getString(com.galnovio.wonderfiesource.R.string.ga_star_list);
    }

    @Override
    protected String getTitleText() {
        return getString(com.galnovio.wonderfiesource.R.string.wf_source_web_img);
    }

    @Override
    protected void readArguments(Bundle sis) {
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation.
        if (sis == null) {
            WebFragment fragment = new WebFragment();
            Bundle args = new Bundle();
            args.putString("Url", ConfigManager.getInstance().getString("Star", "url"));
            // Passed as a class name string, so the fragment is expected to create the bridge
            // itself from this name.
            args.putString("JsInterface", "com.galnovio.wonderfie.source.star.StarJs");
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, fragment, "starlist").commit();
        }
    }
}
