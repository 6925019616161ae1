/*
 * Applies the filter tapped in the horizontal filter list to one image slot. It marks the
 * selection in the adapter and renders the filter through imageEffect using the enum's ordinal.
 * The result is shown in the slot's TouchImageView, and the filter's name is stored in the slot's
 * ImagePos.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Bitmap;
import android.view.View;

import com.galnovio.graphlibray.effect.FilterType;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.view.TouchImageView;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;

class EffectItemSelectListener implements AdapterView.OnItemClickListener {
    final MakerFragment owner;
    /**
     * The image slot given at construction; the onItemClick parameter of the same name is the
     * tapped list item instead.
     */
    final View view;
    final FillInPicture.ImagePos position;

    EffectItemSelectListener(MakerFragment owner, View view,
                             FillInPicture.ImagePos imagePos) {
        this.owner = owner;
        this.view = view;
        this.position = imagePos;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Nothing to do when the selected filter is tapped again
        if (owner.filterAdapter.getSelectedIndex() == position) {
            return;
        }

        owner.filterAdapter.setSelectedIndex(position);
        owner.filterAdapter.notifyDataSetChanged();

        FilterType type = (FilterType) owner.filterAdapter.getItem(position);
        // render is keyed by the FilterType ordinal, so reordering the enum changes which effect
        // each index produces.
        Bitmap filtered = owner.imageEffect.render(type.ordinal());

        TouchImageView image = (TouchImageView) this.view;
        image.setImageBitmap(filtered);

        // The filter's enum name, not a file path, is stored through setImagePath.
        this.position.setImagePath(type.name());
    }
}
