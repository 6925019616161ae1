/*
 * Forwards taps on the public, private or friend group views to Main.onLiveGroupPicked with the
 * tapped id; taps on any other view are ignored.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.hohemstudiox.R;

class LiveGroupClickListener implements View.OnClickListener {
    final Main main;

    LiveGroupClickListener(Main main) {
        this.main = main;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.publicGroup || id == R.id.privateGroup || id == R.id.friendGroup) {
            Main.onLiveGroupPicked(main, id);
        }
    }
}
