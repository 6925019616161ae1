/*
 * Lists every book tag from BookTagStore and returns the one the user taps to the caller through
 * setResult. The intent extras supply "tag_seq", which preselects the row whose getProgress
 * matches, and "mode". In mode 0 a tap returns both "tag_seq" and "name". In mode 1 each row shows
 * its label followed by its getRating count in brackets. Rows with a count of zero are grey and
 * ignore taps, and a valid tap returns only "tag_seq".
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.object.BookStats;
import com.galnovio.wonderfie.book.store.BookTagStore;
import com.galnovio.wonderfie.gui.BaseActivity;

import java.util.List;

public class BookTagSelectActivity extends BaseActivity {

    /**
     * Position of the tag matching tagSeq; it stays -1 when nothing matches, so no row shows the
     * check mark.
     */
    private int selectedIndex = -1;
    private List<BookStats> tags;
    /**
     * Stays -1 only when the intent has no extras at all; if extras exist without "tag_seq",
     * getInt yields 0, and a tag whose getProgress is 0 would then be preselected.
     */
    private int tagSeq = -1;

    /* 0: plain tag list; 1: tag names with counts, empty tags can't be picked */
    private int mode = 0;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_tagselect);
    }

    /**
     * The caller's "name" extra becomes the title; a null or empty name falls back to the default
     * string resource.
     */
    @Override
    protected String getTitleText() {
        Bundle b = getIntent().getExtras();
        if (null!=b) {
            String name = b.getString("name");
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return getString(R.string.wf_book_tag_to);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list is released only when the activity is really ending, not when it is recreated.
        if (isFinishing()) {
            tags = null;
        }
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        Bundle b = getIntent().getExtras();
        if (null!=b) {
            tagSeq = b.getInt("tag_seq");
            mode = b.getInt("mode");
        }

        ListView listView = (ListView) findViewById(R.id.lv_list);
        BookTagStore bs = new BookTagStore();
        // If getAllTags returns null, the search below is skipped and the adapter reports zero
        // rows.
        tags = bs.getAllTags();
        // Linear search; the first match wins. For example, with tagSeq 5 and tags whose progress
        // values are 3, 5, 5, selectedIndex becomes 1.
        if (-1!=tagSeq && null!=tags) {
            int tagsCount = tags.size();

            // find selected
            for(int i = 0; i< tagsCount; i++){
                if (tags.get(i).getProgress()==tagSeq) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        listView.setAdapter(new TagAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Mode 0 hands back the tag's id and label so the caller can show the name without
                // another lookup.
                if (mode == 0) {
                    Bundle b = new Bundle();
                    String name = getString(R.string.wf_book_my);
                    // These defaults are returned only when the list entry at this position is
                    // null.
                    int tag_seq = -1;
                    BookStats tag = tags.get(position);
                    if (null!=tag) {
                        tag_seq = tag.getProgress();
                        name = tag.getLabel();
                    }
                    b.putInt("tag_seq", tag_seq);
                    b.putString("name", name);
                    Intent intent = new Intent();
                    intent.putExtras(b);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    BookStats stats = tags.get(position);
                    // In mode 1 a tag with a zero count is not selectable; the tap is ignored and
                    // the activity stays open.
                    if (0 == stats.getRating()) return;
                    Bundle b = new Bundle();
                    b.putInt("tag_seq", stats.getProgress());
                    Intent intent = new Intent();
                    intent.putExtras(b);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.book_tag_select;
    }

    class ViewHolder{
        TextView nameView;
        ImageView checkedView;
    }

    /**
     * Reads the activity's tags and mode directly. Both branches of getCount return the same size,
     * and it is 0 when tags is null.
     */
    class TagAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (mode == 1 && null!=tags) {
                return tags.size();
            } else if (null!=tags) {
                return tags.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are looked up by position in tags, so no item object or id is supplied.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row once and caches its two child views in a ViewHolder tag, so recycled
            // rows skip findViewById.
            if (null==convertView) {
                LayoutInflater inflater = LayoutInflater.from(BookTagSelectActivity.this);
                convertView = inflater.inflate(R.layout.book_tag_select_item, null);
                holder = new ViewHolder();
                holder.nameView = ((TextView) convertView.findViewById(R.id.tv_name));
                holder.checkedView = ((ImageView) convertView.findViewById(R.id.iv_selected));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Visibility is set on every bind, because a recycled row may still show the check
            // mark from its previous position.
            if (selectedIndex==position) {
                holder.checkedView.setVisibility(View.VISIBLE);
            } else {
                holder.checkedView.setVisibility(View.GONE);
            }



            BookStats stats = tags.get(position);

            if (null!=stats) {
                if (mode == 0) {
                    holder.nameView.setText(stats.getLabel());
                } else {
                    int count = stats.getRating();
                    // For example, label "Work" with rating 3 shows "Work(3)". The colour is reset
                    // to black for nonzero counts because a recycled row may have been grey.
                    holder.nameView.setText(stats.getLabel() + "(" + count + ")");
                    if (count == 0) {
                        holder.nameView.setTextColor(Color.GRAY);
                    } else {
                        holder.nameView.setTextColor(Color.BLACK);
                    }
                }
            }



            return convertView;
        }
    }

}
