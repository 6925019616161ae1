/*
 * Click listener that takes no action when clicked; it only holds a reference to main.
 */
package com.torrodor.integration;

import android.view.View;

class EmptyClickListener2
        implements android.view.View.OnClickListener {
    EmptyClickListener2(Main main) {
        super();
        this.main = main;
    }

    @Override
    public void onClick(View view) {
    }

    final Main main;
}
