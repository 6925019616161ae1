package com.galnovio.wonderfie.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;

/**
 * Utility class to recycle views.
 *
 */
public class ViewRecycler {

    /**
     * Views we currently have on screen.
     */
    private View[] activeViews = new View[0];

    /**
     * Type of each active view view.
     */
    private int[] activeViewTypes = new int[0];

    /**
     * Scrap views of the first view type, used when there is only one type.
     */
    private SparseArray<View> currentScrapViews;

    /**
     * Scrap views for each view type, keyed by position.
     */
    private SparseArray<View>[] scrapViews;

    private int viewTypeCount;

    /**
     * Look for a view in a SparceArray<View>. Will remove found view from the
     * array
     *
     * @param srcViews
     *            The SparseArray to look into
     * @param position
     *            The position of the view to find
     * @return The view if anything is foudn or null otherwise
     */
    static View takeScrapView(SparseArray<View> srcViews, int position) {
        int size = srcViews.size();
        if (size > 0) {
            // See if we still have a view  for this postion
            for (int i = 0; i < size; ++i) {
                int key = srcViews.keyAt(i);
                View view = srcViews.get(key);
                if (key == position) {
                    srcViews.remove(key);
                    return view;
                }
            }
            // Grab the last one in the list
            int index = size - 1;
            View r = srcViews.valueAt(index);
            srcViews.remove(srcViews.keyAt(index));
            return r;
        } else
            return null;
    }

    /**
     * return a view of the specified type to display data for the specified
     * position
     *
     * @param position
     *            Position of the pages i an adapter
     * @param viewType
     *            Type of the view to look for
     * @return a view typed accorgingly to viewType or null
     */
    View getScrapView(int position, int viewType) {
        if (viewTypeCount == 1) {
            return takeScrapView(currentScrapViews, position);
        } else if (viewType >= 0 && viewType < scrapViews.length) {
            return takeScrapView(scrapViews[viewType], position);
        }
        return null;
    }

    /**
     * Moves all active views to the scrap views and trims each scrap array to
     * at most the number of active views.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    void trimScrap() {
        View[] activeViews = this.activeViews;
        int[] activeViewTypes = this.activeViewTypes;
        int typeNumOfViews = this.viewTypeCount;
        boolean multiType = viewTypeCount > 1;
        SparseArray<View> scrapViews = currentScrapViews;

        // Clear all active views and return all scrapable ones to the recycler
        for (int i = activeViews.length - 1; i >= 0; --i) {
            View victim = activeViews[i];
            if (victim != null) {
                int which = activeViewTypes[i];
                activeViews[i] = null;
                activeViewTypes[i] = -1;

                if (which >= 0) {
                    if (multiType) {
                        scrapViews = this.scrapViews[which];
                    }
                    scrapViews.put(i, victim);
                    victim.setAccessibilityDelegate(null);
                }
            }
        }

        int holdNum = this.activeViews.length;
        for (int i = 0; i < typeNumOfViews; i++) {
            SparseArray<View> views = this.scrapViews[i];
            // Seems inefficient, but its quite safe
            int scrapViewsNumOfItems = views.size();
            int delta = scrapViewsNumOfItems - holdNum;
            if (delta > 0) {
                int initialIndex = scrapViewsNumOfItems - 1;
                for (int j = 0; j < delta; ++j) {
                    SparseArray<View> v = views;
                    views.remove(v.keyAt(initialIndex));
                    --initialIndex;
                }
            }
        }
    }

    /**
     * Put a view in the sorted array of scrap views
     *
     * @param scrap
     * @param position
     *            Position of the view in the adapter
     * @param viewType
     *            Type or the view
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    void addScrapView(View scrap, int position, int viewType) {
        if (viewTypeCount == 1) {
            currentScrapViews.put(position, scrap);
        } else {
            scrapViews[viewType].put(position, scrap);
        }

        scrap.setAccessibilityDelegate(null);
    }

    public void setViewTypeCount(int type) {
        if (type < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }

        @SuppressWarnings("unchecked")
		SparseArray<View>[] scrapViews = new SparseArray[type];

        for (int i = 0; i < type; i++) {
            scrapViews[i] = new SparseArray<View>();
        }

        viewTypeCount = type;
        currentScrapViews = scrapViews[0];
        this.scrapViews = scrapViews;
    }

}
