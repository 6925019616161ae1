/*
 * Keeps the app's book records in the SQLite table book_mstr through the BaseDao helpers, turning
 * each row into a MyBook with toBook. Most reads and several writes hold bookLock, but some update
 * methods and getBookTick write or read without it. Inserts and edits also refresh the book
 * widgets and broadcast app actions, and insertBook queues the new book for upload. Deletion
 * removes cached page and cover files and tag links, then cancels upload, download and
 * notification work. Lists show only rows whose book_mem_seq is empty or equals the session user
 * number and whose book_deleted is 0.
 */
package com.galnovio.wonderfie.book.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.appwidget.AppWidgetProvider_book;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.sync.BookDownloader;
import com.galnovio.wonderfie.book.sync.BookUploadManager;
import com.galnovio.wonderfie.book.sync.BookUploader;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.UserCountCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.image.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDatabase extends BaseDao {
    private static final String TABLE_BOOK = "book_mstr";
    /**
     * The lock is an instance field, so two BookDatabase objects do not exclude each other. Being
     * reentrant, it lets insertBook and updateBookContent call getBookBySeq while they already
     * hold it.
     */
    private final Lock bookLock = new ReentrantLock();

    /**
     * Type 0, 1 and 2 map to the album, explore and attach directories; any other value, for
     * example 3 or -1, falls through to the magazine directory.
     */
    public static String getStoragePath(int type) {
        if (type == 0) {
            return FileStorage.albumDir();
        }
        if (type == 1) {
            return FileStorage.exploreDir();
        }
        if (type == 2) {
            return FileStorage.attachDir();
        }
        return FileStorage.magazineDir();
    }

    /**
     * Wraps the one book in a list under the key "books" and broadcasts the book update action
     * with it. The book is added as given, so a null from getBookBySeq is sent as a null entry.
     */
    public static void notifyBookUpdate(MyBook book) {
        ArrayList<MyBook> books = new ArrayList();
        books.add(book);
        if (books.size() != 0) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("books", books);
            WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.book.update", bundle);
        }
    }

    /**
     * Reads the row the cursor is positioned on, looking columns up by name. Int flag columns
     * count as true only when they equal 1. The mappings are direct: book_share_url sets the
     * thumbnail, book_share_image_url sets the update time, and book_deleted sets offline.
     */
    private MyBook toBook(Cursor cursor) {
        MyBook myBook = new MyBook();
        myBook.setBookId(cursor.getInt(cursor.getColumnIndex("book_seq")));
        myBook.setCreatedAt(cursor.getLong(cursor.getColumnIndex("book_time")));
        myBook.setTitle(cursor.getString(cursor.getColumnIndex("book_name")));
        myBook.setFrontPic(cursor.getString(cursor.getColumnIndex("book_front_pic")));
        myBook.setMemberSeq(cursor.getString(cursor.getColumnIndex("book_mem_seq")));
        myBook.setNbr(cursor.getString(cursor.getColumnIndex("book_nbr")));
        myBook.setDownloaded(cursor.getInt(cursor.getColumnIndex("book_isDownloaded")) == 1);
        myBook.setPublished(cursor.getInt(cursor.getColumnIndex("book_isSynced")) == 1);
        myBook.setConfigJson(cursor.getString(cursor.getColumnIndex("book_config")));
        myBook.setLayers(cursor.getString(cursor.getColumnIndex("book_layers")));
        String attaches = cursor.getString(cursor.getColumnIndex("book_attaches"));
        // A JSON parse failure is swallowed here so one bad row does not abort a whole list query.
        try {
            myBook.setAttaches(new JSONObject(attaches));
        } catch (JSONException e) {
            // left unset when the stored value is not valid JSON
        }
        myBook.setTemplateSeq(cursor.getInt(cursor.getColumnIndex("book_tpl_seq")));
        String images = cursor.getString(cursor.getColumnIndex("book_images"));
        try {
            myBook.setPageList(new JSONArray(images));
        } catch (JSONException e) {
            // left unset when the stored value is not valid JSON
        }
        myBook.setThumbnail(cursor.getString(cursor.getColumnIndex("book_share_url")));
        myBook.setUpdateTime(cursor.getString(cursor.getColumnIndex("book_share_image_url")));
        myBook.setType(cursor.getInt(cursor.getColumnIndex("book_type")));
        myBook.setSubType(cursor.getInt(cursor.getColumnIndex("book_sub_type")));
        myBook.setOffline(cursor.getInt(cursor.getColumnIndex("book_deleted")) == 1);
        myBook.setPublicAllowed(cursor.getInt(cursor.getColumnIndex("book_share_public_allowed")) == 1);
        myBook.setFrontSynced(cursor.getInt(cursor.getColumnIndex("book_isFrontSynced")) == 1);
        // The owner is always the current user, even for shared rows inserted with another memSeq.
        myBook.setOwner(User.getCurrentUser());
        return myBook;
    }

    /**
     * nbrFilter 0 adds no number filter, 1 keeps tag rows with a non-empty book_tag_det.book_nbr,
     * and 2 keeps rows where it is empty. Returns null, not an empty list, when nothing matches or
     * the query throws. For example, nbrFilter 1 builds "... and book_deleted=0 and
     * book_tag_det.book_nbr!='' and book_mstr.book_seq=book_tag_det.book_seq order by tag_byIndex
     * desc".
     */
    private List<MyBook> queryBooksByTag(int tagSeq, int nbrFilter) {
        List<MyBook> list = null;
        this.bookLock.lock();
        try {
            StringBuilder selection = new StringBuilder().append("book_mem_seq").append(" in ('',?) and ").append("book_tag_det").append(".").append("tag_seq").append("=?").append(" and ").append("book_deleted").append("=0");
            if (nbrFilter != 0) {// should filter with nbr
                selection.append(" and ").append("book_tag_det").append(".").append("book_nbr");
                if (nbrFilter == 1) {// with nbr
                    selection.append("!=''");
                } else if (nbrFilter == 2) {// without nbr
                    selection.append("=''");
                }
            }
            // This is the join condition between book_mstr and book_tag_det, so only books linked
            // to tag tagSeq are returned, newest tag position first.
            selection.append(" and ").append(TABLE_BOOK).append(".").append("book_seq").append("=").append("book_tag_det").append(".").append("book_seq").append(" order by ").append("tag_byIndex").append(" desc");
            // The argument order matches the placeholders: the session user number fills
            // book_mem_seq in ('',?), and tagSeq fills tag_seq=?.
            Cursor cursor = query("book_mstr,book_tag_det", "book_mstr.*", selection.toString(), new String[]{MemberSession.getInstance().getUserNbr(), String.valueOf(tagSeq)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    list = new ArrayList<>();
                    do {
                        list.add(toBook(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
        // Runs after the lock is released, asking SQLite to free memory it does not need.
        SQLiteDatabase.releaseMemory();
        return list;
    }

    /**
     * Runs a single-table query under the lock; the caller's selection may carry an order by
     * clause. Returns null when no rows match or on an exception.
     */
    private List<MyBook> queryBooks(String selection, String[] selectionArgs) {
        List<MyBook> list = null;
        this.bookLock.lock();
        try {
            Cursor cursor = query("book_mstr", "*", selection, selectionArgs);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    list = new ArrayList<>();
                    do {
                        list.add(toBook(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
        SQLiteDatabase.releaseMemory();
        return list;
    }

    // upgrades the table schema step by step up to version 109
    @Override
    protected void init() {
        // Each loop pass applies one step, then saves the new version with setDbVersion, so an
        // interrupted upgrade resumes from the last saved step. A version below 100 creates the
        // full current table and jumps straight to 109. For example, 102 runs the time conversion
        // to reach 104, adds layers and template to reach 107, then adds attaches to reach 109,
        // which ends the loop.
        int dbVersion = getDbVersion(TABLE_BOOK);
        while (dbVersion < 109) {
            if (dbVersion < 100) {
                execSql("create table IF NOT EXISTS book_mstr(book_seq INTEGER PRIMARY KEY AUTOINCREMENT,book_time long not null default 0,book_mem_seq varchar NOT NULL default '',book_name varchar NOT NULL default '',book_front_pic varchar NOT NULL default '',book_share_url varchar NOT NULL default '',book_share_image_url varchar NOT NULL default '',book_tick varchar NOT NULL default '',book_tag text NOT NULL default '',book_config text NOT NULL default '',book_images text NOT NULL default '',book_isDownloaded int NOT NULL default 1,book_deleted int NOT NULL default 0,book_isSynced int NOT NULL default 0,book_type int NOT NULL default 0,book_sub_type int NOT NULL default 0,book_nbr varchar NOT NULL default '',book_share_public_allowed int NOT NULL default 0,book_isFrontSynced int NOT NULL default 1,book_layers varchar NOT NULL default '',book_tpl_seq int NOT NULL default 0,book_attaches varchar NOT NULL default '')");
                dbVersion = 109;
            } else if (dbVersion < 101) {
                execSql("alter table book_mstr add column book_share_public_allowed int NOT NULL default 0");
                dbVersion = 101;
            } else if (dbVersion < 102) {
                execSql("alter table book_mstr add column book_isFrontSynced int NOT NULL default 1");
                dbVersion = 102;
            } else if (dbVersion < 104) {
                // Values below the threshold are taken as seconds and scaled to milliseconds. For
                // example, 1500000000 becomes 1500000000000, while a value already in milliseconds
                // is larger and left alone.
                execSql("update book_mstr set book_time=book_time*1000 where book_time<10000000000");
                dbVersion = 104;
            } else if (dbVersion < 107) {
                execSql("alter table book_mstr add column book_layers varchar NOT NULL default ''");
                execSql("alter table book_mstr add column book_tpl_seq int NOT NULL default 0");
                dbVersion = 107;
            } else if (dbVersion < 109) {
                execSql("alter table book_mstr add column book_attaches varchar NOT NULL default ''");
                dbVersion = 109;
            }
            setDbVersion(dbVersion, TABLE_BOOK);
        }
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Returns the new book_seq, or -1 if any step throws. book_isFrontSynced is 0 so the cover
     * counts as not uploaded, and book_isSynced keeps its default 0. The widget refresh, add
     * broadcast and upload enqueue run only after a successful insert. The enqueued book is
     * re-read from the table so it carries the assigned id.
     */
    public int insertBook(String name, String frontPic, List<String> images, String config, String layers, int tplSeq, int type, boolean publicAllowed) {
        this.bookLock.lock();
        int bookId = -1;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_name", name);
            contentValues.put("book_front_pic", frontPic);
            contentValues.put("book_images", new JSONArray(images).toString());
            contentValues.put("book_time", Long.valueOf(System.currentTimeMillis()));
            contentValues.put("book_config", config);
            contentValues.put("book_layers", layers);
            contentValues.put("book_tpl_seq", Integer.valueOf(tplSeq));
            contentValues.put("book_type", Integer.valueOf(type));
            contentValues.put("book_mem_seq", MemberSession.getInstance().getUserNbr());
            contentValues.put("book_sub_type", 0);
            contentValues.put("book_share_public_allowed", Integer.valueOf(publicAllowed ? 1 : 0));
            contentValues.put("book_isFrontSynced", 0);
            bookId = insertWithMaxId(TABLE_BOOK, contentValues, true, "book_seq");
            SQLiteDatabase.releaseMemory();
            AppWidgetProvider_book.refreshWidgets();
            WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.book.add", null);
            BookUploader.getInstance().enqueueBook(getBookBySeq(bookId));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
        return bookId;
    }

    public static String getDefaultStoragePath() {
        return getStoragePath(0);
    }

    /**
     * Stores a book that already has a server number: book_sub_type 1, book_isSynced 1 and
     * book_isDownloaded 0. That makes it a candidate for listBooksToDownload once book_mem_seq
     * equals the user. Unlike insertBook, it broadcasts nothing and queues no upload. A null
     * attaches leaves that column at its default.
     */
    public int insertSharedBook(String name, List<String> images, String config, String layers, int tplSeq, int type, String nbr, String shareUrl, String shareImageUrl, String tick, String tag, long time, String memSeq, boolean publicAllowed, JSONObject attaches) {
        this.bookLock.lock();
        int bookId = -1;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_name", name);
            // The cover is the share image URL, so deleteBook maps it to a cached file path
            // instead of a local file.
            contentValues.put("book_front_pic", shareImageUrl);
            contentValues.put("book_images", new JSONArray(images).toString());
            contentValues.put("book_time", Long.valueOf(time));
            contentValues.put("book_config", config);
            contentValues.put("book_layers", layers);
            if (attaches != null) {
                contentValues.put("book_attaches", attaches.toString());
            }
            contentValues.put("book_tpl_seq", Integer.valueOf(tplSeq));
            contentValues.put("book_type", Integer.valueOf(type));
            contentValues.put("book_sub_type", 1);
            contentValues.put("book_share_url", shareUrl);
            contentValues.put("book_share_image_url", shareImageUrl);
            contentValues.put("book_tick", tick);
            contentValues.put("book_tag", tag);
            contentValues.put("book_nbr", nbr);
            contentValues.put("book_mem_seq", memSeq);
            contentValues.put("book_isDownloaded", 0);
            contentValues.put("book_isSynced", 1);
            contentValues.put("book_share_public_allowed", Integer.valueOf(publicAllowed ? 1 : 0));
            bookId = insertWithMaxId(TABLE_BOOK, contentValues, true, "book_seq");
            SQLiteDatabase.releaseMemory();
            AppWidgetProvider_book.refreshWidgets();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
        return bookId;
    }

    /**
     * Looks the row up by primary key regardless of owner or deleted flag. Returns null if there
     * is no such row or the query fails.
     */
    public MyBook getBookBySeq(int bookId) {
        this.bookLock.lock();
        MyBook myBook = null;
        try {
            Cursor cursor = query(TABLE_BOOK, "*", "book_seq=?", new String[]{String.valueOf(bookId)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    myBook = toBook(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
        return myBook;
    }

    /**
     * Matches only on book_nbr, with no owner filter, and returns the first row if several share
     * the number; null when none match.
     */
    public MyBook getBookByNbr(String nbr) {
        this.bookLock.lock();
        MyBook myBook = null;
        try {
            Cursor cursor = query(TABLE_BOOK, "*", "book_nbr=?", new String[]{nbr});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    myBook = toBook(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
        return myBook;
    }

    /**
     * All visible books, newest book_time first; null when there are none.
     */
    public List<MyBook> listBooks() {
        return queryBooks("book_mem_seq in ('',?) and book_deleted=0 order by book_time desc", new String[]{MemberSession.getInstance().getUserNbr()});
    }

    public List<MyBook> listDownloadedBooks() {
        return queryBooks("book_mem_seq in ('',?) and book_deleted=0 and book_isDownloaded=1" + " order by book_time desc", new String[]{MemberSession.getInstance().getUserNbr()});
    }

    public List<MyBook> listBooksByTag(int tagSeq) {
        return queryBooksByTag(tagSeq, 0);
    }

    /**
     * Returns "" when no row has this number. This read takes neither bookLock nor a try block.
     */
    public String getBookTick(String nbr) {
        String tick = "";
        Cursor cursor = query(TABLE_BOOK, "book_tick", "book_nbr=?", new String[]{nbr});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                tick = cursor.getString(cursor.getColumnIndex("book_tick"));
            }
            cursor.close();
        }
        SQLiteDatabase.releaseMemory();
        return tick;
    }

    /**
     * Rows still needing upload, unordered, because insertBook, updateBookContent and updateImages
     * leave or set book_isSynced to 0.
     */
    public List<MyBook> listUnsyncedBooks() {
        return queryBooks("book_isSynced=0 and book_mem_seq in ('',?) and book_deleted=0", new String[]{MemberSession.getInstance().getUserNbr()});
    }

    public List<MyBook> listBooksByTagWithoutNbr(int tagSeq) {
        return queryBooksByTag(tagSeq, 2);
    }

    public List<MyBook> listBooksToDownload() {
        long syncRangeTime = NetworkClient.getSettingsPrefs().getLong("sync_range_time", -1);
        // sync_range_time is in seconds; -1 means no time limit
        String selection = syncRangeTime != -1 ? "book_nbr!='' and book_mem_seq =? and book_deleted=0 and book_isDownloaded=0" + " and book_time>" + (System.currentTimeMillis() - syncRangeTime * 1000) : "book_nbr!='' and book_mem_seq =? and book_deleted=0 and book_isDownloaded=0";
        // The owner test here is an exact match, so rows with an empty book_mem_seq are never
        // downloaded. With sync_range_time 86400, only rows with book_time above now minus
        // 86400000 ms qualify.
        return queryBooks(selection + " order by book_time desc", new String[]{MemberSession.getInstance().getUserNbr()});
    }

    public List<MyBook> listBooksByTagWithNbr(int tagSeq) {
        return queryBooksByTag(tagSeq, 1);
    }

    /**
     * Counts any row with this id, including ones flagged deleted or owned by another user.
     */
    public boolean hasBook(int bookId) {
        return count2(TABLE_BOOK, "book_seq=?", new String[]{String.valueOf(bookId)}) > 0;
    }

    /**
     * True only when the row exists and book_isSynced is 1.
     */
    public boolean isBookSynced(int bookId) {
        return count2(TABLE_BOOK, "book_seq=? and book_isSynced=1", new String[]{String.valueOf(bookId)}) > 0;
    }

    /**
     * Builds the id list by hand, adding a comma after every id except the last. For example, ids
     * 3 and 7 give "book_seq in (3,7)". An empty list returns without touching the table. The
     * in-memory MyBook objects and the album count cache are not changed here.
     */
    public void setBooksPublicAllowed(List<MyBook> books, boolean publicAllowed) {
        if (books.size() != 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_share_public_allowed", Integer.valueOf(publicAllowed ? 1 : 0));
            String selection = "book_seq in (";
            int size = books.size();
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                }
                MyBook myBook = books.get(i);
                selection = new StringBuilder(selection).append(myBook.getBookId()).toString();
                if (i == size - 1) {
                    break;
                }
                selection = selection + ",";
                i++;
            }
            updateRow(TABLE_BOOK, contentValues, selection + ")", null);
        }
    }

    /**
     * Records the server's result for a book: it sets the number and share fields, marks the row
     * synced, and gives ownership to the current user. It runs without the lock and sends no
     * broadcast, and the passed MyBook is not changed.
     */
    public void updateBookInfo(MyBook book, String nbr, String shareUrl, String shareImageUrl, String tick, String name, String tag, long time, boolean downloaded, boolean publicAllowed, JSONObject attaches) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_share_url", shareUrl);
        contentValues.put("book_share_image_url", shareImageUrl);
        contentValues.put("book_tick", tick);
        contentValues.put("book_name", name);
        contentValues.put("book_tag", tag);
        contentValues.put("book_nbr", nbr);
        contentValues.put("book_mem_seq", MemberSession.getInstance().getUserNbr());
        contentValues.put("book_isDownloaded", Integer.valueOf(downloaded ? 1 : 0));
        contentValues.put("book_isSynced", 1);
        contentValues.put("book_time", Long.valueOf(time));
        contentValues.put("book_share_public_allowed", Integer.valueOf(publicAllowed ? 1 : 0));
        if (attaches != null) {
            contentValues.put("book_attaches", attaches.toString());
        }
        updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
    }

    /**
     * Clearing book_isSynced and book_isFrontSynced makes the book show up in listUnsyncedBooks
     * again. Resetting book_time to now moves it to the top of the time-ordered lists. The
     * broadcast sends a fresh copy read back from the table.
     */
    public void updateBookContent(int bookId, String frontPic, List<String> images, String config, String layers, int tplSeq, int type) {
        this.bookLock.lock();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_front_pic", frontPic);
            contentValues.put("book_images", new JSONArray(images).toString());
            contentValues.put("book_time", Long.valueOf(System.currentTimeMillis()));
            contentValues.put("book_config", config);
            contentValues.put("book_layers", layers);
            contentValues.put("book_tpl_seq", Integer.valueOf(tplSeq));
            contentValues.put("book_type", Integer.valueOf(type));
            contentValues.put("book_mem_seq", MemberSession.getInstance().getUserNbr());
            contentValues.put("book_sub_type", 0);
            contentValues.put("book_isFrontSynced", 0);
            contentValues.put("book_isSynced", 0);
            updateRow(TABLE_BOOK, contentValues, "book_seq=" + bookId, null);
            SQLiteDatabase.releaseMemory();
            AppWidgetProvider_book.refreshWidgets();
            notifyBookUpdate(getBookBySeq(bookId));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
    }

    /**
     * The caller's MyBook is updated in place after the write. The update broadcast uses that
     * object and is sent after the lock is released, even if the write threw.
     */
    public void updateBookName(MyBook book, String name, boolean publicAllowed) {
        this.bookLock.lock();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_name", name);
            contentValues.put("book_share_public_allowed", Integer.valueOf(publicAllowed ? 1 : 0));
            if (book.isPublished()) {
                // The album count changes only for published books whose flag actually flips: on
                // to off gives -1, off to on gives +1, and no flip leaves it unchanged. This must
                // read book.isPublicAllowed() before setPublicAllowed below overwrites it.
                if (!book.isPublicAllowed() || publicAllowed) {
                    if (!book.isPublicAllowed() && publicAllowed) {
                        new UserCountCache().increaseAlbumCount(MemberSession.getInstance().getUserNbr(), 1);
                    }
                } else {
                    new UserCountCache().increaseAlbumCount(MemberSession.getInstance().getUserNbr(), -1);
                }
            }
            updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
            book.setTitle(name);
            book.setPublicAllowed(publicAllowed);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
        SQLiteDatabase.releaseMemory();
        notifyBookUpdate(book);
    }

    /**
     * Runs without the lock and sends no broadcast; the in-memory number is set only if the update
     * did not throw.
     */
    public void updateBookNbr(MyBook book, String nbr) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_nbr", nbr);
            updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
            book.setNbr(nbr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Writes without the lock, then mirrors the change into the MyBook and broadcasts it.
     */
    public void updateBookConfig(MyBook book, String config) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_config", config);
        updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
        book.setConfigJson(config);
        SQLiteDatabase.releaseMemory();
        notifyBookUpdate(book);
    }

    /**
     * Marks only the cover as not uploaded. It neither refreshes widgets nor broadcasts.
     */
    public void updateFrontPic(MyBook book, String frontPic) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_front_pic", frontPic);
        contentValues.put("book_isFrontSynced", 0);
        updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
        book.setFrontPic(frontPic);
        book.setFrontSynced(false);
    }

    /**
     * Clears book_isSynced so the page change is uploaded again. toBook also reads that column as
     * published, but this method does not change that flag on the in-memory book.
     */
    public void updateImages(MyBook book, JSONArray images) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_images", images.toString());
        contentValues.put("book_isSynced", 0);
        updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
        book.setPageList(images);
    }

    /**
     * The in-memory layers change before the write, so they differ from the row if updateRow
     * throws.
     */
    public void updateLayers(MyBook book, String layers) {
        book.setLayers(layers);
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_layers", layers);
        updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
        SQLiteDatabase.releaseMemory();
        notifyBookUpdate(book);
    }

    /**
     * A null book is ignored. Page files go first, then the cover, then the row and its tag links,
     * then the sync work is cancelled. An exception in an earlier step jumps to the outer catch
     * and skips every later step, including removing the row.
     */
    public void deleteBook(MyBook book) {
        if (book == null) {
            return;
        }
        try {
            JSONArray pageList = book.getPageList();
            if (pageList != null && pageList.length() != 0) {
                int length = pageList.length();
                for (int i = 0; i < length; i++) {
                    String path = pageList.getString(i);
                    // remote images are stored under their local cache path
                    if (URLUtil.isValidUrl(path)) {
                        // Remote pages are stored under a cache path inside the directory picked
                        // by book.getType(), which is read from book_type. The same mapping must
                        // be used here or the cached files stay on disk.
                        path = FileStorage.getUrlCachePath(getStoragePath(book.getType()), path);
                    }
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            // The cover uses the same URL-to-cache mapping; any non-URL value is treated as a
            // local file path.
            String frontPic = book.getFrontPic();
            if (URLUtil.isValidUrl(frontPic)) {
                frontPic = FileStorage.getUrlCachePath(getStoragePath(book.getType()), frontPic);
            }
            File coverFile = new File(frontPic);
            if (coverFile.exists()) {
                coverFile.delete();
            }
            book.setFrontPic("");
            book.setUpdateTime("");
            int bookId = book.getBookId();
            // This removes the row outright instead of setting book_deleted.
            delete2(TABLE_BOOK, "book_seq=" + bookId, null);
            BookTagStore bookTagStore = new BookTagStore();
            // The separate try keeps a failure while removing tag links from skipping the
            // cancellations and widget refresh below.
            try {
                bookTagStore.delete2("book_tag_det", "book_seq=?", new String[]{String.valueOf(bookId)});
            } catch (Exception e) {
                e.printStackTrace();
            }
            SQLiteDatabase.releaseMemory();
            BookUploader.getInstance().cancelUpload(book);
            BookDownloader.getInstance().stopBookDownload(book);
            BookUploadManager.getInstance().cancelNotification(book);
            AppWidgetProvider_book.refreshWidgets();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getBookByNbr, this requires book_mem_seq to equal the session user exactly.
     */
    public boolean existsByNbr(String nbr) {
        return count2(TABLE_BOOK, "book_nbr=? and book_mem_seq=?", new String[]{nbr, MemberSession.getInstance().getUserNbr()}) > 0;
    }

    /**
     * Setting book_isDownloaded to 1 adds the book to listDownloadedBooks and drops it from
     * listBooksToDownload. The widget refresh and broadcast run after the lock is released, even
     * if the update threw.
     */
    public void markBookDownloaded(MyBook book) {
        if (book == null) {
            return;
        }
        this.bookLock.lock();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_isDownloaded", 1);
            updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
            book.setDownloaded(true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
        SQLiteDatabase.releaseMemory();
        AppWidgetProvider_book.refreshWidgets();
        notifyBookUpdate(book);
    }
}
