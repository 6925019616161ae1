/*
 * Adapts a list of MagDetailItem to ImageViews for a grid. Each cell is half the grid's width and
 * 1.5 times as tall, and an ImageLoader built on FileStorage.magTempDir() fills it from the item's
 * cover.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;

import java.util.List;

/**
 * Grid of the pages of one magazine template on its detail screen: each cell shows the page's thumbnail
 * at the 640:960 page ratio.
 */
public class MagazineDetailAdapter extends BaseAdapter {
    private final Context context;
    private final List<MagDetailItem> items;
    private final ImageLoader imageLoader = new ImageLoader(FileStorage.magTempDir());

    public MagazineDetailAdapter(Context context, List<MagDetailItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as an empty grid.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Size is fixed only when a view is created; recycled views keep it. For example, a
            // 720 px grid gives 360 wide by 360*960/640 = 540 tall, while a grid not yet laid out
            // (width 0) falls back to full width by 300 px.
            int width = parent.getWidth() / 2;
            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, width > 0 ? width * 960 / 640 : 300));
        }
        // Every bind, including one on a recycled view, asks the loader for this item's cover,
        // with no load listener.
        imageLoader.displayImage(items.get(position).getCover(), imageView, null);
        return imageView;
    }
}
