/*
 * Shows a simple dialog built into the given parent view rather than as a separate window, with a
 * title, an optional message and a list of tappable items. Callers set the title, message, items,
 * item layout and listener, then call show. show inflates the view on first use and rebuilds the
 * item rows every time, while hide only sets the view to GONE. Tapping an item passes its value to
 * the listener, and tapping the close icon or the background hides the dialog. reset clears the
 * settings for reuse but leaves the inflated view in place.
 */
package com.torrodor.gui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;

import java.util.ArrayList;
import java.util.List;

public class CommonDialog {

    private ViewGroup parent;
    private Context context;
    private String title;
    private String message;
    private final ArrayList<DialogItem> items = new ArrayList<>();
    private int itemLayoutRes;
    private View dialogView;
    private TextView titleView;
    private TextView messageView;
    private LinearLayout itemContainer;
    /**
     * Package-visible so DialogItemClickListener can read it on each tap; when null, item taps do
     * nothing.
     */
    DialogItemListener listener;

    public CommonDialog(Context context, ViewGroup parent) {
        this.context = context;
        this.parent = parent;
    }

    /**
     * Setting itemLayoutRes back to 0 makes the next show fall back to the default item layout.
     */
    public void reset() {
        title = null;
        message = null;
        itemLayoutRes = 0;
        listener = null;

        // reset, setItems and show all lock on the items list itself.
        synchronized (this.items) {
            this.items.clear();
        }
    }

    // === Hide dialog ====
    public void hide() {
        // Before the first show there is no view yet, so this call does nothing.
        if (dialogView != null) {
            dialogView.setVisibility(View.GONE);
        }
    }

    public void setItemLayout(int layoutRes) {
        itemLayoutRes = layoutRes;
    }

    public void setItems(List<DialogItem> items) {
        synchronized (this.items) {
            this.items.clear();
            // items must not be null, or addAll throws.
            this.items.addAll(items);
        }
    }

    public void setListener(DialogItemListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // === Show dialog ====
    public void show() {
        // The dialog view is inflated and added to parent only on the first show; later calls
        // reuse it and the child views cached here.
        if (dialogView == null) {
            dialogView = LayoutInflater.from(this.context)
                    .inflate(R.layout.gw_dialog, this.parent, false);
            parent.addView(dialogView);
            titleView = (TextView) this.dialogView.findViewById(android.R.id.title);
            messageView = (TextView) this.dialogView.findViewById(android.R.id.text1);
            this.dialogView.findViewById(R.id.iv_close)
                    .setOnClickListener(new DialogCloseClickListener(this));
            this.dialogView.setOnClickListener(new DialogBackgroundClickListener(this));
            itemContainer = (LinearLayout) this.dialogView.findViewById(R.id.ll_content);
        }

        // An empty title is set to "" so text from an earlier show does not remain.
        if (!TextUtils.isEmpty(this.title)) {
            titleView.setText(this.title);
        } else {
            titleView.setText("");
        }

        // When the message is empty, its view is hidden as well as cleared.
        if (!TextUtils.isEmpty(this.message)) {
            messageView.setText(this.message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setText("");
            messageView.setVisibility(View.GONE);
        }

        // Item rows are rebuilt from the current items on every show, so a setItems call takes
        // effect at the next show.
        itemContainer.removeAllViews();
        synchronized (this.items) {
            int layoutRes = this.itemLayoutRes;
            // 0 means no custom layout was set, so the default item layout is used. Any custom
            // layout must contain a TextView with id android.R.id.text1 to hold the label.
            if (layoutRes == 0) {
                layoutRes = R.layout.gw_dialog_item;
            }

            for (DialogItem item : this.items) {
                View child = LayoutInflater.from(this.context)
                        .inflate(layoutRes, this.itemContainer, false);
                ((TextView) child.findViewById(android.R.id.text1))
                        .setText(item.label);
                // Each row gets its own listener bound to its item, so a tap reports that item's
                // value.
                child.setOnClickListener(new DialogItemClickListener(this, item));
                itemContainer.addView(child);
            }
        }

        if (this.dialogView != null) {
            this.dialogView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * value is what the listener receives, and label is the visible text.
     */
    public static class DialogItem {

        String value;
        String label;

        public DialogItem(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    public interface DialogItemListener {

        void onItemSelected(View view, String value);
    }
}
