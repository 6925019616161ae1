/*
 * Loader that builds font data for two action ids: one returns the list of fonts to offer, the
 * other a fixed array of color strings; any other id yields null.
 */
package com.galnovio.wonderfie.source.font;

import android.app.Activity;
import android.content.res.AssetManager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.storage.DownloadQuery;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FontDataProvider extends AsyncLoader {

    public FontDataProvider(Activity activity) {
        super(activity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public LoadResult createResult(int actionId, LoadOptions opts) {
        LoadResult res;
        switch (actionId) {
            case 201504020: {
                // The list order is fixed: a blank local Font with no name or file first, then
                // downloaded fonts sorted by seq, then one local Font for each file in the assets
                // fonts folder.
                res = new LoadResult();
                List<TemplateObject> items = new ArrayList<TemplateObject>();
                // 处理自带的字体
                TemplateObject backFont = new Font();
                backFont.setType(TemplateObject.TYPE_LOCAL);
                items.add(backFont);

                // 下载到的字体
                DownloadQuery dq = new DownloadQuery(Font.op,
                        Font.plugin, 5);
                // When nothing is downloaded, the result is marked as an error and carries
                // the network-error message; the downloaded list is queried anyway.
                if (!dq.isDownloaded((BaseActivity) getActivity())) {
                    res.setError(true);
                    res.setMessage(WFApp.getInstance().getString(
                            R.string.wf_basic_network_error));
                }
                items.addAll(dq.queryOrdered(Font.kSeq));

                // 默认字体
                List<TemplateObject> defaultFont = new ArrayList<TemplateObject>();
                AssetManager assetManager = WFApp.getInstance().getAssets();
                try {
                    String[] fonts = assetManager.list("fonts");
                    for (String font : fonts) {
                        // The extension is stripped for both name and file, e.g. "Bold.ttf"
                        // becomes "Bold", and loadAssetTypeface adds ".ttf" back when loading;
                        // replace removes every ".ttf" in the name, not only a trailing one.
                        String temp = font.replace(".ttf", "");
                        Font assetFont = new Font();
                        assetFont.setType(TemplateObject.TYPE_LOCAL);
                        assetFont.setName(temp);
                        assetFont.setFile(temp);
                        defaultFont.add(assetFont);
                    }
                }
                catch (IOException e) {
                    // If listing the assets fails, the result still holds the blank and downloaded
                    // fonts.
                    e.printStackTrace();
                }
                items.addAll(defaultFont);
                res.setData(items);
            }
            break;

            case 201504021: {
                // The array is returned as is; "#4682B4" appears twice, so it yields two items.
                String[] colors = {"#6B8E23","#808080","#EE82EE","#4682B4","#800080","#CC0000","#FF8282","#8080FF","#FFA500","#FFFF00","#008000","#FFC0CB","#FFFF93","#A52A2A","#800000","#000000","#8080C0","#FFFFFF","#4169E1","#FA8072","#2E8B57","#A0522D","#6A5ACD","#4682B4","#C0C0C0","#D8BFD8","#40E0D0"};
                res = new LoadResult(colors);
            }
            break;

            default:
                res = null;
                break;
        }

        return res;
    }
}
