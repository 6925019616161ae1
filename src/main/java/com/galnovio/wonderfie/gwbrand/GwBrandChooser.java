/*
 * Lets the user pick how to reach the brand's app. showChooser asks the package manager for
 * activities handling the "com.torrodor.MAIN" action. With no matches, it shows the dock brand
 * dialog wired to ChooserClickListener when a dock connection is available, and otherwise opens
 * the brand URL. With matches, it orders them by per-package launch counts kept in the data
 * preferences and lists them in a dialog. The shared gwAppUrls field is filled by refreshUrls or
 * by a background UrlFetchTask, which ShowResultTask then reads on the UI thread.
 */
package com.galnovio.wonderfie.gwbrand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.source.font.FontHelper;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton. It offers installed apps that handle "com.torrodor.MAIN", or else the
 * dock brand dialog or the brand web page.
 */
public class GwBrandChooser {

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that construction happen once, safely across threads.
     */
    private static class SingletonHolder {
        static final GwBrandChooser instance = new GwBrandChooser();
    }

    GwBrandChooser() {
    }

    /**
     * Opens the cached URL for the current locale. If none is cached yet, a new thread reloads it,
     * and UrlFetchTask and ShowResultTask then open the page or show a network error.
     */
    private void launchWithUrl(Activity activity) {
        if (gwAppUrls == null) {
            // try fetch it again
            new Thread(new UrlFetchTask(this, activity)).start();
        } else {
            FontHelper.openUrl(activity, gwAppUrls.getUrlForLocale());
        }
    }

    public static GwBrandChooser getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Written by refreshUrls and by UrlFetchTask on its worker thread, and read on the UI thread.
     * It stays null until a load finds a cached URL set.
     */
    GwAppUrls gwAppUrls;

    /**
     * Blocking network call. It replaces gwAppUrls with the loader's result, which falls back to
     * the cached URLs when the request fails.
     */
    public void refreshUrls() {
        gwAppUrls = GwAppUrlLoader.loadUrls();
    }

    public void showChooser(BaseActivity activity) {
        PackageManager pm = activity.getPackageManager();
        final Intent intent = new Intent();
        intent.setAction("com.torrodor.MAIN");
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos == null || resolveInfos.size() == 0) {
            // No app handles the action, so offer the dock brands if a dock connection can be
            // made, and otherwise fall back to the web page.
            if (DockManager.getInstance().isConnectAvailable()) {
                final Dialog dialog = new Dialog(activity, R.style.WfHomeChooseGwDialog);
                dialog.setContentView(R.layout.home_choose_gw_dock_dialog);
                final ImageView ivAding = (ImageView) dialog.findViewById(R.id.ivAding);
                final ImageView ivAfu = (ImageView) dialog.findViewById(R.id.ivAfu);
                final ImageView ivFiedora = (ImageView) dialog.findViewById(R.id.ivFiedora);
                final ImageView ivTitleClose = (ImageView) dialog.findViewById(R.id.ivTitleClose);
                ChooserClickListener ccl = new ChooserClickListener(this, activity, dialog);
                ivAding.setOnClickListener(ccl);
                ivAfu.setOnClickListener(ccl);
                ivFiedora.setOnClickListener(ccl);
                ivTitleClose.setOnClickListener(ccl);
                dialog.show();
            } else launchWithUrl(activity);
            return;
        }

        // The "com.torrodor.selfie" entry is pulled out so it can be launched directly when it
        // is the only match.
        int remIndex = -1;
        int cc = resolveInfos.size();
        for (int i = 0; i < cc; i++) {
            if ("com.torrodor.selfie".equals(resolveInfos.get(i).activityInfo.packageName)) {
                remIndex = i;
                break;
            }
        }

        final ResolveInfo selfieApp;
        if (remIndex > -1) {
            selfieApp = resolveInfos.remove(remIndex);
        } else selfieApp = null;

        // When the selfie package is the only match, the list is skipped and that app is launched
        // directly. Otherwise the removed entry goes back at index 0, or a null placeholder goes
        // there when there was none. The adapter shows that null as the built-in selfie item, and
        // tapping it opens the web page.
        if (resolveInfos.size() == 0 && selfieApp != null) {
            intent.setPackage(selfieApp.activityInfo.packageName);
            activity.startActivity(intent);
            return;
        } else resolveInfos.add(0, selfieApp);

