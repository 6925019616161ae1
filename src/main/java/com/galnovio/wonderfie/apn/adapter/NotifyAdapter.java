/*
 * Adapts a list of NoticeItem for a list view, building rows from the apn_list_item layout. Each
 * row caches a ViewHolder in its tag, so recycled rows skip findViewById. Rows for "Main" notices
 * show a system icon, a relative time and the HTML-parsed alert. Any other type shows a
 * book-message icon, no time and the raw alert text. An unread marker is shown for each unread
 * item.
 */
package com.galnovio.wonderfie.apn.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.push.message.NoticeItem;

import java.util.Date;
import java.util.List;

public class NotifyAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<NoticeItem> items;

    public NotifyAdapter(Activity context, List<NoticeItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and caches views only for a fresh row; a recycled row reuses the holder from
        // its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.apn_list_item, null);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.iv_icon);
            holder.typeView = convertView.findViewById(R.id.tv_type);
            holder.timeView = convertView.findViewById(R.id.tv_time);
            holder.contentView = convertView.findViewById(R.id.tv_content);
            holder.notifyView = convertView.findViewById(R.id.view_notify);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Assumes items is non-null, which holds whenever getCount returned a positive count.
        NoticeItem item = items.get(position);
        // Visibility is set in both branches because a recycled row may carry the previous item's
        // marker state.
        if (item.isRead()) {
            holder.notifyView.setVisibility(View.GONE);
        } else {
            holder.notifyView.setVisibility(View.VISIBLE);
        }

        // getType must be non-null here; every type other than "Main" gets the book-message style.
        if (item.getType().equals("Main")) {
            holder.icon.setImageResource(com.galnovio.wonderfieapn.R.drawable.apn_ic_notify_system);
            holder.typeView.setText(com.galnovio.wonderfieapn.R.string.wf_apn_sys_notification);
            holder.timeView.setText(WFApp.formatTimeAgo(new Date(item.getTime())));
            holder.contentView.setText(Html.fromHtml(item.getAlert()));
        } else {
            holder.icon.setImageResource(com.galnovio.wonderfieapn.R.drawable.apn_ic_notify_bookmsg);
            holder.typeView.setText(com.galnovio.wonderfieapn.R.string.wf_book_newmsg);
            // Clears the time so that a recycled row from a Main item does not keep its old time.
            holder.timeView.setText("");
            holder.contentView.setText(item.getAlert());
        }

        return convertView;
    }
    class ViewHolder {
        ImageView icon;
        TextView typeView;
        TextView timeView;
        TextView contentView;
        View notifyView;
    }
}
