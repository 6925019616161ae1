/*
 * Wraps one operation, plugin and type for the cached template list. queryOrdered reads the cached
 * rows in descending order of the given column and builds de-duplicated TemplateObjects.
 * isDownloaded asks TickRequests whether the operation's request has finished. reload clears the
 * cache through a new incremental CacheSession.
 */
package com.galnovio.wonderfie.storage;

import com.galnovio.wonderfie.cache.CacheCursor;
import com.galnovio.wonderfie.cache.CacheSession;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.source.font.FontHelper;
import com.galnovio.wonderfie.sync.TickRequests;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.ArrayList;
import java.util.List;

public class DownloadQuery {
    private String operation = "";
    private int type;
    private String plugin = "";

    /**
     * A per-instance lock; PluginHandler builds a new query for each load.
     */
    private Object syncLock = new Object();

    public DownloadQuery(String operation, String plugin, int type) {
        this.operation = operation;
        this.type = type;
        this.plugin = plugin;
    }

    public List<TemplateObject> queryOrdered(String seqName) {
        // "1=1" selects every row, so the string only adds the ordering.
        CacheCursor c = CacheCursor.queryList("1=1 order by " + seqName + " desc", operation, plugin, false, 0, 0, null);
        List<TemplateObject> list = new ArrayList<>();
        List<Integer> seqs = new ArrayList<>();
        while (c.moveNext()) {
            TemplateObject item = FontHelper.createTemplateObject(type);
            item.setRowData(c.toMap());
            item.parseData();
            // Keeps the first row for each seq, so with seqs 9, 9 and 7 the list holds 9 and 7.
            if (!seqs.contains(item.getSeq())) {
                list.add(item);
                seqs.add(item.getSeq());
            }
        }
        return list;
    }

    public boolean isDownloaded(BaseActivity activity) {
        synchronized (syncLock) {
            boolean downloaded = TickRequests.requestFinished(activity, operation, plugin);
            return downloaded;
        }
    }

    public void reload() {
        String p = this.plugin;
        String op = this.operation;

        try {
            // Any exception is printed and swallowed, leaving the cache as it was.
            CacheSession session = CacheSession.create(TickRequests.createRequest(op, p, true), p, op);
            session.setIncremental(true);
            session.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
