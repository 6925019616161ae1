/*
 * Manages book tags. It lists them, opens BookSelectActivity to add books to a tapped tag, and
 * offers an edit mode, delete confirmation and a create/rename dialog. It can also return the
 * selected tag to the caller on Back. loadTags fetches the list and a selected index through
 * BookTagRequest; updateTagList copies them into tags and creates or refreshes the TagAdapter. The
 * static helpers take the activity as a parameter and are called from separate listener classes,
 * and the adapter's delete action reaches showDeleteConfirm through tagActionListener.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.adapter.TagAdapter;
import com.galnovio.wonderfie.book.handler.BookTagRequest;
import com.galnovio.wonderfie.book.object.BookStats;
import com.galnovio.wonderfie.book.store.BookTagStore;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookTagActivity extends BaseActivity {

    private ListView tagListView;
    /**
     * 1 while the edit action mode is open and 0 otherwise, mirroring the adapter's mode.
     */
    int editState = 0;
    TagAdapter tagAdapter;
    BookTagStore tagDao;
    List<BookStats> tags;
    /**
     * Sent with every tag load; -1 unless the launching intent carries extras.
     */
    private int selectedTagSeq = -1;
    /**
     * Set through markSelectOnBack; while true, Back returns the selected tag instead of simply
     * closing.
     */
    private boolean selectOnBack = false;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_booktag);
    }

    /**
     * Request code 14109 ties the launched selection screen to the check in onActivityResult.
     */
    final void openBookSelect(int tagSeq, java.lang.String name) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putInt("tag_seq", tagSeq);
        ActivityLaunch launch = new ActivityLaunch();
        launch.setExtras(bundle);
        launch.setRequestCode(14109);
        startActivityByClass(launch, BookSelectActivity.class);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_tag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The tag list is reloaded only when books were actually added, that is, on RESULT_OK.
        if (requestCode == 14109) {
            if (resultCode == RESULT_OK) {
                showToastRes(R.string.ga_bookbasic_booktag_addbookstotag);
                loadTags();
            }
        }
    }

    public void onTagClicked(BookStats item) {
        if (item == null) {
            return;
        }
        // A BookStats value's getProgress() is used as the tag sequence number and getLabel() as
        // its name, here and in returnSelectedTag.
        openBookSelect(item.getProgress(), item.getLabel());
    }

    final void returnSelectedTag(BookStats resultTag) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("name", resultTag.getLabel());
        bundle.putInt("tag_seq", resultTag.getProgress());
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (selectOnBack && tagAdapter != null && tags != null) {
            // The adapter's selected position indexes tags directly; updateTagList sets both from
            // the same load result.
            int selectedTagIndex = tagAdapter.getSelectedPosition();
            returnSelectedTag(tags.get(selectedTagIndex));
        } else {
            super.onBackPressed();
        }
    }

    public void loadTags() {
        // The currently selected tag seq is the load parameter, and a forced refresh is requested.
        LoadOptions options = new LoadOptions(selectedTagSeq);
        options.setForceRefresh(true);
        new BookTagRequest(this).load(2014101301, options, new LoadCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void onLoaded(LoadResult result) {
                if (result.hasError()) {
                    Toast.makeText(BookTagActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    // The result map must hold "list" and "index"; the index is unboxed into an
                    // int parameter.
                    Map<String, ?> data = (Map<String, ?>) result.getData();
                    updateTagList(BookTagActivity.this, (List<BookStats>) data.get("list"), (Integer) data.get("index"));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.book_tag_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            this.tagListView = null;
            this.tagAdapter = null;
            this.tags = null;
            this.tagDao = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Edit switches the adapter to mode 1 and opens an empty action mode; closing that mode
        // calls resetEditMode to return to mode 0.
        if (item.getItemId() == R.id.action_edit) {
            if (tagAdapter != null) {
                editState = 1;
                tagAdapter.setMode(1);
                tagAdapter.notifyDataSetChanged();
                startActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        resetEditMode(BookTagActivity.this);
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }
                });
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        tagDao = new BookTagStore();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt yields 0 when extras exist but lack "tag_seq".
            selectedTagSeq = extras.getInt("tag_seq");
        }
        tagListView = (ListView) findViewById(R.id.lv_taglist);

        LinearLayout addGroup = (LinearLayout) findViewById(R.id.ll_addgroup);
        // The add row and list rows delegate to listener classes that receive this activity.
        addGroup.setOnClickListener(new BookTagClickListener(this));
        tagListView.setOnItemClickListener(new BookTagItemClickListener(this));
        loadTags();
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.book_tag;
    }

    /**
     * Static so the listener classes can set this private flag.
     */
    static void markSelectOnBack(BookTagActivity activity) {
        activity.selectOnBack = true;
    }

    static void resetEditMode(BookTagActivity activity) {
        activity.editState = 0;
        activity.tagAdapter.setMode(0);
        activity.tagAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter's action message carries the tag in msg1.obj and its row position in msg1.arg1.
     */
    private MessagePairCallback tagActionListener = new MessagePairCallback() {

        @Override
        public void handle(Message msg0, Message msg1) {
            showDeleteConfirm(BookTagActivity.this, (BookStats) msg1.obj, msg1.arg1);
        }
    };

    static void updateTagList(BookTagActivity activity, List<BookStats> list, int selectedIndex) {
        // The same tags list instance is cleared and refilled rather than replaced, so the adapter
        // built on it sees new contents; an adapter is created only on the first load.
        synchronized (activity) {
            if (activity.tags == null) {
                activity.tags = new ArrayList<BookStats>();
            } else {
                activity.tags.clear();
            }
            if (list != null) {
                activity.tags.addAll(list);
            }
            if (activity.tagAdapter == null) {
                activity.tagAdapter = new TagAdapter(activity, activity.tags);
                activity.tagAdapter.setSelectedPosition(selectedIndex);
                activity.tagAdapter.setListener(activity.tagActionListener);
                activity.tagListView.setAdapter(activity.tagAdapter);
            } else {
                activity.tagAdapter.setSelectedPosition(selectedIndex);
                activity.tagAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The tag and the delete-books flag go in the payload, and BookTagDeleteCallback receives the
     * same flag plus the row position to handle the result.
     */
    static void deleteTag(BookTagActivity activity, BookStats tag, int position, boolean andDeleteRelatedBooks) {

        LoadOptions options = new LoadOptions();
        options.setForceRefresh(true);
        options.setShowLoading(true);

        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("tag", tag);
        payload.put("deleteBooks", andDeleteRelatedBooks);
        options.setPayload(payload);

        new BookTagRequest(activity).load(2014101302, options, new BookTagDeleteCallback(activity, andDeleteRelatedBooks, position, tag));

    }

    /**
     * A null tag gives an empty field for a new tag; otherwise the field is prefilled with the
     * tag's label. The cursor is placed at the end of the text, and OK hands the EditText and tag
     * to BookTagSaveClickListener.
     */
    static void showTagEditDialog(BookTagActivity activity, BookStats tag) {

        CommonDialog dialog = new CommonDialog(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView tip = new TextView(activity);
        tip.setPadding(0, 0, 0, JsonUtils.dpToPx(activity, 5f));
        tip.setText(R.string.wf_book_tag_add_hint);
        tip.setTextSize(JsonUtils.spToPx(activity, 16f));
        EditText editText = new EditText(activity);
        if (tag != null) {
            editText.setText(tag.getLabel());
        }

        editText.setSelection(editText.getText().toString().length());
        box.addView(tip);
        box.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.setContent(box);
        dialog.setPositiveButton(android.R.string.ok, new BookTagSaveClickListener(activity, editText, tag));
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    /**
     * The title reads the delete string followed by the tag label and "?", and the checkbox is
     * handed to BookTagCheckClickListener along with the tag and position.
     */
    static void showDeleteConfirm(BookTagActivity activity, final BookStats tag, final int position) {
        View dialogContent = LayoutInflater.from(activity).inflate(R.layout.book_tag_delete, null);
        final CheckBox check = (CheckBox) dialogContent.findViewById(R.id.cb_confirm);
        TextView title = (TextView) dialogContent.findViewById(R.id.tv_title);
        title.setText(activity.getString(R.string.wf_basic_delete) + tag.getLabel() + "?");

        CommonDialog dialog = new CommonDialog(activity);
        dialog.setContent(dialogContent);
        dialog.setPositiveButton(android.R.string.ok, new BookTagCheckClickListener(activity, tag, position, check));
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }
}