        final SharedPreferences prefs = WFApp.getInstance().getDataPreferences();
        ArrayList<Integer> sortedWeight = new ArrayList<>();
        // Builds a weight list parallel to resolveInfos. A real app gets its stored launch count
        // (0 if never launched), an entry without activityInfo gets Integer.MAX_VALUE so it sorts
        // first, and the null placeholder gets 0.
        for (ResolveInfo info : resolveInfos) {
            if (info != null && info.activityInfo != null) {
                sortedWeight.add(prefs.getInt(info.activityInfo.packageName, 0));
            } else if (info != null && info.activityInfo == null) {
                sortedWeight.add(Integer.MAX_VALUE);
            } else sortedWeight.add(0);
        }

        // Sorts both lists together by descending weight, swapping each later, heavier entry into
        // position cc. For example, weights [0, 3, 1] become [3, 0, 1] and then [3, 1, 0], with
        // the ResolveInfos moved alongside. The loop reuses cc, so it no longer holds the match
        // count.
        for (cc = 0; cc < sortedWeight.size(); cc++) {
            for (int j = cc; j < sortedWeight.size(); j++) {
                if (sortedWeight.get(j) > sortedWeight.get(cc)) {
                    Integer temp = sortedWeight.get(j);
                    sortedWeight.set(j, sortedWeight.get(cc));
                    sortedWeight.set(cc, temp);
                    ResolveInfo info = resolveInfos.get(j);
                    resolveInfos.set(j, resolveInfos.get(cc));
                    resolveInfos.set(cc, info);
                }
            }
        }
        final Dialog dialog = new Dialog(activity, R.style.WfHomeChooseGwDialog);
        dialog.setContentView(R.layout.home_choose_gw_dialog);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.ivTitleClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ListView lvAppList = (ListView) dialog.findViewById(android.R.id.list);
        lvAppList.setAdapter(new AppListAdapter(activity, resolveInfos));
        lvAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResolveInfo _app = (ResolveInfo) parent.getAdapter().getItem(position);
                // A real app is launched by pinning the shared intent to its package. Its launch
                // count then goes up by one, e.g. from 2 to 3, so it ranks higher next time, and
                // commit writes the new count synchronously.
                if (_app != null && _app.activityInfo != null) {
                    intent.setPackage(_app.activityInfo.packageName);
                    activity.startActivity(intent);
                    int weight = 1 + prefs.getInt(_app.activityInfo.packageName, 0);
                    prefs.edit().putInt(_app.activityInfo.packageName, weight).commit();
                } else if (_app != null && _app.activityInfo == null) {
                    if (DockManager.getInstance().isConnectAvailable()) {
                        DockManager.getInstance().openDockList(activity);
                    } else launchWithUrl(activity);
                } else launchWithUrl(activity);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Adapts the sorted list, which may hold the null placeholder, to the dialog's ListView,
     * reusing row views through ChooserViewHolder.
     */
    private class AppListAdapter extends BaseAdapter {
        Context context;
        List<ResolveInfo> resolveInfos;
        AppListAdapter(Context context, List _resolveInfos) {
            super();
            this.context = context;
            resolveInfos = _resolveInfos;
        }

        @Override
        public int getCount() {
            return resolveInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return resolveInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChooserViewHolder holder;
            if (convertView == null) {
                holder = new ChooserViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.home_choose_gw_dialog_item, parent, false);
                holder.iconView = (ImageView) convertView.findViewById(android.R.id.icon);
                holder.labelView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ChooserViewHolder) convertView.getTag();
            }

            ResolveInfo _app = resolveInfos.get(position);
            // The three row kinds mirror the click handler: an installed app shows its own icon
            // and label, an entry without activityInfo shows this app's name, and the null
            // placeholder shows as the selfie app.
            if (_app != null && _app.activityInfo != null) {
                holder.iconView.setImageDrawable(_app.loadIcon(context.getPackageManager()));
                holder.labelView.setText(_app.loadLabel(context.getPackageManager()));
            } else if (_app != null && _app.activityInfo == null) {
                holder.iconView.setImageResource(R.mipmap.gw_selfie_weight_icon);
                holder.labelView.setText(R.string.app_name);
            } else {
                holder.iconView.setImageResource(R.mipmap.gw_selfie_ic_launcher);
                holder.labelView.setText(R.string.gwbrand_selfie_app_name);
            }
            return convertView;
        }
    }

    private static class ChooserViewHolder {
        ImageView iconView;
        TextView labelView;
    }

}
