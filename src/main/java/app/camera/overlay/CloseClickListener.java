/*
 * Click handler that closes the ScreenPanel it was given; a null panel makes the click do nothing.
 */
package app.camera.overlay;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final ScreenPanel panel;

    CloseClickListener(SettingsMenuBuilder builder, ScreenPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View view) {
        ScreenPanel screenPanel = panel;
        if (screenPanel != null) {
            screenPanel.close();
        }
    }
}
