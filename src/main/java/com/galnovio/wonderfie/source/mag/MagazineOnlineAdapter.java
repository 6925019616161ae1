/*
 * Lists online magazine templates, each with a name, a cover image and a download-or-use button
 * driven by TemplateDownloadButton. On download, the page detail is fetched, merged into the
 * template's row data, and saved through DownloadDao and MagDetailDao, followed by a refresh
 * broadcast. Using a template or tapping its image starts another screen, passing the template
 * under "magTemp" on top of the current activity's extras, so context must be a BaseActivity.
 * getDownloadManager builds the file list for a download from MagazineDataHandler's loaded detail.
 */
package com.galnovio.wonderfie.source.mag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.download.DownloadManager;
import com.galnovio.wonderfie.download.TemplateDownloadButton;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MagazineOnlineAdapter extends BaseAdapter {

    private Context context;
    private ImageLoader imageLoader;
    private List<TemplateObject> items;
    /**
     * Shared by every TemplateDownloadButton this adapter creates.
     */
    private DownloadDao templateStore;

    public MagazineOnlineAdapter(Context context, List<TemplateObject> items, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.items = items;
        this.templateStore = new DownloadDao();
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.template_magazine_online_item, null);
            h = new ViewHolder();
            convertView.setTag(h);
            h.image = (ImageView) convertView.findViewById(R.id.iv_temp_image);
            h.name = (TextView) convertView.findViewById(R.id.tv_temp_name);
            h.useButton = (Button) convertView.findViewById(R.id.btn_use);
            h.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_download);
        } else {
            h = (ViewHolder) convertView.getTag();
        }
        final Magazine magazine = (Magazine) items.get(position);
        h.name.setText(magazine.getName());
        if (imageLoader != null) {
            imageLoader.displayImage(magazine.getImg(), h.image, null);
        }

        // A new button helper is made on each bind and attached to the recycled button and
        // progress bar for the current magazine.
        TemplateDownloadButton templateDownloadButton =
                new TemplateDownloadButton(templateStore, h.useButton, h.progressBar);
        templateDownloadButton.bind(magazine, new TemplateDownloadButton.TemplateDownloadListener() {
            @Override
            public void onTemplateDownload(TemplateObject temp) {
                // Passes no activity to the cached request and uses the template's seq as MagSeq.
                MagDetail detail = MagDetailDao.fetchMagDetail(null, temp.getSeq());

                List<MagDetailItem> detailList = detail.items;
                // "Rows" holds the raw page JSON. It is removed so only the other detail fields go
                // into the template's row data, while the pages are stored separately through
                // saveItems.
                detail.extras.remove("Rows");
                temp.getRowData().putAll(detail.extras);
                DownloadDao store = new DownloadDao();
                store.save(temp);
                new MagDetailDao().saveItems(temp.getSeq(), detailList);
                // Sent after both the template and its pages are saved.
                WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.mag.temp.refresh", null);
            }

            @Override
            public void onTemplateUse(TemplateObject temp) {
                // Starts from the current activity's extras, or from a new Bundle when there are
                // none, and adds the template under "magTemp".
                Bundle bundle = ((BaseActivity) context).getIntent().getExtras();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putParcelable("magTemp", temp);
                ActivityLaunch loader = new ActivityLaunch();
                loader.setExtras(bundle);
                ((BaseActivity) context).startActivityByName(loader,
                        "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
            }

            @Override
            public DownloadManager.DownloadInfo getDownloadManager() {
                // The loader's detail is read under the key "detail" when present; otherwise the
                // list under "detailList" is used. Each page contributes three file names in
                // order: left image, right image, cover. totalSize comes from the detail's
                // createTime, which fetchMagDetail fills from "fsize".
                final DownloadManager.DownloadInfo info = new DownloadManager.DownloadInfo();
                LoadOptions o = new LoadOptions(magazine);
                o.setForceRefresh(false);
                new MagazineDataHandler((Activity) context).load(2015052201, o, new LoadCallback() {

                    @Override
                    public void onLoaded(LoadResult result) {
                        Map<String, Object> data = (Map<String, Object>) result.getData();
                        MagDetail item = (MagDetail) data.get("detail");
                        List<MagDetailItem> detailList = item != null ? item.items : (List<MagDetailItem>) data.get("detailList");
                        List<String> fileNames = new ArrayList<String>();
                        int count = detailList.size();
                        MagDetailItem d;
                        for (int i = 0; i < count; i++) {
                            d = detailList.get(i);
                            fileNames.add((String) d.leftImage);
                            fileNames.add((String) d.rightImage);
                            fileNames.add((String) d.cover);
                        }
                        info.fileNames = fileNames;
                        if (item != null) {
                            info.totalSize = item.createTime;
                        }
                    }
                });
                return info;
            }

            @Override
            public boolean isTemplateReady() {
                // Always reports not ready.
                return false;
            }
        });
        h.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTemplateDetail(magazine);
            }
        });
        return convertView;
    }

    class ViewHolder {
        ImageView image;
        TextView name;
        Button useButton;
        ProgressBar progressBar;
    }

    private void openTemplateDetail(TemplateObject temp) {
        // When ConfigManager's WonderfieSource flag reads "true", a download dialog is shown
        // instead of the detail screen.
        if ("true".equals(ConfigManager.getInstance().getString("WonderfieSource", "disableDownloadForPaiDuoLa"))) {
            new AppDownloadDialog((Activity) this.context).show();
        } else {
            Bundle bundle = ((BaseActivity) context).getIntent().getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putParcelable("magTemp", temp);
            ActivityLaunch loader = new ActivityLaunch();
            loader.setExtras(bundle);
            ((BaseActivity) context).startActivityByClass(loader, MagazineTemplateDetailActivity.class);
        }
    }

}
