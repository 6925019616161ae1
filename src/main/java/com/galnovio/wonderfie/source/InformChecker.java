/*
 * Records in a CacheSession a resource list whose download is complete. The Plugin and cacheType
 * entries of param select a type code, 5 for the Font pair, 1 for Scene and 4 for Magazine; for a
 * recognised pair a freshly reloaded DownloadQuery is checked and, if downloaded, the pair is
 * stored. Unrecognised pairs keep code 0 and nothing happens.
 */
package com.galnovio.wonderfie.source;

import com.galnovio.wonderfie.cache.CacheSession;
import com.galnovio.wonderfie.cache.IInformChecker;
import com.galnovio.wonderfie.storage.DownloadQuery;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.scene.Scene;

import java.util.Map;

public class InformChecker implements IInformChecker {

    @Override
    public void inform(Map<String, Object> param) {
        String plugin = JsonUtils.getString(param, "Plugin", "");
        String op = JsonUtils.getString(param, "cacheType", "");
        int tmpType = 0;
        if (plugin.equals(Font.plugin) && op.equals(Font.op)) {
            tmpType = 5;
        }
        else if (plugin.equals(Scene.plugin) && op.equals(Scene.op)) {
            tmpType = 1;
        }
        else if (plugin.equals(Magazine.plugin) && op.equals(Magazine.op)) {
            tmpType = 4;
        }
        if (tmpType != 0) {
            DownloadQuery dq = new DownloadQuery(op, plugin, tmpType);
            dq.reload();
            if (dq.isDownloaded(null)) {
                (new CacheSession()).putValue(plugin, op);
            }
        }
    }

}
