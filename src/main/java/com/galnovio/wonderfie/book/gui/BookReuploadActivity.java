/*
 * Runs without a layout. It reads album_seq (default 0) and toReupload from the extras, looks up
 * that book in BookDatabase, and hands it to BookUploadManager only when the flag is set and the
 * book exists, then finishes in every case.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.sync.BookUploadManager;
import com.galnovio.wonderfie.log2.Log;

/**
 * 给定相册编号，重新上传该相册
 *
 */
public class BookReuploadActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extra = getIntent().getExtras();
        int seq = 0;
        boolean toReupload = false;
        if (extra != null) {
            seq = extra.getInt("album_seq");
            toReupload = extra.getBoolean("toReupload");
        }
        Log.logDebug(BookReuploadActivity.class, "album_seq:" + seq);
        BookDatabase database = new BookDatabase();
        MyBook book = database.getBookBySeq(seq);
        Log.logDebug(BookReuploadActivity.class,"toReupload:"+toReupload);
        if (toReupload && book != null) {
            //  重新上传该相册
            BookUploadManager.getInstance().upload(book,null);
        }
        finish();
    }
}
