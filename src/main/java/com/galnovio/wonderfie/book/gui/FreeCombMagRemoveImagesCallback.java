/*
 * Removes from the selection every path found in the list carried in the second message's obj,
 * lowering the selected count and dropping the view tagged with that path for each, then refreshes
 * the shown count.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;

import java.util.List;

class FreeCombMagRemoveImagesCallback implements MessagePairCallback {
    final FreeCombMagSelectImageActivity activity;

    FreeCombMagRemoveImagesCallback(FreeCombMagSelectImageActivity freeCombMagSelectImageActivity) {
        this.activity = freeCombMagSelectImageActivity;
    }

    @Override
    public void handle(Message message, Message message2) {
        List list = (List) message2.obj;
        int size = this.activity.selectedPaths.size();
        // Walk backwards so removing an entry doesn't shift the ones still to be checked
        for (int i = size - 1; i >= 0; i--) {
            String path = this.activity.selectedPaths.get(i);
            if (list.contains(path)) {
                this.activity.selectedCount--;
                // Example: with paths a, b, c and a list holding b, only b goes, the count drops
                // by one, and c was already checked before the shift.
                this.activity.selectedPaths.remove(path);
                this.activity.selectionContainer.removeView(this.activity.selectionContainer.findViewWithTag(path));
            }
        }
        this.activity.updateSelectedCount();
    }
}
