/*
 * Hosts the online scene grid in an empty layout, titled and tracked with scene strings. A scene
 * picked in the grid comes back to the caller as this activity's result.
 */
package com.galnovio.wonderfie.source.scene;

import android.os.Bundle;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;

public class SceneShopActivity extends BaseActivity {

    @Override
    protected String getPageName() {
        return getString(com.galnovio.wonderfiesource.R.string.ga_template_scene);
    }

    @Override
    protected String getTitleText() {
        return getString(com.galnovio.wonderfiesource.R.string.wf_source_scene);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.empty;
    }

    @Override
    protected void readArguments(Bundle arguments) {
        // The fragment is added only when no arguments are passed; any bundle leaves the container
        // empty.
        if(arguments != null){
            return;
        }

        OnlineTemplateFragment fragment = new OnlineTemplateFragment();
        fragment.setOp(Scene.op);
        // Type 1 is sent with each load and used in the refresh query.
        fragment.setType(1);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.ll_fragment, fragment).commit();
    }
}
