/*
 * Lets the signed-in member choose which books appear on the home screen. readArguments reads the
 * member's current home book sequence numbers from the bookhomebg_mstr table and hands them to a
 * BookListFragment as preselected ids. It then builds a horizontal strip of cover previews through
 * addBookPreview. Toggling a book in the list or tapping a preview adds or removes it; the add and
 * remove paths each update selectedSeqs, booksBySeq, the preview strip and the count text
 * together. The confirm menu item writes the selection through HomeBookDao.replaceBooks and
 * finishes with RESULT_OK.
 */
package com.galnovio.wonderfie.book.gui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.store.HomeBookDao;
import com.galnovio.wonderfie.book.store.LocalBookCache;
import com.galnovio.wonderfie.book.store.MyBookDb;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.ArrayList;
import java.util.List;

public class BookSelectForHomeActivity extends BaseActivity {

    /**
     * Sequence numbers read from the home table at start-up; holds a single -1 when the member has
     * none stored.
     */
    private List<Integer> homeBookSeqs = null;

    private BookListFragment listFragment;

    private HomeBookDao bookDao = new HomeBookDao();
    private ImageLoader previewLoader;

    /**
     * Seqs in the order they were added; this order is the order of the books passed to
     * replaceBooks on confirm.
     */
    private List<Integer> selectedSeqs;
    /**
     * Maps each selected seq to its resolved book, so confirm can build the book list without
     * querying again.
     */
    private SparseArray<MyBook> booksBySeq = new SparseArray<MyBook>();
    private HorizontalScrollView selectionScroll;
    private LinearLayout selectionContent;
    private TextView selectedCountText;

    /**
     * Used only to defer the scroll to the end of the preview strip.
     */
    private Handler handler = new Handler();

