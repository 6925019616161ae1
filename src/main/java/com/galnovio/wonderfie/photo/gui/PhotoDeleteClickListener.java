/*
 * Handles a tap on an entry of a list menu shown over the photo gallery. When the tapped entry's
 * "name" equals the localized delete label, it asks AlbumHandler to delete the gallery's current
 * photo path. Once that load reports back, it removes the photo from the activity's image list,
 * corrects the current index and rebuilds the pager. The menu is dismissed on every tap, whatever
 * entry was chosen.
 */
package com.galnovio.wonderfie.photo.gui;

import android.view.View;
import android.widget.AdapterView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.dialog.ListMenu;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.photo.bridge.AlbumHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class PhotoDeleteClickListener implements AdapterView.OnItemClickListener {
    /**
     * Owning gallery activity; its imageList and currentIndex are changed directly in the delete
     * callback.
     */
    final PhotoGalleryActivity activity;
    /**
     * Menu rows as maps, read by position; each needs a String under "name".
     */
    final List items;
    final ListMenu dismisser;

    PhotoDeleteClickListener(PhotoGalleryActivity activity, List items, ListMenu dismisser) {
        this.activity = activity;
        this.items = items;
        this.dismisser = dismisser;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position from the click indexes the same items list the menu was built from.
        Map item = (Map) this.items.get(position);
        String name = (String) item.get("name");
        // Matching is by localized text, so any other entry, or a missing name, skips the delete
        // and only dismisses.
        if (this.activity.getString(R.string.wf_basic_delete).equals(name)) {
            List param = new ArrayList();
            param.add(this.activity.getPhotoPath());
            LoadOptions options = new LoadOptions(param);
            // The photo path travels as a one-element list, and the result is never taken from
            // cache.
            options.setForceRefresh(true);
            (new AlbumHandler(this.activity)).load(
                    2014121501, options, new LoadCallback() {
                        @Override
                        public void onLoaded(LoadResult result) {
                            PhotoDeleteClickListener.this.activity.showToastRes(R.string.ga_delete);
                            // Drops the entry that was on screen; currentIndex still points at the
                            // same slot, which now holds the next photo.
                            PhotoDeleteClickListener.this.activity.imageList.remove(PhotoDeleteClickListener.this.activity.currentIndex);
                            int size = PhotoDeleteClickListener.this.activity.imageList.size();

                            if (size == 0) {
                                PhotoDeleteClickListener.this.activity.finish();
                            } else if (PhotoDeleteClickListener.this.activity.currentIndex == size) {
                                PhotoGalleryActivity galleryActivity = PhotoDeleteClickListener.this.activity;
                                galleryActivity.currentIndex = galleryActivity.currentIndex - 1;
                            }

                            PhotoGalleryActivity.initPager(PhotoDeleteClickListener.this.activity);
                        }
                    }
            );
        }

        // Runs for every entry, and right after the load request is issued rather than after its
        // callback.
        this.dismisser.dismiss();
    }
}
