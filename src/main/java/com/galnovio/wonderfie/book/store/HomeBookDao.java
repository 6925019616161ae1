/*
 * Keeps, per member, the albums shown as home backgrounds in bookhomebg_mstr and broadcasts a home
 * refresh action after changes. Local albums are stored by their book seq. Remote albums are
 * stored with type 1, their number in bookhomebg_nbr and a negative seq derived from that number.
 * init creates the table and moves the album list kept in preferences into it, and does so only
 * while the stored version is below 100.
 */
package com.galnovio.wonderfie.book.store;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomeBookDao extends BaseDao {

    private void notifyHomeRefresh() {
        // Sends the refresh action with no extras; the change methods below call it after writing.
        WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.home.bg.refresh", null);
    }

    @Override
    protected void init() {
        // A stored version below 100 creates the table, migrates the preferences and records 100.
        // The next pass turns createTable off, and the one after records 108. A version from 100
        // to 107 goes straight to 108 and skips the migration.
        int toVersion = 108;
        int version = getDbVersion("bookhomebg_mstr");
        boolean createTable = true;
        while (version < toVersion) {
            Log.logDebug(HomeBookDao.class, "version:" + version);
            if (createTable) {
                if (version < 100) {
                    StringBuffer sql = new StringBuffer("create table IF NOT EXISTS ");
                    sql.append("bookhomebg_mstr").append("(");
                    sql.append("bookhomebg_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
                    sql.append("bookhomebg_mem_seq").append(" varchar NOT NULL default '',");
                    sql.append("bookhomebg_nbr").append(" varchar NOT NULL default '',");
                    sql.append("bookhomebg_bseq").append(" int NOT NULL default 0,");
                    sql.append("bookhomebg_type").append(" int NOT NULL default 0)");
                    execSql(sql.toString());
                    version = 100;
                    setDbVersion(version, "bookhomebg_mstr");
                    // Move the home albums kept in preferences into the new table.
                    List<Integer> bookSeqs = new ArrayList<Integer>();
                    SharedPreferences prefs = NetworkClient.getSettingsPrefs();
                    Set<String> albumSet = prefs.getStringSet(homeAlbumsKey(), new HashSet<String>());
                    // There are three cases. An existing set of seqs is used as it is. An older
                    // single "home_album_seq" value is moved into the set, its key removed and the
                    // change committed. With neither, -1 becomes the only seq.
                    if (albumSet.size() == 0) {
                        if (prefs.contains("home_album_seq")) {
                            int seq = prefs.getInt("home_album_seq", -1);
                            albumSet.add(String.valueOf(seq));
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putStringSet(homeAlbumsKey(), albumSet);
                            editor.remove("home_album_seq");
                            editor.commit();
                            bookSeqs.add(seq);
                        } else {
                            bookSeqs.add(-1);
                        }
                    } else {
                        for (String stringSeq : albumSet) {
                            bookSeqs.add(Integer.valueOf(stringSeq));
                        }
                    }

                    if (bookSeqs.size() != 0) {
                        // Any rows this member already has are removed first, so the rows taken
                        // from preferences replace them.
                        delete2("bookhomebg_mstr", "bookhomebg_mem_seq=?",
                                new String[]{MemberSession.getInstance().getUserNbr()});
                        if (bookSeqs.size() != 0) {
                            int count = bookSeqs.size();
                            for (int i = 0; i < count; i++) {
                                ContentValues values = new ContentValues();
                                values.put("bookhomebg_mem_seq", MemberSession.getInstance().getUserNbr());
                                values.put("bookhomebg_bseq", bookSeqs.get(i));
                                insertWithMaxId("bookhomebg_mstr", values, false, "bookhomebg_seq");
                            }
                            notifyHomeRefresh();
                        }
                    }
                } else {
                    createTable = false;
                }
            } else {
                version = toVersion;
                setDbVersion(version, "bookhomebg_mstr");
            }
        }
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Unlike addBookNbr, this does not check for duplicates, so adding the same seq twice stores
     * two rows.
     */
    public void addBookSeq(int seq) {
        ContentValues values = new ContentValues();
        values.put("bookhomebg_mem_seq", MemberSession.getInstance().getUserNbr());
        values.put("bookhomebg_bseq", seq);
        insertWithMaxId("bookhomebg_mstr", values, false, "bookhomebg_seq");
        notifyHomeRefresh();
    }

    public void addBookNbr(String nbr) {
        // A remote album already added for this member is ignored, and no refresh is broadcast.
        boolean idExists = this.count2("bookhomebg_mstr", "bookhomebg_mem_seq=? and bookhomebg_nbr=?",
                new String[]{MemberSession.getInstance().getUserNbr(), nbr}) > 0;
        if (idExists) return;
        ContentValues values = new ContentValues();
        values.put("bookhomebg_mem_seq", MemberSession.getInstance().getUserNbr());
        // Remote albums get a negative book seq derived from their number.
        values.put("bookhomebg_bseq", -(int) JsonUtils.letterCodeToNumber(nbr));
        values.put("bookhomebg_nbr", nbr);
        values.put("bookhomebg_type", 1);
        insertWithMaxId("bookhomebg_mstr", values, false, "bookhomebg_seq");
        notifyHomeRefresh();
    }

    /**
     * Matching is by book seq, so a remote album is removed by its negative seq; every matching
     * row of this member goes.
     */
    public void removeBook(Object seq) {
        this.delete2("bookhomebg_mstr", "bookhomebg_mem_seq=? and bookhomebg_bseq=?",
                new String[]{MemberSession.getInstance().getUserNbr(), String.valueOf(seq)});
        notifyHomeRefresh();
    }

    /**
     * Runs one delete per book, matched by book id; an empty list changes nothing and sends no
     * refresh.
     */
    public void removeBooks(List<MyBook> books) {
        if (books.size() != 0) {
            int count = books.size();
            for (int i = 0; i < count; i++) {
                MyBook book = books.get(i);
                this.delete2("bookhomebg_mstr", "bookhomebg_mem_seq=? and bookhomebg_bseq=?",
                        new String[]{MemberSession.getInstance().getUserNbr(), String.valueOf(book.getBookId())});
            }
            notifyHomeRefresh();
        }
    }

    public void replaceBooks(List<MyBook> books) {
        // The member's rows are always cleared first; with an empty list the rows are gone but no
        // refresh is broadcast.
        this.delete2("bookhomebg_mstr", "bookhomebg_mem_seq=?",
                new String[]{MemberSession.getInstance().getUserNbr()});
        if (books.size() != 0) {
            int count = books.size();
            for (int i = 0; i < count; i++) {
                MyBook book = books.get(i);
                ContentValues values = new ContentValues();
                values.put("bookhomebg_mem_seq", MemberSession.getInstance().getUserNbr());
                values.put("bookhomebg_bseq", book.getBookId());
                // A type of 1 marks a remote album whose nbr holds its number. Type is left
                // at 0 here.
                if (book.getType() == 1) {
                    values.put("bookhomebg_nbr", book.getNbr());
                }
                insertWithMaxId("bookhomebg_mstr", values, false, "bookhomebg_seq");
            }
            notifyHomeRefresh();
        }
    }

    /**
     * Preferences key of the home album set used by the migration, one per member.
     */
    private static String homeAlbumsKey() {
        return MemberSession.getInstance().getUserNbr() + "_home_albums";
    }

}
