/*
 * A grid of the member's books for one tag, used both for browsing and for selecting books to
 * edit. After the fragment's activity is created, it reads the tag, mode and add-item flag from
 * its arguments and queues an initial load. loadBooks rebuilds books with any extra books first,
 * followed by the loaded results. It creates the adapter once and afterwards only notifies it.
 * Delete, tag assignment and add requests all go through the same BookListRequest with different
 * request codes and payloads. Selection state lives in the adapter, so the selection, delete and
 * tag methods need a loaded list, and several of them call the adapter without a null check.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.adapter.BookListAdapter;
import com.galnovio.wonderfie.book.handler.BookListRequest;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * @brief Book list fragment, supports navigation by tag
 *
 */
public class BookListFragment extends BaseFragment {

    /**
     * Stays -1 only when there are no arguments; with arguments but no "tag_seq" key,
     * Bundle.getInt yields 0.
     */
    int tagSeq = -1;

    // mode
    private int mode = 0;

    // callback
    MessagePairCallback bookCallback;
    private MessagePairCallback selectionCallback;

    // Books placed before the loaded ones
    private List<MyBook> extraBooks;

    // Passed to the adapter in modes 2 and 3
    private List<Integer> selectedIds;

    // Refresh support layout
    private CustomGridRefreshLayout shelfRefreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;
    private GridViewWithHeaderAndFooter shelfGrid;

    /*package*/ BookListAdapter adapter;

    /**
     * Current displayed books
     */
    private List<MyBook> books;
    /**
     * When true, the grid stays visible even if no books load, because the empty-layout switch is
     * skipped.
     */
    private boolean needAdd = false; // Whether the add item is shown

    private BookListRequest loader;

    /**
     * Returns the stored request if there is one, otherwise a new request bound to the current
     * activity; getActivity() must be non-null when this is called.
     */
    private BookListRequest getLoader() {
        return loader == null ? new BookListRequest(getActivity()) : loader;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            tagSeq = args.getInt("tag_seq");
            if (args.containsKey("mode")) {
                mode = args.getInt("mode");
            }
            if (args.containsKey("need_add")) {
                needAdd = args.getBoolean("need_add", false);
            }
        }

