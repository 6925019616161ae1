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
     * The lock is reentrant because insertBook and updateBookContent call getBookBySeq while they
     * already hold it. A non-reentrant lock would deadlock there.
     */
    private final Lock bookLock = new ReentrantLock();

    public static String getStoragePath(int i) {
        // Type 0 maps to the album directory, 1 to explore and 2 to attach. Any other value,
        // including negatives, falls back to the magazine directory.
        if (i == 0) {
            return FileStorage.albumDir();
        }
        if (i == 1) {
            return FileStorage.exploreDir();
        }
        if (i == 2) {
            return FileStorage.attachDir();
        }
        return FileStorage.magazineDir();
    }

    public static void notifyBookUpdate(MyBook book) {
        ArrayList<MyBook> arrayList = new ArrayList();
        arrayList.add(book);
        if (arrayList.size() != 0) {
            Bundle bundle = new Bundle();
            // Receivers read the changed books as a parcelable list under "books", even though it
            // holds a single book.
            bundle.putParcelableArrayList("books", arrayList);
            WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.book.update", bundle);
        }
    }

    private MyBook toBook(Cursor cursor) {
        MyBook myBook = new MyBook();
        myBook.setBookId(cursor.getInt(cursor.getColumnIndex("book_seq")));
        myBook.setCreatedAt(cursor.getLong(cursor.getColumnIndex("book_time")));
        myBook.setTitle(cursor.getString(cursor.getColumnIndex("book_name")));
        myBook.setAuthor(cursor.getString(cursor.getColumnIndex("book_front_pic")));
        myBook.setLanguage(cursor.getString(cursor.getColumnIndex("book_mem_seq")));
        myBook.setSummary(cursor.getString(cursor.getColumnIndex("book_nbr")));
        // Flag columns store 0 or 1, and only 1 reads as true.
        myBook.setLocked(cursor.getInt(cursor.getColumnIndex("book_isDownloaded")) == 1);
        myBook.setPublished(cursor.getInt(cursor.getColumnIndex("book_isSynced")) == 1);
        myBook.setCategory(cursor.getString(cursor.getColumnIndex("book_config")));
        myBook.setLayers(cursor.getString(cursor.getColumnIndex("book_layers")));
        String string = cursor.getString(cursor.getColumnIndex("book_attaches"));
        try {
            myBook.setConfig(new JSONObject(string));
        } catch (JSONException jSONException) {
            // left unset when the stored value is not valid JSON
        }
        myBook.setTemplateSeq(cursor.getInt(cursor.getColumnIndex("book_tpl_seq")));
        String string2 = cursor.getString(cursor.getColumnIndex("book_images"));
        try {
            myBook.setPageList(new JSONArray(string2));
        } catch (JSONException jSONException2) {
            // left unset when the stored value is not valid JSON
        }
        myBook.setThumbnail(cursor.getString(cursor.getColumnIndex("book_share_url")));
        myBook.setUpdateTime(cursor.getString(cursor.getColumnIndex("book_share_image_url")));
        myBook.setWidth(cursor.getInt(cursor.getColumnIndex("book_type")));
        myBook.setHeight(cursor.getInt(cursor.getColumnIndex("book_sub_type")));
        myBook.setOffline(cursor.getInt(cursor.getColumnIndex("book_deleted")) == 1);
        myBook.setFavorite(cursor.getInt(cursor.getColumnIndex("book_share_public_allowed")) == 1);
        myBook.setAutoSync(cursor.getInt(cursor.getColumnIndex("book_isFrontSynced")) == 1);
        // The owner is always the current user, whatever member number the row holds.
        myBook.setOwner(User.getCurrentUser());
        return myBook;
    }

    private List<MyBook> queryBooksByTag(int i, int i2) {
        List<MyBook> list = null;
        this.bookLock.lock();
        try {
            // Rows with an empty book_mem_seq are listed for every user, along with rows owned by
            // the current user number.
            StringBuilder append = new StringBuilder().append("book_mem_seq").append(" in ('',?) and ").append("book_tag_det").append(".").append("tag_seq").append("=?").append(" and ").append("book_deleted").append("=0");
            // Filter modes are 0 for no book_nbr filter, 1 for a non-empty book_nbr and 2 for an
            // empty one.
            if (i2 != 0) {// should filter with nbr
                append.append(" and ").append("book_tag_det").append(".").append("book_nbr");
                if (i2 == 1) {// with nbr
                    append.append("!=''");
                } else if (i2 == 2) {// without nbr
                    append.append("=''");
                }
            }
            // This is the join condition between book_mstr and book_tag_det, so only books linked
            // to tag i are returned, newest tag position first.
            append.append(" and ").append(TABLE_BOOK).append(".").append("book_seq").append("=").append("book_tag_det").append(".").append("book_seq").append(" order by ").append("tag_byIndex").append(" desc");
            Cursor query = query("book_mstr,book_tag_det", "book_mstr.*", append.toString(), new String[]{MemberSession.getInstance().getUserNbr(), String.valueOf(i)});
            if (query != null) {
                if (query.moveToFirst()) {
                    // The list is created only when a row exists, so callers get null, not an
                    // empty list, when nothing matches or the query throws.
                    list = new ArrayList<>();
                    do {
                        list.add(toBook(query));
                    } while (query.moveToNext());
                }
                query.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
        // Asks SQLite to free memory it does not need. This runs after the lock is released, on
        // both success and failure.
        SQLiteDatabase.releaseMemory();
        return list;
    }

    private List<MyBook> queryBooks(String str, String[] strArr) {
        List<MyBook> list = null;
        this.bookLock.lock();
        try {
            Cursor query = query("book_mstr", "*", str, strArr);
            if (query != null) {
                if (query.moveToFirst()) {
                    list = new ArrayList<>();
                    do {
                        list.add(toBook(query));
                    } while (query.moveToNext());
                }
                query.close();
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
        int dbVersion = getDbVersion(TABLE_BOOK);
        // Each pass applies one step and raises the version, so the steps always run in ascending
        // order. Versions 103, 105, 106 and 108 have no step of their own and fall into the next
        // higher one.
        while (dbVersion < 109) {
            if (dbVersion < 100) {
                execSql("create table IF NOT EXISTS book_mstr(book_seq INTEGER PRIMARY KEY AUTOINCREMENT,book_time long not null default 0,book_mem_seq varchar NOT NULL default '',book_name varchar NOT NULL default '',book_front_pic varchar NOT NULL default '',book_share_url varchar NOT NULL default '',book_share_image_url varchar NOT NULL default '',book_tick varchar NOT NULL default '',book_tag text NOT NULL default '',book_config text NOT NULL default '',book_images text NOT NULL default '',book_isDownloaded int NOT NULL default 1,book_deleted int NOT NULL default 0,book_isSynced int NOT NULL default 0,book_type int NOT NULL default 0,book_sub_type int NOT NULL default 0,book_nbr varchar NOT NULL default '',book_share_public_allowed int NOT NULL default 0,book_isFrontSynced int NOT NULL default 1,book_layers varchar NOT NULL default '',book_tpl_seq int NOT NULL default 0,book_attaches varchar NOT NULL default '')");
                // The create statement already holds every column added by the later steps, so a
                // fresh table jumps straight to 109 and skips the alter steps. Running those
                // alters afterwards would fail on duplicate columns.
                dbVersion = 109;
            } else if (dbVersion < 101) {
                execSql("alter table book_mstr add column book_share_public_allowed int NOT NULL default 0");
                dbVersion = 101;
            } else if (dbVersion < 102) {
                execSql("alter table book_mstr add column book_isFrontSynced int NOT NULL default 1");
                dbVersion = 102;
            } else if (dbVersion < 104) {
                // Converts second-based times to milliseconds: 1500000000 becomes 1500000000000.
                // Any value already at or above 10000000000 is left alone, so rerunning this step
                // cannot multiply a millisecond time again.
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
            // The version is saved after every step, so an interrupted upgrade resumes at the next
            // step instead of repeating an alter that already ran.
            setDbVersion(dbVersion, TABLE_BOOK);
        }
        SQLiteDatabase.releaseMemory();
    }

    public int insertBook(String str, String str2, List<String> list, String str3, String str4, int i, int i2, boolean z) {
        this.bookLock.lock();
        int i3 = -1;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_name", str);
            contentValues.put("book_front_pic", str2);
            contentValues.put("book_images", new JSONArray(list).toString());
            contentValues.put("book_time", Long.valueOf(System.currentTimeMillis()));
            contentValues.put("book_config", str3);
            contentValues.put("book_layers", str4);
            contentValues.put("book_tpl_seq", Integer.valueOf(i));
            contentValues.put("book_type", Integer.valueOf(i2));
            contentValues.put("book_mem_seq", MemberSession.getInstance().getUserNbr());
            contentValues.put("book_sub_type", 0);
            contentValues.put("book_share_public_allowed", Integer.valueOf(z ? 1 : 0));
            // A new book starts with isFrontSynced 0 and the default isSynced of 0, so it counts
            // as unsynced until the upload marks it.
            contentValues.put("book_isFrontSynced", 0);
            // The book_seq of the inserted row becomes the book id used by every later update.
            i3 = insertWithMaxId(TABLE_BOOK, contentValues, true, "book_seq");
            SQLiteDatabase.releaseMemory();
            AppWidgetProvider_book.refreshWidgets();
            WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.book.add", null);
            // This reads the row back through getBookBySeq under the same lock. If the insert
            // failed, this line is never reached and the method returns -1.
            BookUploader.getInstance().enqueueBook(getBookBySeq(i3));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
        // Returns -1 when the insert or anything after it throws.
        return i3;
    }

    public static String getDefaultStoragePath() {
        return getStoragePath(0);
    }

    public int insertSharedBook(String str, List<String> list, String str2, String str3, int i, int i2, String str4, String str5, String str6, String str7, String str8, long j, String str9, boolean z, JSONObject jSONObject) {
        this.bookLock.lock();
        int i3 = -1;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_name", str);
            // The same value goes to both book_front_pic and book_share_image_url.
            contentValues.put("book_front_pic", str6);
            contentValues.put("book_images", new JSONArray(list).toString());
            contentValues.put("book_time", Long.valueOf(j));
            contentValues.put("book_config", str2);
            contentValues.put("book_layers", str3);
            // When no attaches object is given, the column keeps its default of ''.
            if (jSONObject != null) {
                contentValues.put("book_attaches", jSONObject.toString());
            }
            contentValues.put("book_tpl_seq", Integer.valueOf(i));
            contentValues.put("book_type", Integer.valueOf(i2));
            // Shared books get sub type 1, while locally created ones get 0. isDownloaded 0
            // together with a non-empty book_nbr makes the row eligible for listBooksToDownload.
            contentValues.put("book_sub_type", 1);
            contentValues.put("book_share_url", str5);
            contentValues.put("book_share_image_url", str6);
            contentValues.put("book_tick", str7);
            contentValues.put("book_tag", str8);
            contentValues.put("book_nbr", str4);
            contentValues.put("book_mem_seq", str9);
            contentValues.put("book_isDownloaded", 0);
            contentValues.put("book_isSynced", 1);
            contentValues.put("book_share_public_allowed", Integer.valueOf(z ? 1 : 0));
            i3 = insertWithMaxId(TABLE_BOOK, contentValues, true, "book_seq");
            SQLiteDatabase.releaseMemory();
            AppWidgetProvider_book.refreshWidgets();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
        return i3;
    }

    public MyBook getBookBySeq(int i) {
        this.bookLock.lock();
        MyBook myBook = null;
        try {
            Cursor cursor = query(TABLE_BOOK, "*", "book_seq=?", new String[]{String.valueOf(i)});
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

    public MyBook getBookByNbr(String str) {
        this.bookLock.lock();
        MyBook myBook = null;
        try {
            Cursor cursor = query(TABLE_BOOK, "*", "book_nbr=?", new String[]{str});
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

    public List<MyBook> listBooks() {
        return queryBooks("book_mem_seq in ('',?) and book_deleted=0 order by book_time desc", new String[]{MemberSession.getInstance().getUserNbr()});
    }

    public List<MyBook> listDownloadedBooks() {
        return queryBooks("book_mem_seq in ('',?) and book_deleted=0 and book_isDownloaded=1" + " order by book_time desc", new String[]{MemberSession.getInstance().getUserNbr()});
    }

    public List<MyBook> listBooksByTag(int i) {
        return queryBooksByTag(i, 0);
    }

    public String getBookTick(String str) {
        String str2 = "";
        // This read is not guarded by bookLock. It returns "" when no row has this book_nbr.
        Cursor query = query(TABLE_BOOK, "book_tick", "book_nbr=?", new String[]{str});
        if (query != null) {
            if (query.moveToFirst()) {
                str2 = query.getString(query.getColumnIndex("book_tick"));
            }
            query.close();
        }
        SQLiteDatabase.releaseMemory();
        return str2;
    }

    public List<MyBook> listUnsyncedBooks() {
        return queryBooks("book_isSynced=0 and book_mem_seq in ('',?) and book_deleted=0", new String[]{MemberSession.getInstance().getUserNbr()});
    }

    public List<MyBook> listBooksByTagWithoutNbr(int i) {
        return queryBooksByTag(i, 2);
    }

    public List<MyBook> listBooksToDownload() {
        long j = NetworkClient.getSettingsPrefs().getLong("sync_range_time", -1);
        // sync_range_time is in seconds; -1 means no time limit
        String concat = j != -1 ? "book_nbr!='' and book_mem_seq =? and book_deleted=0 and book_isDownloaded=0" + " and book_time>" + (System.currentTimeMillis() - j * 1000) : "book_nbr!='' and book_mem_seq =? and book_deleted=0 and book_isDownloaded=0";
        return queryBooks(concat + " order by book_time desc", new String[]{MemberSession.getInstance().getUserNbr()});
    }

    public List<MyBook> listBooksByTagWithNbr(int i) {
        return queryBooksByTag(i, 1);
    }

    public boolean hasBook(int i) {
        return count2(TABLE_BOOK, "book_seq=?", new String[]{String.valueOf(i)}) > 0;
    }

    public boolean isBookSynced(int i) {
        return count2(TABLE_BOOK, "book_seq=? and book_isSynced=1", new String[]{String.valueOf(i)}) > 0;
    }

    public void setBooksPublicAllowed(List<MyBook> list, boolean z) {
        // An empty list returns early. Building the clause for it would produce "book_seq in ()",
        // which is not valid SQL.
        if (list.size() != 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_share_public_allowed", Integer.valueOf(z ? 1 : 0));
            String str = "book_seq in (";
            int size = list.size();
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                }
                MyBook myBook = list.get(i);
                // Ids are ints appended directly, giving for example "book_seq in (3,7,9)", so no
                // selection arguments are needed.
                str = new StringBuilder(str).append(myBook.getBookId()).toString();
                if (i == size - 1) {
                    break;
                }
                str = str + ",";
                i++;
            }
            updateRow(TABLE_BOOK, contentValues, str + ")", null);
        }
    }

    public void updateBookInfo(MyBook book, String str, String str2, String str3, String str4, String str5, String str6, long j, boolean z, boolean z2, JSONObject jSONObject) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_share_url", str2);
        contentValues.put("book_share_image_url", str3);
        contentValues.put("book_tick", str4);
        contentValues.put("book_name", str5);
        contentValues.put("book_tag", str6);
        contentValues.put("book_nbr", str);
        contentValues.put("book_mem_seq", MemberSession.getInstance().getUserNbr());
        contentValues.put("book_isDownloaded", Integer.valueOf(z ? 1 : 0));
        // Server data marks the row as synced and assigns it to the current user. This method does
        // not take bookLock.
        contentValues.put("book_isSynced", 1);
        contentValues.put("book_time", Long.valueOf(j));
        contentValues.put("book_share_public_allowed", Integer.valueOf(z2 ? 1 : 0));
        if (jSONObject != null) {
            contentValues.put("book_attaches", jSONObject.toString());
        }
        updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
    }

    public void updateBookContent(int i, String str, List<String> list, String str2, String str3, int i2, int i3) {
        this.bookLock.lock();
        try {
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("book_front_pic", str);
            contentValues2.put("book_images", new JSONArray(list).toString());
            contentValues2.put("book_time", Long.valueOf(System.currentTimeMillis()));
            contentValues2.put("book_config", str2);
            contentValues2.put("book_layers", str3);
            contentValues2.put("book_tpl_seq", Integer.valueOf(i2));
            contentValues2.put("book_type", Integer.valueOf(i3));
            contentValues2.put("book_mem_seq", MemberSession.getInstance().getUserNbr());
            contentValues2.put("book_sub_type", 0);
            contentValues2.put("book_isFrontSynced", 0);
            // Both sync flags are cleared so the edited content shows up in listUnsyncedBooks and
            // is uploaded again.
            contentValues2.put("book_isSynced", 0);
            updateRow(TABLE_BOOK, contentValues2, "book_seq=" + i, null);
            SQLiteDatabase.releaseMemory();
            AppWidgetProvider_book.refreshWidgets();
            notifyBookUpdate(getBookBySeq(i));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
    }

    public void updateBookName(MyBook book, String str, boolean z) {
        this.bookLock.lock();
        try {
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("book_name", str);
            contentValues2.put("book_share_public_allowed", Integer.valueOf(z ? 1 : 0));
            if (book.isPublished()) {
                // The album count changes only for published books whose flag actually flips: on
                // to off gives -1, off to on gives +1, and no flip leaves it unchanged. This must
                // read book.isFavorite() before setFavorite below overwrites it.
                if (!book.isFavorite() || z) {
                    if (!book.isFavorite() && z) {
                        new UserCountCache().increaseAlbumCount(MemberSession.getInstance().getUserNbr(), 1);
                    }
                } else {
                    new UserCountCache().increaseAlbumCount(MemberSession.getInstance().getUserNbr(), -1);
                }
            }
            updateRow(TABLE_BOOK, contentValues2, "book_seq=" + book.getBookId(), null);
            book.setTitle(str);
            // The flag kept in memory is the book_share_public_allowed value just written, so the
            // object matches the row.
            book.setFavorite(z);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
        SQLiteDatabase.releaseMemory();
        notifyBookUpdate(book);
    }

    public void updateBookNbr(MyBook book, String str) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_nbr", str);
            updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
            book.setSummary(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SQLiteDatabase.releaseMemory();
    }

    public void updateBookConfig(MyBook book, String str) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_config", str);
        updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
        book.setCategory(str);
        SQLiteDatabase.releaseMemory();
        notifyBookUpdate(book);
    }

    public void updateFrontPic(MyBook book, String str) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_front_pic", str);
        // Clearing isFrontSynced marks the cover for re-upload. Unlike the other setters, no
        // broadcast or widget refresh happens here.
        contentValues.put("book_isFrontSynced", 0);
        updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
        book.setAuthor(str);
        book.setAutoSync(false);
    }

    public void updateImages(MyBook book, JSONArray jSONArray) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_images", jSONArray.toString());
        // Changing the pages clears isSynced, so the book is listed as unsynced again.
        contentValues.put("book_isSynced", 0);
        updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
        book.setPageList(jSONArray);
    }

    public void updateLayers(MyBook book, String str) {
        book.setLayers(str);
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_layers", str);
        updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
        SQLiteDatabase.releaseMemory();
        notifyBookUpdate(book);
    }

    public void deleteBook(MyBook book) {
        if (book == null) {
            return;
        }
        try {
            JSONArray pageList = book.getPageList();
            if (pageList != null && pageList.length() != 0) {
                int length = pageList.length();
                for (int i = 0; i < length; i++) {
                    String string = pageList.getString(i);
                    // remote images are stored under their local cache path
                    if (URLUtil.isValidUrl(string)) {
                        // Remote pages are stored under a cache path inside the directory picked
                        // by book.getWidth(), which is read from book_type. The same mapping must
                        // be used here or the cached files stay on disk.
                        string = FileStorage.getUrlCachePath(getStoragePath(book.getWidth()), string);
                    }
                    File file = new File(string);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            String author = book.getAuthor();
            if (URLUtil.isValidUrl(author)) {
                author = FileStorage.getUrlCachePath(getStoragePath(book.getWidth()), author);
            }
            File file2 = new File(author);
            if (file2.exists()) {
                file2.delete();
            }
            book.setAuthor("");
            book.setUpdateTime("");
            int bookId = book.getBookId();
            // Files are removed before the row. A failure while deleting files skips the row
            // delete, because everything here shares the outer try.
            delete2(TABLE_BOOK, "book_seq=" + bookId, null);
            BookTagStore bookTagStore = new BookTagStore();
            // Tag link rows are deleted in their own try, so a failure there still lets the
            // upload, download and notification cancels below run.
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
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public boolean existsByNbr(String str) {
        // This is scoped to the current user, unlike getBookByNbr, which matches book_nbr across
        // all members.
        return count2(TABLE_BOOK, "book_nbr=? and book_mem_seq=?", new String[]{str, MemberSession.getInstance().getUserNbr()}) > 0;
    }

    public void markBookDownloaded(MyBook book) {
        // A null book is ignored without touching the lock.
        if (book == null) {
            return;
        }
        this.bookLock.lock();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_isDownloaded", 1);
            updateRow(TABLE_BOOK, contentValues, "book_seq=" + book.getBookId(), null);
            book.setLocked(true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bookLock.unlock();
        }
        SQLiteDatabase.releaseMemory();
        // The widget refresh and broadcast run after the lock is released, even if the update
        // threw.
        AppWidgetProvider_book.refreshWidgets();
        notifyBookUpdate(book);
    }
}
