/*
 * Opens a dropdown row's option popup on click: reuses or creates the owner's full-container
 * popupLayout, fills it with a vertical list half as wide as the row, records the row as anchor
 * and places the list with DropdownSettingItem.positionPopup. A tap on an option goes to the
 * OptionSelectListener, and a true result updates the subtitle and closes the popup.
 */
package app.camera.overlay;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.JsonUtils;

class OptionPopupClickListener implements View.OnClickListener {
    final DropdownSettingItem owner;
    final DropdownSettingItem.OptionSelectListener selectionCallback;

    OptionPopupClickListener(DropdownSettingItem owner, DropdownSettingItem.OptionSelectListener callback) {
        this.owner = owner;
        this.selectionCallback = callback;
    }

    @Override
    public void onClick(View v) {
        // Half the tapped row's width, e.g. a 600 px row gives a 300 px popup.
        final int popupWidth = v.getWidth() / 2;
        // create or reuse popup layout for options
        if (owner.popupLayout == null) {
            owner.popupLayout = new RelativeLayout(owner.context);
            owner.container.addView(owner.popupLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            owner.popupLayout.removeAllViews();
        }
        // Touches that reach the backdrop, which fills the container, dismiss the popup and are
        // consumed.
        owner.popupLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                DropdownSettingItem.dismissPopup(owner);
                return true;
            }
        });

        // create options views
        LinearLayout optionLayout = new LinearLayout(owner.context);
        optionLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = JsonUtils.dpToPx(owner.context, 12.0F);
        int optionsSize = owner.options.size();
        for (int i = 0; i < optionsSize; i++) {
            final SettingItem option = owner.options.get(i);
            TextView optionView = new TextView(owner.context);
            optionView.setText(option.getLabel());
            optionView.setTextColor(owner.context.getResources().getColorStateList(R.color.gw_setting_item_text_spinner_text));
            optionView.setTextSize(12f);
            optionView.setPadding(padding, padding, padding, padding);
            optionView.setBackgroundResource(com.torrodor.ui.R.drawable.gw_pop_sub_item_selector);
            // Disabled options are still listed but do not fire clicks.
            optionView.setEnabled(option.isEnabled());

            // A one-pixel divider goes before every option except the first.
            if (i != 0) {
                View divider = new View(owner.context);
                divider.setBackgroundColor(owner.context.getResources().getColor(R.color.gw_pop_divider));
                optionLayout.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }

            optionLayout.addView(optionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            optionView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Only a true result changes the subtitle and closes the popup; false leaves
                    // the popup open.
                    if (selectionCallback.onSelect(option.getId())) {
                        owner.subtitle = option.getLabel();
                        owner.refresh();
                        DropdownSettingItem.dismissPopup(owner);
                    }
                }
            });
        }

        owner.popupLayout.addView(optionLayout, new RelativeLayout.LayoutParams(popupWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // The anchor must be set before positionPopup, which does nothing without one.
        owner.anchorView = v;

        DropdownSettingItem.positionPopup(owner, optionLayout);
    }
}
