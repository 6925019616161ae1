package com.galnovio.wonderfie.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.viewpager.widget.PagerAdapter;

/**
 * PagerAdapter that recycles the views of destroyed pages. Override getView
 * instead of instantiateItem(ViewGroup, int) to take advantage of it.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private final ViewRecycler recycler;

    public RecyclingPagerAdapter() {
        recycler = new ViewRecycler();
        recycler.setViewTypeCount(1);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // Return page view to the recycler for reuse
        int viewType = getItemViewType();
        if (viewType != AdapterView.ITEM_VIEW_TYPE_IGNORE) {
            recycler.addScrapView(view, position, viewType);
        }
    }

    @Override
	public final Object instantiateItem(ViewGroup container, int position) {
        int viewType = getItemViewType();
        View scrapView = null;
        // Take a possibly reusable page view from the recycler
        if (viewType != AdapterView.ITEM_VIEW_TYPE_IGNORE) {
            scrapView = recycler.getScrapView(position, viewType);
        }
        View view = getView(position, scrapView, container);
        container.addView(view);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        recycler.trimScrap();
        super.notifyDataSetChanged();
    }

    /**
     * Return the type of the views this adapter creates. Returning
     * ITEM_VIEW_TYPE_IGNORE disables recycling.
     *
     * @return An integer representing the type of the page views.
     *         Alternatively it can be an ITEM_VIEW_TYPE_IGNORE.
     */
    public int getItemViewType() {
        return 0;
    }

    /**
     * Get a View that displays the page at the specified position in the data
     * set.
     * <p>
     * Important: This method replaces instantiateItem(ViewGroup, int). Use it
     * instead of that method, to take advantage of the view recycling provided
     * by this adapter.
     *
     * @param position
     *            Position of the item whose view we want
     * @param convertView
     *            A view to reuse, if possible. Note: You should check
     *            that this view is non-null and of an appropriate type before
     *            using. If it is not possible to convert this view to display
     *            the correct data, this method can create a new view.
     * @param container
     *            Parent container of this View
     * @return The view displaying the specified page
     */
    public abstract View getView(int position, View convertView,
            ViewGroup container);

}
