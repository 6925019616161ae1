/*
 * A settings row with a title and a switch, inflated from gw_setting_item_switch. The checked
 * field keeps the last switch state, so a rebuilt view starts from it, and each change is also
 * passed to the optional listener.
 */
package app.camera.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.view.SwitchButton;

public class SwitchSettingItem implements SettingItem2 {
    private Context context;
    private TextView titleView;
    private SwitchButton switchView;
    private CompoundButton.OnCheckedChangeListener listener;

    protected String title;
    protected boolean checked;

    SwitchSettingItem(Context context, @NonNull String title, boolean checked,
                      CompoundButton.OnCheckedChangeListener listener) {
        this.context = context;
        this.title = title;
        this.checked = checked;
        this.listener = listener;
    }

    @Override
    public View createView(ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.gw_setting_item_switch, parent, false);
        titleView = root.findViewById(android.R.id.text1);
        titleView.setText(title);
        switchView = root.findViewById(android.R.id.checkbox);
        // Set before the change listener is attached, so restoring the state does not call the
        // listener.
        switchView.setChecked(checked);
        // Without a listener the switch still toggles, but checked is not updated and a rebuilt
        // view returns to the initial value.
        if(listener != null) {
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Kept in step with the switch so the next createView, e.g. after the panel
                    // repopulates, shows the current state.
                    checked = isChecked;
                    if(listener != null){
                        listener.onCheckedChanged(buttonView, isChecked);
                    }
                }
            });
        }
        return root;
    }

    @Override
    public void onRotate(int orientation) {

    }

    @Override
    public void release() {

    }
}
