/*
 * Stores the albums liked by the signed-in member in booklike_mstr, keyed by the seq passed to
 * saveLike. Each call reads the member number from MemberSession at that moment, so hasLike,
 * saveLike and deleteLike all act on whichever member is signed in then.
 */
package com.galnovio.wonderfie.book.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BookLikeDao extends BaseDao {

    /**
     * The lock belongs to the instance, so saveLike calls on the same instance write one at a
     * time.
     */
    final Lock likeLock = new ReentrantLock();

    @Override
    protected void init() {
        // A stored version below 100 creates the table and records 100, the next pass turns
        // createTable off, and the one after records 108. A version from 100 to 107 goes straight
        // to 108.
        int toVersion = 108;
        int version = getDbVersion("booklike_mstr");
        boolean createTable = true;
        while (version < toVersion) {
            Log.logDebug(BookLikeDao.class, "version:" + version);
            if (createTable) {
                if (version < 100) {
                    StringBuffer sql = new StringBuffer("create table IF NOT EXISTS ");
                    sql.append("booklike_mstr").append("(");
                    sql.append("booklike_seq").append(" int PRIMARY KEY,");
                    sql.append("booklike_albumnbr").append(" varchar NOT NULL default '',");
                    sql.append("booklike_mem_seq").append(" varchar NOT NULL default '',");
                    sql.append("booklike_shareimageurl").append(" varchar NOT NULL default '',");
                    sql.append("booklike_albumtick").append(" long NOT NULL default 0,");
                    sql.append("booklike_usernbr").append(" varchar NOT NULL default '',");
                    sql.append("booklike_usertick").append(" long NOT NULL default 0,");
                    sql.append("booklike_added").append(" long NOT NULL default 0)");
                    execSql(sql.toString());
                    version = 100;
                    setDbVersion(version, "booklike_mstr");
                } else {
                    createTable = false;
                }

            } else {
                version = toVersion;
                setDbVersion(version, "booklike_mstr");
            }
        }
        SQLiteDatabase.releaseMemory();
    }

    public boolean hasLike(String albumNbr) {
        // True when at least one row matches the album number for this member. String.valueOf
        // turns a null argument into the text "null" rather than failing.
        return count2("booklike_mstr",
                "booklike_albumnbr=? and booklike_mem_seq=?",
                new String[]{String.valueOf(albumNbr), String.valueOf(MemberSession.getInstance().getUserNbr())}) > 0;
    }

    public void saveLike(int seq, String albumNbr, String imageUrl, long albumTick, long added, String userNbr, long userTick) {
        likeLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("booklike_seq", seq);
            values.put("booklike_mem_seq", MemberSession.getInstance().getUserNbr());
            values.put("booklike_albumnbr", albumNbr);
            values.put("booklike_shareimageurl", imageUrl);
            values.put("booklike_albumtick", albumTick);
            // A non-positive added time is replaced by the current time, so every saved row
            // carries a time.
            if (added > 0) {
                values.put("booklike_added", added);
            } else {
                values.put("booklike_added", System.currentTimeMillis());
            }
            values.put("booklike_usernbr", userNbr);
            values.put("booklike_usertick", userTick);
            // Exceptions are printed and dropped, so the caller is not told of a failed write; the
            // finally block releases the lock either way.
            replaceRow("booklike_mstr", values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            likeLock.unlock();
        }
    }

    public void deleteLike(String albumNbr) {
        // Deletes every row with this album number for this member, whatever its seq.
        this.delete2("booklike_mstr",
                "booklike_albumnbr=? and booklike_mem_seq=?",
                new String[]{String.valueOf(albumNbr),
                        String.valueOf(MemberSession.getInstance().getUserNbr())});
    }
}
