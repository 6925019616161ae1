/*
 * Hosts one MyLiveFragment in an empty layout and gives that fragment the first chance at the back
 * key. On a fresh start readArguments adds the fragment under the tag "mylive". After recreation
 * it looks the fragment up by that tag instead, so no second copy is added.
 */
package com.galnovio.wonderfie.member.live;

import android.os.Bundle;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;

public class MyLiveActivity extends MemberLoginBaseActivity {
    private MyLiveFragment fragment;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_live_record);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_live_videos);
    }

    /**
     * The do/while(false) is a block that break can leave. If the fragment is editing, back only
     * ends edit mode. With no fragment, or one not editing, the activity handles back as usual.
     */
    @Override
    public void onBackPressed() {
        final BaseFragment fragment = this.fragment;
        do {
            if (fragment == null) break;
            boolean exitEditMode = false;
            if (fragment.isEditing()) {
                fragment.exitEditMode();
                exitEditMode = true;
            }
            if (exitEditMode) return;
        } while (false);
        super.onBackPressed();
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            fragment = new MyLiveFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, fragment, "mylive").commit();
        } else {
            fragment = (MyLiveFragment) getSupportFragmentManager().findFragmentByTag("mylive");
        }
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.empty;
    }
}
