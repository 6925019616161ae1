/*
 * Shows magazine templates with a checkbox each and tracks which ones the user has picked.
 * selectedItems starts null; selectAll fills it with every item, and tapping a row's image toggles
 * its checkbox and adds or removes that magazine. getView reapplies the checked state and image
 * alpha on every bind, so recycled rows show the right state. The adapter creates its own
 * ImageLoader with a gray placeholder.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.ArrayList;
import java.util.List;

public class MagazineManagerAdapter extends BaseAdapter {

    private Context context;
    private ImageLoader imageLoader;
    private List<TemplateObject> items;
    /**
     * Null means nothing has been selected yet; getSelectedItems can return null.
     */
    private List<TemplateObject> selectedItems;

    public MagazineManagerAdapter(Context context, List<TemplateObject> items) {
        this.context = context;
        this.items = items;
        ColorDrawable bkDrawable = new ColorDrawable(Color.GRAY);
        this.imageLoader = new ImageLoader(bkDrawable, true);
    }

    public List<TemplateObject> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Drops the list back to null without calling notifyDataSetChanged, so visible rows keep their
     * checked look until they are bound again.
     */
    public void clearSelection() {
        if (this.selectedItems != null) {
            this.selectedItems.clear();
            this.selectedItems = null;
        }
    }

    public void selectAll() {
        if (this.selectedItems == null) {
            this.selectedItems = new ArrayList<>();
        } else {
            this.selectedItems.clear();
        }
        // Adds the same objects held in items, so the contains checks in getView match them.
        this.selectedItems.addAll(this.items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (this.items != null) {
            return this.items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(
                    R.layout.template_magazine_manager_item, null);
            h = new ViewHolder();
            convertView.setTag(h);
            h.image = (ImageView) convertView.findViewById(R.id.iv_temp_image);
            h.name = (TextView) convertView.findViewById(R.id.tv_temp_name);
            h.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select);
        } else {
            h = (ViewHolder) convertView.getTag();
        }
        final Magazine magazine = (Magazine) this.items.get(position);
        h.name.setText(magazine.getName());
        this.imageLoader.displayImage(magazine.getImg(), h.image, null);

        // Selected rows are fully opaque and unselected rows are half transparent. Membership is
        // tested with the list's contains.
        if (selectedItems != null && selectedItems.contains(magazine)) {
            h.checkBox.setChecked(true);
            h.image.setAlpha(1F);
        } else {
            h.checkBox.setChecked(false);
            h.image.setAlpha(0.5F);
        }
        final CheckBox checkBox = h.checkBox;
        // The listener is set again on each bind so that it captures this row's magazine and
        // checkbox. The checkbox toggles first, and its new state decides whether the magazine is
        // added or removed.
        h.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.toggle();
                // The list is created lazily on the first tap after construction or
                // clearSelection.
                if (selectedItems == null) {
                    selectedItems = new ArrayList<>();
                }
                if (checkBox.isChecked()) {
                    selectedItems.add(magazine);
                    v.setAlpha(1F);
                } else {
                    selectedItems.remove(magazine);
                    v.setAlpha(0.5F);
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        ImageView image;
        TextView name;
        CheckBox checkBox;
    }

}
