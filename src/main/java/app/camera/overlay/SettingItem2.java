/*
 * Contract for rows in a SettingsPanel: build a view, follow rotation, and clean up when replaced.
 */
package app.camera.overlay;

import android.view.View;
import android.view.ViewGroup;

public interface SettingItem2 {
    void onRotate(int orientation);
    View createView(ViewGroup parent);
    void release();
}
