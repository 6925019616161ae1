/*
 * Builds LoadResults for the async loader by handler id. The first id returns the cached plugin
 * list for the op and type in a Bundle payload, flagging an error while its tick request is
 * unfinished. The second returns the downloaded templates whose type is the Integer payload. Any
 * other id yields null.
 */
package com.galnovio.wonderfie.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfie.storage.DownloadQuery;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.List;

public class PluginHandler extends AsyncLoader {
    public PluginHandler(Activity activity) {
        super(activity);
    }

    @Override
    public LoadResult createResult(int handlerId, LoadOptions options) {
        LoadResult result = null;

        switch (handlerId) {
            case 20141171:
                result = new LoadResult();
                // The payload must be a Bundle carrying "op" and "type"; any other type throws
                // ClassCastException.
                Bundle bundle = (Bundle) options.getPayload();
                String op = bundle.getString("op");
                int type = bundle.getInt("type");
                DownloadQuery query = new DownloadQuery(op, Scene.plugin, type);
                // An error means the tick request has not finished yet. The cached list is attached
                // either way.
                result.setError(!query.isDownloaded((BaseActivity) getActivity()));
                // The list is ordered descending by the Scene.kSeq column, with repeated seqs
                // dropped.
                List<TemplateObject> galleries = query.queryOrdered(Scene.kSeq);
                result.setData(galleries);
                break;
            case 20141181:
                result = new LoadResult();
                // The payload must be an Integer; a null payload throws on unboxing.
                int objType = (Integer) options.getPayload();
                List<TemplateObject> downloaded = new DownloadDao().listByType(objType);
                result.setData(downloaded);
                break;
            default:
                break;
        }

        return result;
    }
}
