/*
 * A text setting row whose subtitle shows the label of the selected option, and which can host one
 * option popup in a shared RelativeLayout container. OptionPopupClickListener fills popupLayout
 * and anchorView, the static helpers place and remove the popup, and a true result from
 * OptionSelectListener makes the row show the new label.
 */
package app.camera.overlay;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.galnovio.wonderfie.image.JsonUtils;

import java.util.List;

public class DropdownSettingItem extends TextSettingItem {
    List<SettingItem> options;
    RelativeLayout container;

    // 正在顯示的 popup 的視圖，當它不爲 {@code null} 的時候，表明當前已經有一個 popup 在顯示了。
    RelativeLayout popupLayout;
    View anchorView;

    DropdownSettingItem(Context context, @NonNull String title, @NonNull List<SettingItem> options, int selectedId, @NonNull RelativeLayout container) {
        super(context, title, "");
        subtitle = findOption(options, selectedId).getLabel();
        this.options = options;
        this.container = container;
    }

    static void dismissPopup(DropdownSettingItem item) {
        // remove popup from parent container
        if(item.popupLayout != null){
            item.container.removeView(item.popupLayout);
            item.popupLayout = null;
        }
    }

    static void positionPopup(DropdownSettingItem item, View popupView) {
        if(item.anchorView != null){
            // anchor view's position relative to the container
            int left = 0, top = 0;
            View v = item.anchorView;
            // Walks up the parents adding each offset until the container is reached, taking off
            // the scroll offset of any ScrollView on the way; the anchor must sit inside the
            // container.
            while(v != item.container) {
                //noinspection ConstantConditions
                left += v.getLeft();
                top += v.getTop();
                if(v instanceof ScrollView){
                    top -= v.getScrollY();
                }
                v = (View) v.getParent();
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)popupView.getLayoutParams();
            // Aligns the popup's right edge JsonUtils.dpToPx(8.0F) inside the anchor's right edge:
            // left 100, anchor width 400, a 24 px margin and popup width 200 give x = 276.
            int x = left + item.anchorView.getWidth() - JsonUtils.dpToPx(item.context, 8.0F) - lp.width;
            // The popup's top sits at four fifths of the anchor height, e.g. top 50 and height 100
            // give y = 130.
            int y = top + 4 * item.anchorView.getHeight() / 5;
            // if popup bottom position exceeds the container's bottom
            popupView.measure(lp.width, lp.height);
            int space = JsonUtils.dpToPx(item.context, 32.0F);
            // If the measured popup plus a JsonUtils.dpToPx(32.0F) gap would pass the container's
            // bottom, it moves up to end exactly that gap above it.
            if(y + popupView.getMeasuredHeight() + space > item.container.getHeight()){
                y = item.container.getHeight() - popupView.getMeasuredHeight() - space;
            }
            lp.setMargins(x, y, 0, 0);
            popupView.setLayoutParams(lp);
        }
    }

    private SettingItem findOption(List<SettingItem> options, int id) {
        // Looks the id up with indexOf on a probe item; with no match the first enabled option is
        // used, and null is returned if none is enabled.
        int index = options.indexOf(new SettingItem(id, "", true));
        if (index > -1) {
            return options.get(index);
        } else {
            for (SettingItem item : options) {
                if (item.isEnabled()) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public void release() {
        // remove popup from parent container
        if(popupLayout != null){
            container.removeView(popupLayout);
            popupLayout = null;
        }
    }

    public void updateOptions(List<SettingItem> options, int selectedId){
        subtitle = findOption(options, selectedId).getLabel();
        this.options = options;
    }

    interface OptionSelectListener {
        /**
         * 當前選項被選擇
         *
         * @param id 被選中的選項 ID
         * @return 是否選中（也可能是未變更）
         */
        boolean onSelect(int id);
    }
}
