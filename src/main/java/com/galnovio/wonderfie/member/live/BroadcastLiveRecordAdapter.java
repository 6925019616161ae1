/*
 * Backs a list of live video records, keeping a private copy of the data that setRecords replaces.
 * getView fills recycled rows with a thumbnail, a title, the page URL, a duration and a tag icon.
 * In select mode it also shows a selection mark whose state comes from a liveId-keyed map that
 * callers fill through getSelectedItems. Each row's copy button puts that row's video URL on the
 * clipboard.
 */
package com.galnovio.wonderfie.member.live;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BroadcastLiveRecordAdapter extends BaseAdapter {
    private Context context;
    private final List<LiveVideo> records = new ArrayList<>();
    private Drawable placeholder;
    private ImageLoader imageLoader;
    /**
     * Keyed by liveId, which is also what getItemId returns, so a row counts as selected when its
     * id is present in this map.
     */
    private LongSparseArray<LiveVideo> selectedItems;
    /**
     * Changing this through setSelectMode does not redraw anything; the caller must call
     * notifyDataSetChanged for rows to show or hide the selection mark.
     */
    private boolean selectMode;

    public BroadcastLiveRecordAdapter(Context context) {
        this.context = context;
        this.placeholder = new ColorDrawable(Color.parseColor("#e7e7e7"));
        this.imageLoader = new ImageLoader(placeholder, true);
        selectedItems = new LongSparseArray<>();
    }

    /**
     * Returns the internal list itself, so callers iterate the adapter's live data rather than a
     * snapshot.
     */
    public List<LiveVideo> getRecords() {
        return records;
    }

    public LongSparseArray<LiveVideo> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Copies the given elements into the internal list under its lock, so later changes to the
     * caller's list do not reach the adapter; a null argument just empties the list.
     */
    public void setRecords(List<LiveVideo> records) {
        synchronized (this.records) {
            this.records.clear();
            if (records != null) {
                this.records.addAll(records);
            }
        }
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int i) {
        return records.get(i);
    }

    @Override
    public long getItemId(int i) {
        return records.get(i).liveId;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as a tag, so the findViewById lookups
        // happen only once per inflated view.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.member_broadcastlive_record_item, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        final LiveVideo item = records.get(i);
        String url = item.thumbnailUrl;
        // When the loader is missing or the URL is empty, the placeholder grey drawable is set
        // directly, so a recycled row never keeps a previous row's image.
        if (imageLoader != null && !TextUtils.isEmpty(url)) {
            imageLoader.displayImage(url, holder.photoView, null);
        } else {
            holder.photoView.setImageDrawable(placeholder);
        }
        if (TextUtils.isEmpty(item.title)) holder.nameView.setText(R.string.wf_live_mylive);
        else holder.nameView.setText(item.title);
        holder.dateView.setText(item.pageUrl);
        // duration in seconds shown as hh:mm:ss
        long duration = item.timestamp;
        // For example, a timestamp of 3725 gives hours 1, minutes 125/60 = 2 and seconds 5, shown
        // as "01:02:05"; 100 or more hours show with three digits.
        long hours = duration / 3600L;
        long minutes = duration % 3600L / 60L;
        long seconds = duration % 60L;
        holder.durationView.setText((hours < 10L ? "0" + hours : "" + hours) + ":"
                + (minutes < 10L ? "0" + minutes : "" + minutes) + ":"
                + (seconds < 10L ? "0" + seconds : "" + seconds));
        // A status of 0 selects one tag drawable, and any other status value selects the other.
        if (records.get(i).status == 0) {
            holder.tagView.setImageResource(R.drawable.member_live_fb);
        } else {
            holder.tagView.setImageResource(R.drawable.member_live_yt);
        }

        // The click listener attached in ViewHolder reads this tag when clicked, so a recycled row
        // copies the URL of the record it currently shows.
        holder.copyUrlView.setTag(item.videoUrl);
        if (selectMode) {
            holder.selectView.setVisibility(View.VISIBLE);
            if (selectedItems.get(item.liveId) != null) {
                holder.selectView.setSelected(true);
            } else {
                holder.selectView.setSelected(false);
            }
        } else {
            holder.selectView.setVisibility(View.GONE);
        }

        return view;
    }

    private static class ViewHolder {
        ImageView photoView;
        TextView nameView;
        TextView dateView;
        TextView durationView;
        ImageView tagView;
        TextView copyUrlView;
        ImageView selectView;

        /**
         * Binds the row's views once and attaches a single copy listener, which places the view's
         * tag text on the clipboard as unlabeled plain text and confirms with a toast.
         */
        ViewHolder(View convertView) {
            photoView = ((ImageView) convertView.findViewById(R.id.ivBlPhoto));
            dateView = ((TextView) convertView.findViewById(R.id.tvDate));
            durationView = ((TextView) convertView.findViewById(R.id.tvDuration));
            nameView = ((TextView) convertView.findViewById(R.id.tvBlName));
            tagView = ((ImageView) convertView.findViewById(R.id.ivTag));
            copyUrlView = ((TextView) convertView.findViewById(R.id.tvCopyUrl));
            selectView = ((ImageView) convertView.findViewById(R.id.ivSelect));
            copyUrlView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();
                    String text = String.valueOf(view.getTag());
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText(null, text);
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(view.getContext(), R.string.wf_live_copyed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