        shelfRefreshLayout = (CustomGridRefreshLayout) getView().findViewById(R.id.pr_bookshelf);
        emptyRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.pr_empty);

        // Looked up in the activity's whole view hierarchy rather than only in this fragment's
        // view.
        shelfGrid = (GridViewWithHeaderAndFooter) getActivity().findViewById(R.id.gv_myshelf);
        shelfRefreshLayout.attachGridViewOptionalFooter(shelfGrid, true);
        shelfRefreshLayout.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        shelfRefreshLayout.setLoadMoreEnabled(false);
        BookListRefreshListener listener = new BookListRefreshListener(this);
        shelfRefreshLayout.setOnRefreshListener(listener);
        emptyRefreshLayout.setOnRefreshListener(listener);

        // Initial load bookshelf
        shelfRefreshLayout.post(new RefreshListRunnable(this));

        if (mode == 0) {
            shelfGrid.setOnItemClickListener(new BookListItemClickListener(this));
            shelfGrid.setOnItemLongClickListener(new BookListItemLongClickListener(this));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.book_list_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping these references makes later adapter null checks fail, so onResume and
        // refreshAdapter do nothing after this.
        adapter = null;
        shelfGrid = null;
        loader = null;
        shelfRefreshLayout = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.logDebug(BookListFragment.class, "resume");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Delete book
     *
     * @param list Books to be deleted
     */
    static void deleteBooks(BookListFragment fragment, List<MyBook> list, MessagePairCallback callback) {
        LoadOptions options = new LoadOptions();
        options.setForceRefresh(true);
        options.setShowLoading(true);
        options.setPayload(list);

        fragment.getLoader().load(2014101102, options, new BookDeleteCallback(fragment, callback));
    }

    /**
     * Always reloads the current tagSeq with forceRefresh. A result that arrives after the
     * fragment has lost its activity or been detached is dropped.
     */
    final void loadBooks() {
        LoadOptions options = new LoadOptions(tagSeq);
        options.setForceRefresh(true);
        getLoader().load(2014101302, options, new LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                if (shelfRefreshLayout != null) {
                    shelfRefreshLayout.setRefreshing(false);
                }
                if (emptyRefreshLayout != null) {
                    emptyRefreshLayout.setRefreshing(false);
                }
                // After a failed load, pull-to-refresh stays on so the user can retry; after a
                // successful load, both layouts have pull-to-refresh turned off.
                if (result.hasError()) {
                    // Show message prompt
                    emptyRefreshLayout.setEnabled(true);
                    shelfRefreshLayout.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                } else {
                    emptyRefreshLayout.setEnabled(false);
                    shelfRefreshLayout.setEnabled(false);
                }

                // Reload
                if (books == null) {
                    books = new ArrayList<>();
                } else {
                    books.clear();
                }
                if (extraBooks != null) {
                    books.addAll(extraBooks);
                }
                List<MyBook> readBooks = (List) result.getData();
                if (readBooks != null) {
                    books.addAll(readBooks);
                }

                // Update list
                if (adapter == null) {
                    adapter = new BookListAdapter(getActivity(), books);
                    adapter.setMode(mode);
                    if (mode == 2 || mode == 3) {
                        adapter.setSelectedIds(selectedIds);
                    }
                    adapter.setListener(getSelectionCallback());
                    adapter.setShowAddItem(needAdd);
                    shelfGrid.setAdapter(adapter);
                } else {
                    adapter.setShowAddItem(needAdd);
                    adapter.notifyDataSetChanged();
                }

                if (!needAdd) {
                    if (books.size() == 0) {
                        shelfRefreshLayout.setVisibility(View.GONE);
                        emptyRefreshLayout.setVisibility(View.VISIBLE);
                    } else {
                        shelfRefreshLayout.setVisibility(View.VISIBLE);
                        emptyRefreshLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public MessagePairCallback getSelectionCallback() {
        return selectionCallback;
    }

    @Override
    public void exitEditMode() {
        // Only the adapter's mode goes back to 0; the fragment's mode field keeps its value. This
        // needs the adapter to exist.
        adapter.setMode(0);
        adapter.notifyDataSetChanged();
        adapter.clearSelection();
    }

    public void confirmDelete(final MessagePairCallback callback) {
        // Captured now, so the dialog deletes exactly the books selected when it opened; with
        // nothing selected no dialog appears.
        final List<MyBook> selected = adapter.getSelectedBooks();

        if (selected == null || selected.size() == 0) {
            return;
        }
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.setMessage(getString(R.string.wf_basic_delete_confirm));
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(R.string.wf_basic_delete, new CommonDialog.ButtonClickListener() {
            @Override
            public void onClick(View view) {
                deleteBooks(BookListFragment.this, selected, callback);
            }
        });
        dialog.show();
    }

    /**
     * Shows the spinner before loading so a call from outside looks like a pull-to-refresh.
     */
    public void refresh() {
        if (shelfRefreshLayout != null) {
            shelfRefreshLayout.setRefreshing(true);
        }
        loadBooks();
    }

    /**
     * Returns the selected books, not all displayed ones, and null before the first load creates
     * the adapter.
     */
    public List<MyBook> getBooks() {
        if (adapter != null) {
            return adapter.getSelectedBooks();
        }
        return null;
    }

    /**
     * Sends the selected books together with the given tag
     *
     * @param tagSeq tag sequence number
     */
    public void fetchBooksByTag(int tagSeq, final MessagePairCallback callback) {
        // Does nothing when no book is selected, and the adapter must already exist.
        List<MyBook> list = adapter.getSelectedBooks();
        if (list == null || list.size() == 0) {
            return;
        }

        LoadOptions options = new LoadOptions();
        options.setShowLoading(true);
        options.setForceRefresh(true);
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("list", list);
        payload.put("tag_seq", tagSeq);

        options.setPayload(payload);

        getLoader().load(2014101101, options, new LoadCallback() {
            @Override
            public void onLoaded(LoadResult loadResult) {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                Log.logDebug(getClass(), "do callback");
                if (callback != null) {
                    // Called with two nulls whether or not the load reported an error; a result
                    // that arrives after the fragment has lost its activity or been detached is
                    // dropped without calling back.
                    callback.handle(null, null);
                }
            }
        });
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Ignored until the first load has built the adapter. The request gets the current list under
     * "list" and the new books under "books".
     */
    public void addBooks(ArrayList<MyBook> list) {
        if (adapter == null || books == null) {
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("list", books);
        map.put("books", list);
        LoadOptions options = new LoadOptions(map);
        options.setForceRefresh(true);

        getLoader().load(2014111901, options, new LoadCallback() {
            @Override
            public void onLoaded(LoadResult loadResult) {
                // The callback only redraws the adapter and has no check for a detached fragment.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void updateSelection(List<Integer> selectedIds) {
        if (adapter != null) {
            adapter.setSelectedIds(selectedIds);
            adapter.notifyDataSetChanged();
        }
    }

    public void restoreState(int tagSeq) {
        Log.logDebug(BookListFragment.class, "restore");
        // The tag must be set before refresh, because loadBooks reads tagSeq when it builds the
        // request.
        this.tagSeq = tagSeq;
        refresh();
    }

    public void selectAll() {
        adapter.selectAll();
        adapter.notifyDataSetChanged();
    }

    public void setSelectionCallback(MessagePairCallback selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    public void setBookCallback(MessagePairCallback bookCallback) {
        this.bookCallback = bookCallback;
    }

    public void setExtraBooks(List<MyBook> extraBooks) {
        this.extraBooks = extraBooks;
    }

    public void setSelectedIds(List<Integer> selectedIds) {
        this.selectedIds = selectedIds;
    }

}