    @Override
    protected String getPageName() {
        return getString(R.string.ga_home_bg_setting);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_home_change);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.book_confirm, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            this.listFragment = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_confirm) {
            List<MyBook> books = new ArrayList<MyBook>();
            // Every seq in selectedSeqs has a book in booksBySeq, because addBookPreview stores
            // both only after resolving a non-null book.
            for (int i = 0, j = selectedSeqs.size(); i < j; i++) {
                books.add(booksBySeq.get(selectedSeqs.get(i)));
            }
            new HomeBookDao().replaceBooks(books);
            Toast.makeText(getApplicationContext(), R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
            showToastResWith(R.string.ga_save, "count:" + selectedSeqs.size());
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void readArguments(Bundle savedInstanceState) {

        ArrayList<Integer> homeBookSeqs = new ArrayList<Integer>();
        // Only rows for the current member's number are read, and only the bookhomebg_bseq column
        // is requested.
        String selection = "bookhomebg_mem_seq=?";
        String homeMemSeq = MemberSession.getInstance().getUserNbr();
        String homeColumns[] = new String[]{"bookhomebg_bseq"};
        Cursor homeCursor = bookDao.query("bookhomebg_mstr", homeColumns[0], selection, new String[]{homeMemSeq});
        if (homeCursor != null) {
            if (homeCursor.moveToFirst()) {
                do {
                    int bseq = homeCursor.getInt(homeCursor.getColumnIndex(homeColumns[0]));
                    homeBookSeqs.add(Integer.valueOf(bseq));
                } while (homeCursor.moveToNext());
            }
            // The cursor is closed once all rows are read; a null cursor leaves the list empty.
            homeCursor.close();
        }

        // With no stored rows, -1 is tried instead; being negative, it goes through the local
        // cache lookup in addBookPreview and is dropped there if neither store knows it.
        if (homeBookSeqs.size() == 0) {
            homeBookSeqs.add(-1);
        }
        this.homeBookSeqs = homeBookSeqs;
        // On a restore the fragment manager already holds the fragment under its tag, so it is
        // looked up rather than created again.
        if (savedInstanceState == null) {
            listFragment = new BookListFragment();
            Bundle args = new Bundle();
            args.putInt("tag_seq", -5);
            args.putInt("mode", 2);
            listFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, listFragment, "bookselectforhome").commit();
        } else {
            listFragment = (BookListFragment) getSupportFragmentManager().findFragmentByTag("bookselectforhome");
        }
        if (listFragment != null) {
            listFragment.setSelectedIds(homeBookSeqs);
            // msg2 carries the clicked book; an already selected seq is removed from the strip,
            // both collections and the count, while a new seq goes through addBookPreview, which
            // may still reject it.
            listFragment.setSelectionCallback(new MessagePairCallback() {

                @Override
                public void handle(Message msg1, Message msg2) {
                    MyBook clickedbook = (MyBook) msg2.obj;
                    int bookSeq = clickedbook.getBookId();
                    if (selectedSeqs.contains(bookSeq)) {
                        // The preview was tagged with the boxed seq, and findViewWithTag compares
                        // with equals, so the int here matches it.
                        View preview = selectionContent.findViewWithTag(bookSeq);
                        selectionContent.removeView(preview);
                        // Boxing forces List.remove(Object); remove(int) would instead delete by
                        // index.
                        selectedSeqs.remove(Integer.valueOf(bookSeq));
                        booksBySeq.remove(bookSeq);
                        refreshSelectedCount();
                    } else {
                        addBookPreview(bookSeq);
                    }
                }
            });
        }
        // These views and the loader must exist before refreshSelectedCount and the preview loop
        // below use them.
        previewLoader = new ImageLoader(BookDatabase.getDefaultStoragePath());
        selectionScroll = (HorizontalScrollView) findViewById(R.id.hs_selection);
        selectionContent = (LinearLayout) findViewById(R.id.ll_scontent);
        selectedCountText = (TextView) findViewById(R.id.tv_selected);
        // Starts empty and is filled only by addBookPreview, so stored seqs whose book cannot be
        // resolved never become selected.
        selectedSeqs = new ArrayList<Integer>();
        refreshSelectedCount();
        for (int i = 0, j = homeBookSeqs.size(); i < j; i++) {
            addBookPreview(homeBookSeqs.get(i));
        }
    }

    private void refreshSelectedCount() {
        selectedCountText.setText(getString(R.string.wf_basic_selected, selectedSeqs.size()));
    }

    /**
     * Negative seqs are looked up in LocalBookCache and then MyBookDb. Others are looked up in
     * BookDatabase and rejected when the book belongs to another member. An unresolved seq is
     * deleted from the home table and shown nowhere; a resolved one is selected and gets a 64×96
     * dp preview appended.
     */
    private void addBookPreview(final int seq) {
        Log.logDebug(HomeBookDao.class, "book_seq:" + seq);
        MyBook book;
        if (seq < 0) {
            book = new LocalBookCache().getBook(seq);
            if (book == null) {
                book = new MyBookDb().findBySeq(seq);
                Log.logDebug(HomeBookDao.class, "book :" + String.valueOf(book));
                if (book == null) {
                    bookDao.removeBook(seq);
                }
            }
        } else {
            book = new BookDatabase().getBookBySeq(seq);
            // Stale entry: missing book or one owned by another member
            if (book == null || !book.getMemberSeq().equals(MemberSession.getInstance().getUserNbr())) {
                bookDao.removeBook(seq);
                book = null;
            }
        }

        if (book == null) {
            return;
        }
        selectedSeqs.add(seq);
        booksBySeq.put(seq, book);
        refreshSelectedCount();
        final View itemView = LayoutInflater.from(this).inflate(R.layout.selectimage_preview_item, null);
        // This tag lets the list callback find and remove this preview.
        itemView.setTag(seq);
        selectionContent.addView(itemView, JsonUtils.dpToPx(this, 64f), JsonUtils.dpToPx(this, 96f));
        // Posted so the scroll runs after the current call, once the new child can count in the
        // content width.
        handler.post(new Runnable() {

            @Override
            public void run() {
                selectionScroll.scrollTo(selectionContent.getWidth(), 0);

            }
        });
        ImageView preview = (ImageView) itemView.findViewById(R.id.iv_preview);
        preview.getLayoutParams().width = JsonUtils.dpToPx(this, 64f);
        preview.getLayoutParams().height = JsonUtils.dpToPx(this, 96f);
        // The loader is shared, so its cache directory is reset to this book type's storage path
        // before each display.
        previewLoader.setCacheDir(BookDatabase.getStoragePath(book.getType()));
        previewLoader.displayImage(book.getFrontPic(), preview, null);
        itemView.findViewById(R.id.iv_delete).setVisibility(View.VISIBLE);
        // Removing from the strip also pushes the shrunk list back to the fragment so its
        // selection matches.
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectionContent.removeView(itemView);
                selectedSeqs.remove(Integer.valueOf(seq));
                booksBySeq.remove(seq);
                refreshSelectedCount();
                if (listFragment != null) {
                    listFragment.updateSelection(selectedSeqs);
                }
            }
        });
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.book_select_forhome;
    }
}
