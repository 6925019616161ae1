/*
 * Binds a list of magazine templates to rows, each showing a name and a cover image loaded through
 * an optional ImageLoader. Views are recycled through a ViewHolder kept in the view tag. A null
 * list shows as empty.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.List;

public class MagazineLocalAdapter extends BaseAdapter {

    private Context context;
    private ImageLoader imageLoader;
    private List<TemplateObject> items;

    public MagazineLocalAdapter(Context context, List<TemplateObject> items, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.template_magazine_local_item, null);
            h = new ViewHolder();
            convertView.setTag(h);
            h.image = (ImageView) convertView.findViewById(R.id.iv_temp_image);
            h.name = (TextView) convertView.findViewById(R.id.tv_temp_name);
        } else {
            h = (ViewHolder) convertView.getTag();
        }
        // Every entry must be a Magazine at runtime; any other TemplateObject throws
        // ClassCastException here.
        Magazine temp = (Magazine) items.get(position);
        h.name.setText(temp.getName());
        // With no loader, the image view keeps whatever the layout or a recycled row last showed.
        if (imageLoader != null) {
            imageLoader.displayImage(temp.getImg(), h.image, null);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView image;
        TextView name;
    }

}
