/*
 * Backs the online template grid: each cell shows a scene thumbnail and a download-or-use button
 * bound to that scene. Downloads are saved through a DownloadDao and announced by broadcast. Using
 * a scene returns it as the hosting activity's result and closes that activity. The adapter reads
 * the list it was given directly, so callers refresh it by changing that list and calling
 * notifyDataSetChanged.
 */
package com.galnovio.wonderfie.source.scene;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.download.DownloadManager;
import com.galnovio.wonderfie.download.TemplateDownloadButton;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.List;

public class TemplateGridAdapter extends BaseAdapter{
    private Context context;
    private LayoutInflater inflater;
    private List<TemplateObject> templates;
    private DownloadDao templateStore;
    private int itemWidth;
    private int itemHeight;
    private Drawable placeholder;
    private ImageLoader imageLoader;

    /**
     * Initialization errors are printed and leave the remaining fields null. Cells are sized 80 by
     * 120 dp, converted to pixels once here.
     */
    public TemplateGridAdapter(Context context, List<TemplateObject> list, int type) {

        try {
            this.context = context;
            this.templates = list;
            this.inflater = LayoutInflater.from(context);
            placeholder = new ColorDrawable(Color.GRAY);
            itemWidth = JsonUtils.dpToPx(context, 80F);
            itemHeight = JsonUtils.dpToPx(context, 120F);
            this.templateStore = new DownloadDao();

            imageLoader = new ImageLoader(placeholder, true);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        if (templates != null) {
            return templates.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (templates != null) {
            return templates.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TemplateGridViewHolder holder;

        // View holder reuse: a new cell is inflated and sized once, and a recycled cell gets its
        // holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.template_online_grid_item, null);
            holder = new TemplateGridViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.iv_temp_image);
            holder.image.getLayoutParams().width = itemWidth;
            holder.image.getLayoutParams().height = itemHeight;
            holder.useButton = (Button) convertView.findViewById(R.id.btn_use);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_download);
            convertView.setTag(holder);
        } else {
            holder = (TemplateGridViewHolder) convertView.getTag();
        }

        // Every entry must be a Scene, or this cast throws.
        final Scene scene = (Scene) templates.get(position);
        imageLoader.displayImage(scene.getThumb().toString(), holder.image, null);

        // A new listener is made on each bind and captures this position's scene, so a recycled
        // cell never acts on its earlier scene.
        TemplateDownloadButton.TemplateDownloadListener listener = new TemplateDownloadButton.TemplateDownloadListener() {
            @Override
            public boolean isTemplateReady() {
                // Reports not ready for every scene.
                return false;
            }

            @Override
            public void onTemplateDownload(TemplateObject object) {
                // Stores the downloaded template, then broadcasts the scene refresh action.
                templateStore.save(object);
                WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.scene.temp.refresh", null);
            }

            @Override
            public void onTemplateUse(TemplateObject object) {

                // Returns the scene under selectedBg with RESULT_OK and closes the screen; the
                // context must be an Activity for these casts.
                Intent i = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable("selectedBg", object);
                i.putExtras(bundle);
                ((Activity)context).setResult(Activity.RESULT_OK, i);
                ((Activity)context).finish();
            }

            @Override
            public DownloadManager.DownloadInfo getDownloadManager() {
                // The download size comes from fsize, and the files are the background then the
                // front image.
                DownloadManager.DownloadInfo ret = new DownloadManager.DownloadInfo();
                ret.totalSize = scene.getFsize();
                ret.fileNames = scene.getDownloadImages();
                return ret;
            }
        };

        // A fresh button controller wraps the recycled holder's button and progress bar on each
        // bind.
        final TemplateDownloadButton downloadButton = new TemplateDownloadButton(templateStore, holder.useButton, holder.progressBar);
        downloadButton.bind(scene, listener);

        // Tapping the thumbnail does the same as tapping the button.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadButton.onButtonClick();
            }
        });

        return convertView;
    }

    class TemplateGridViewHolder {
        Button useButton;
        ImageView image;
        ProgressBar progressBar;
    }
}
