/*
 * Runs when an image finishes loading into a maker frame: it caches the bitmap by frame position,
 * resets the view and, if the saved picture has layout data for that position, restores its
 * display matrix, crop rectangle and source width, then reapplies the saved filter found by name.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Message;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.graphlibray.effect.FilterType;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.view.TouchImageView;

import java.util.ArrayList;

class MakerImageLoadCallback implements MessagePairCallback {

    final MakerFragment fragment;
    final int position;
    final TouchImageView view;

    MakerImageLoadCallback(final MakerFragment fragment, final int position, final TouchImageView view) {
        this.fragment = fragment;
        this.position = position;
        this.view = view;
    }

    @Override
    public void handle(Message msg, Message rspn) {
        // The cache keeps the unfiltered bitmap, since any filter is rendered separately below.
        fragment.bitmapCache.put(position, rspn.obj);
        view.reset();
        // e.g. with 3 saved positions, frames 0 to 2 restore their state and frame 3 keeps only
        // the reset view.
        if (fragment.fillInPicture != null && fragment.fillInPicture.getImagePosCount() > position) {
            FillInPicture.ImagePos pos = fragment.fillInPicture.getImagePosAt(position);
            if (pos == null) {
                return;
            }
            float[] matrix = pos.getMatrix();
            if (matrix != null) {
                Matrix m = new Matrix();
                m.setValues(matrix);
                view.setDisplayMatrix(m);
            }
            view.setCropRect(pos.getBounds());
            view.setSourceWidth(pos.getIndex());
            // 按名称查找保存的滤镜
            String filterName = pos.getImagePath();
            FilterType filterType = null;
            ArrayList<FilterType> filterTypes = (ArrayList) PermissionUtils.getFilterTypes();
            int size = filterTypes.size();
            for (int i = 0; i < size; i++) {
                FilterType type = filterTypes.get(i);
                // A filter matches when its enum name equals the stored image path; with no match,
                // including a null path, the view keeps the image it was given.
                if (type.name().equals(filterName)) {
                    filterType = type;
                    break;
                }
            }
            if (filterType != null) {
                fragment.imageEffect.setSource((Bitmap) rspn.obj);
                view.setImageBitmap(fragment.imageEffect.render(filterType.ordinal()));
            }
        }
    }

}
