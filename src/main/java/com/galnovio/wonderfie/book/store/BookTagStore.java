/*
 * Stores book tags in two SQLite tables: book_tag_mstr holds one row per tag with its name, time
 * and member, and book_tag_det links tags to books with a per-tag sort index, keyed by tag and
 * book. Both tables are created on first init and versioned separately. Public operations that
 * change or read tags take the reentrant dbLock, then release SQLite memory, and some of them ask
 * BookTagSync to schedule a refresh and redraw the book app widgets. Tags are handed out as
 * BookStats objects: the tag sequence goes in progress, the time in lastReadAt, the name in label
 * and the linked-book count in rating. Tags whose mem_seq is empty are treated as belonging to the
 * current member.
 */
package com.galnovio.wonderfie.book.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.appwidget.AppWidgetProvider_book;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookStats;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.sync.BookTagSync;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BookTagStore extends BaseDao {
    /**
     * Reentrant, so replaceTagBooks and deleteTag can call deleteTagBooks while already holding
     * it. insertBookTag and deleteTagBooks do not take it themselves.
     */
    final Lock dbLock = new ReentrantLock();

    @Override
    protected void init() {
        int version = getDbVersion("book_tag_mstr");
        // the first passes run the schema steps, the last one stores the final version
        boolean upgrading = true;
        while (version < 108) {
            Log.logDebug(BookTagStore.class, "version:" + version);
            if (upgrading) {
                if (version < 100) {
                    StringBuffer sql = new StringBuffer();
                    sql.append("create table IF NOT EXISTS ");
                    sql.append("book_tag_mstr");
                    sql.append("(");
                    sql.append("tag_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
                    sql.append("tag_time").append(" long not null default 0,");
                    sql.append("mem_seq").append(" varchar NOT NULL default '',");
                    sql.append("tag_name").append(" varchar NOT NULL default ''");
                    sql.append(")");
                    execSql(sql.toString());
                    setDbVersion(100, "book_tag_mstr");
                    version = 100;
                    continue;
                }
                upgrading = false;
                continue;
            }
            setDbVersion(108, "book_tag_mstr");
            break;
        }

        // Same version walk as above, run separately for the link table: creation brings it to 100
        // and the final pass records 108.
        version = getDbVersion("book_tag_det");
        upgrading = true;
        while (version < 108) {
            Log.logDebug(BookTagStore.class, "version:" + version);
            if (upgrading) {
                if (version < 100) {
                    StringBuffer sql = new StringBuffer();
                    sql.append("create table IF NOT EXISTS ");
                    sql.append("book_tag_det");
                    sql.append("(");
                    sql.append("tag_seq").append(" int not null default 0,");
                    sql.append("book_seq").append(" int not null default 0,");
                    sql.append("book_nbr").append(" varchar NOT NULL default '',");
                    sql.append("tag_byIndex").append(" int not null default 0,");
                    // Composite key, so a book can be linked to a given tag only once.
                    sql.append(" primary key(").append("tag_seq").append(",").append("book_seq").append("))");
                    execSql(sql.toString());
                    setDbVersion(100, "book_tag_det");
                    version = 100;
                    continue;
                }
                upgrading = false;
                continue;
            }
            setDbVersion(108, "book_tag_det");
            break;
        }
        SQLiteDatabase.releaseMemory();
    }

    public String getTagName(int tagSeq) {
        // -1 stands for the member's own book list and returns a localized string instead of a
        // table lookup. An unknown sequence returns an empty string.
        if (tagSeq != -1) {
            String ret = "";

            Cursor rs = query("book_tag_mstr", "tag_name", "tag_seq=" + tagSeq, null);
            if (rs != null) {
                if (rs.moveToFirst()) {
                    ret = rs.getString(rs.getColumnIndex("tag_name"));
                }

                rs.close();
            }

            return ret;
        } else {
            return WFApp.getInstance().getString(R.string.wf_book_my);
        }
    }

    public void updateBookTagIndex(int tagSeq, int bookSeq, int order) {
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("tag_byIndex", order);
            updateRow("book_tag_det", values, "tag_seq=? and book_seq=?", new String[]{String.valueOf(tagSeq), String.valueOf(bookSeq)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }

        // Widgets are refreshed after the lock is released.
        AppWidgetProvider_book.refreshWidgets();
    }

    public void clearMemberTags() {
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("mem_seq", MemberSession.getInstance().getUserNbr());
            // Assigns every tag that has an empty mem_seq to the current member.
            updateRow("book_tag_mstr", values, "mem_seq=?", new String[]{""});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }
    }

    public void renameTag(BookStats tag, String tagName) {
        if (tag == null) {
            return;
        }

        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("tag_name", tagName);
            // The tag row is found by BookStats.getProgress, which holds tag_seq as filled in by
            // readTag. The in-memory label changes only if the update did not throw.
            updateRow("book_tag_mstr", values, "tag_seq=?", new String[]{String.valueOf(tag.getProgress())});
            tag.setLabel(tagName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }

        SQLiteDatabase.releaseMemory();
    }

    public void insertBookTag(int tagSeq, int byIndex, String bookNbr, int bookSeq) {
        ContentValues values = new ContentValues();
        values.put("tag_seq", tagSeq);
        values.put("book_nbr", bookNbr);
        values.put("book_seq", bookSeq);
        values.put("tag_byIndex", byIndex);
        insertWithMaxId("book_tag_det", values, false, "");
    }

    /**
     * Replaces all links of a tag with the list in its current order. For a list of 3 books, the
     * indexes are 3, 2, 1. Null entries are skipped but still use up their index. Elements are
     * cast to MyBook, so a different type throws; the exception is caught, and the links inserted
     * before it remain.
     */
    public void replaceTagBooks(int tagSeq, List<?> objects) {
        BookTagSync.getInstance().scheduleRefresh(true);
        dbLock.lock();
        try {
            deleteTagBooks(tagSeq);
            if (objects != null) {
                // earlier books in the list get the higher index
                for (int i = 0, len = objects.size(); i < len; i++) {
                    Book bk = (MyBook) objects.get(i);
                    if (bk != null) {
                        insertBookTag(tagSeq, len - i, bk.getNbr(), bk.getBookId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }

        SQLiteDatabase.releaseMemory();
        AppWidgetProvider_book.refreshWidgets();
    }

    /**
     * Returns the sequence reported by insertWithMaxId, or -1 if the insert threw. The tag is
     * stored under the current member.
     */
    public int addTag(String tagName, long added) {
        int seq = -1;

        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("tag_name", tagName);
            values.put("tag_time", added);
            values.put("mem_seq", MemberSession.getInstance().getUserNbr());
            seq = insertWithMaxId("book_tag_mstr", values, true, "tag_seq");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }

        SQLiteDatabase.releaseMemory();
        return seq;
    }

    public int countTags() {
        int ret = 0;

        dbLock.lock();
        try {
            // Counts the member's own tags plus those with an empty mem_seq, the same set
            // getAllTags returns.
            String where = "mem_seq in ('',?)";
            ret = count2("book_tag_mstr", where, new String[]{MemberSession.getInstance().getUserNbr()});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }

        return ret;
    }

    public void deleteTagBooks(int tagSeq) {
        try {
            delete2("book_tag_det", "tag_seq=?", new String[]{String.valueOf(tagSeq)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the tag and its book links under one lock hold, then schedules a sync refresh and
     * redraws the widgets.
     */
    public void deleteTag(int tagSeq) {
        dbLock.lock();
        try {
            delete2("book_tag_mstr", "tag_seq=?", new String[]{String.valueOf(tagSeq)});
            deleteTagBooks(tagSeq);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }

        SQLiteDatabase.releaseMemory();
        BookTagSync.getInstance().scheduleRefresh(true);
        AppWidgetProvider_book.refreshWidgets();
    }

    public List<Integer> getBookSeqsOfTag(int tagSeq) {
        List<Integer> ret = new ArrayList<Integer>();
        dbLock.lock();
        try {
            // Returns an empty list when the tag has no links or the query fails.
            Cursor rs = query("book_tag_det", "book_seq", "tag_seq=" + tagSeq, null);
            if (rs != null) {
                if (rs.moveToFirst()) {
                    do {
                        ret.add(rs.getInt(rs.getColumnIndex("book_seq")));
                    } while (rs.moveToNext());
                }

                rs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }

        SQLiteDatabase.releaseMemory();
        return ret;
    }

    /**
     * Expects the cursor to be on a row that has the tag columns plus a count column; getAllTags
     * supplies count through its alias.
     */
    public BookStats readTag(Cursor rs) {
        BookStats ret = new BookStats();
        ret.setProgress(rs.getInt(rs.getColumnIndex("tag_seq")));
        ret.setLastReadAt(rs.getLong(rs.getColumnIndex("tag_time")));
        ret.setLabel(rs.getString(rs.getColumnIndex("tag_name")));
        rs.getString(rs.getColumnIndex("mem_seq"));
        ret.setRating(rs.getInt(rs.getColumnIndex("count")));
        return ret;
    }

    public List<BookStats> getAllTags() {
        List<BookStats> ret = new ArrayList<BookStats>();

        dbLock.lock();
        try {
            // Holds the where clause with the grouping appended, not an ordering.
            String orderBy = "mem_seq in ('',?) group by a.tag_seq";
            // Left join with count(b.tag_seq), so a tag with no linked books is still returned
            // with count 0.
            Cursor rs = query("book_tag_mstr as a left join book_tag_det as b on a.tag_seq=b.tag_seq ", "a.*,count(b.tag_seq) as count", orderBy, new String[]{MemberSession.getInstance().getUserNbr()});
            if (rs != null) {
                if (rs.moveToFirst()) {
                    do {
                        ret.add(readTag(rs));
                    } while (rs.moveToNext());
                }

                rs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }

        SQLiteDatabase.releaseMemory();
        return ret;
    }
}
