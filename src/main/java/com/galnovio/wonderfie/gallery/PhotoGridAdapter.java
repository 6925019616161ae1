/*
 * Backs a photo grid from a list of files and builds each cell in code as a square thumbnail with
 * a checkbox pinned to its top-right corner. Selection is kept as a list of file paths, so a
 * checkbox's state follows the file rather than the cell position. Toggling, adding, selecting all
 * and switching mode each call notifyDataSetChanged, so getView redraws the checkboxes from that
 * list. setFiles does not notify, so the caller must refresh after replacing the files. All cells
 * draw their images through one shared ImageLoader.
 */
package com.galnovio.wonderfie.gallery;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {
    /**
     * getView shows checkboxes only when mode equals MODE_EDIT; any other value behaves as normal
     * mode.
     */
    private static final int MODE_NORMAL = 2015012200;
    private static final int MODE_EDIT = 2015012201;

    private Context context;
    private List<File> files;
    private ImageLoader imageLoader;
    private int thumbSize;
    private int mode = MODE_NORMAL;
    private int paddingH;
    private int paddingV;
    /**
     * The value -1 means unset; getView rotates a cell only when some other value is stored.
     */
    private int rotation = -1;
    private List<String> selectedPaths;//选中的photo的path
    private int margin;

    public PhotoGridAdapter(Context context) {
        // The context must be an Activity for this cast. Cells are a quarter of the screen width,
        // so a screen 1080 px wide gives 270 px square thumbnails.
        int thumbSize = ScreenUtils.getScreenWidth((Activity) context) / 4;
        this.context = context;
        this.thumbSize = thumbSize;
        this.paddingH = JsonUtils.dpToPx(this.context, 5);
        this.paddingV = JsonUtils.dpToPx(this.context, 3);
        this.margin = JsonUtils.dpToPx(this.context, 10);
        this.selectedPaths = new ArrayList<String>();
        this.imageLoader = new ImageLoader(true);

    }

    public void clearSelection() {
        if (this.selectedPaths != null) {
            this.selectedPaths.clear();
        }

    }

    /**
     * Adds the path when it is absent and removes it when it is present, so two calls on the same
     * position restore the original selection.
     */
    public void toggleSelection(int position) {
        String imagePath = this.getPath2(position);
        if (this.selectedPaths.contains(imagePath)) {
            this.selectedPaths.remove(imagePath);

        } else {
            this.selectedPaths.add(imagePath);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Returns the empty string instead of throwing when no file list has been set; otherwise the
     * position must be within the list.
     */
    public String getPath2(int position) {
        if (this.files == null) {
            return "";
        }
        String imagePath = this.files.get(position).getPath();
        return imagePath;
    }

    /**
     * Returns the adapter's own list, not a copy, so a caller that changes it also changes which
     * cells getView shows as checked.
     */
    public List<String> getSelectedItems() {
        return this.selectedPaths;
    }

    public int getSelectedCount() {
        return this.selectedPaths != null ? this.selectedPaths.size() : 0;
    }

    public boolean isEditMode() {
        return this.mode == MODE_EDIT;
    }

    @Override
    public int getCount() {
        return this.files == null ? 0 : this.files.size();
    }

    @Override
    public Object getItem(int i) {
        return this.files == null ? null : this.files.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {//首次调用，视图不存在，需要填充布局
            viewHolder = new ViewHolder();
            RelativeLayout rl = new RelativeLayout(this.context);
            view = rl;
            // The holder is stored on the cell, so a recycled view reuses its children instead of
            // rebuilding them.
            view.setTag(viewHolder);

            viewHolder.thumbnail = new ImageView(this.context);
            viewHolder.thumbnail.setPadding(this.paddingH, this.paddingV, this.paddingH, this.paddingV);
            // Adding the view with an explicit width and height makes every thumbnail, padding
            // included, a thumbSize square.
            rl.addView(viewHolder.thumbnail, this.thumbSize, this.thumbSize);// ImageView

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.rightMargin = this.margin;
            layoutParams.topMargin = this.margin;

            viewHolder.checkBox = new CheckBox(this.context);
            viewHolder.checkBox.setButtonDrawable(R.drawable.basic_checkbox_style_blank);
            // The checkbox takes neither clicks nor focus, so it does not consume touches meant
            // for the grid item, and selection changes only through the adapter's methods.
            viewHolder.checkBox.setClickable(false);
            viewHolder.checkBox.setFocusable(false);
            viewHolder.checkBox.setFocusableInTouchMode(false);
            viewHolder.checkBox.setVisibility(View.GONE);

            rl.addView(viewHolder.checkBox, layoutParams);//checkbox

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        if (this.rotation != -1) {//如果rotation属性有被设置值，则view.setRotation(rotation)
            view.setRotation(this.rotation);
        }

        String imagePath = this.files.get(position).getPath();
        // Both checked states are set explicitly because a recycled cell still carries the
        // previous file's state.
        if (this.mode == MODE_EDIT) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            if (this.selectedPaths.contains(imagePath)) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }

        // This runs on every bind, recycled cells included, so each thumbnail is pointed at the
        // current path.
        this.imageLoader.displayImage(imagePath, viewHolder.thumbnail, null);

        return view;
    }

    public void addSelection(int position) {
        this.selectedPaths.add(this.getPath2(position));
        this.notifyDataSetChanged();
    }

    /**
     * Clearing first keeps each path in the list once, even when some were already selected.
     */
    public void selectAll() {
        this.selectedPaths.clear();
        if (this.files != null) {
            int len = this.files.size();
            for (int i = 0; i < len; i++) {
                String currentPath = this.getPath2(i);
                this.selectedPaths.add(currentPath);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Does not notify observers; call notifyDataSetChanged after setting the files.
     */
    public void setFiles(List<File> files) {
        this.files = files;
    }

    public void setMode(int mode) {
        this.mode = mode;
        this.notifyDataSetChanged();
    }

    public class ViewHolder {
        ImageView thumbnail;
        CheckBox checkBox;
    }

}
