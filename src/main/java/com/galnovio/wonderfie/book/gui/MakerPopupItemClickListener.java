/*
 * Handles the image slot's popup menu by position. 0 picks an image, 1 to 3 open editor activities
 * named by class string, and 4 opens the text editor with null. Any other position only closes the
 * popup.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

class MakerPopupItemClickListener implements AdapterView.OnItemClickListener {
    final MakerFragment.ImageGestureListener owner;
    final ListPopupWindow window;

    MakerPopupItemClickListener(MakerFragment.ImageGestureListener owner, ListPopupWindow window) {
        this.owner = owner;
        this.window = window;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                MakerFragment.pickImage(owner.fragment, owner.fragment.getActivity(), owner.index);
                break;
            case 1:
                // The editor activities are named by string, so renaming those classes breaks
                // these entries without a compile error. All three share request code 14101.
                MakerFragment.openImageEditor(owner.fragment, owner.index, 14101,
                        "com.galnovio.wonderfie.gui.GrabCutActivity");
                break;
            case 2:
                MakerFragment.openImageEditor(owner.fragment, owner.index, 14101,
                        "com.galnovio.wonderfie.gui.EditActivity");
                break;
            case 3:
                MakerFragment.openImageEditor(owner.fragment, owner.index, 14101,
                        "com.galnovio.wonderfie.gui.ChangeBackgroundActiviy");
                break;
            case 4:
                MakerFragment.openTextEditor(owner.fragment, null);
                break;
            default:
                break;
        }
        // The popup closes after every choice, including unmatched positions. The positions above
        // must match the menu's item order.
        window.dismiss();
    }
}
