/*
 * Binds one manual option to a click, so tapping a view applies that option.
 */
package app.camera.overlay;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
    /**
     * The option fixed at construction. Every click applies the same one.
     */
    final ManualControls.ManualOption item;
    final ManualControls owner;

    ItemClickListener(ManualControls controls, ManualControls.ManualOption option) {
        owner = controls;
        item = option;
    }

    @Override
    public void onClick(View view) {
        // Passes both the owner and the option to the static helper.
        ManualControls.applyOption(owner, item);
    }
}
