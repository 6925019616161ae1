/*
 * Stores books in the becache_mstr table and reads them back as MyBook objects for the current
 * member. init creates the table and stamps its version. listHomeBooks and findBySeq query rows
 * matching the logged-in user's number from MemberSession, and both pass each row to readBook,
 * which skips rows whose expire time has passed.
 */
package com.galnovio.wonderfie.book.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;

import common.app.base.util.Logs;
import common.app.base.util.StringBuilders;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MyBookDb extends BaseDao {
	private static final String TABLE = "becache_mstr";
	// auto increase id
	private static final String KEY_SEQ = "becache_seq";
	private static final String KEY_TIME = "becache_time";
	// member seq
	private static final String KEY_MEM_SEQ = "becache_mem_seq";
	// book name
	private static final String KEY_NAME = "becache_name";
	// cover picture
	private static final String KEY_FRONT_PIC = "becache_front_pic";
	// page images json
	private static final String KEY_IMAGES = "becache_images";
	// if home background
	private static final String KEY_IS_HOME = "becache_ishomebg";
	// book seq
	private static final String KEY_BSEQ = "becache_bseq";
    // book nbr
    private static final String KEY_BOOK_NBR = "becache_nbr";
	// expire time
	private static final String KEY_EXPIRE = "becache_expire";

	@Override
	protected void init() {
		int curVersion = getDbVersion(TABLE);
		// upgrade steps run first, then a final pass stamps the newest version
		boolean upgrading = true;

		// From a version below 100, the explore directory is emptied, the table created and 100
		// stored; the next pass ends upgrading, and a final pass stores 108. A stored version from
		// 100 to 107 goes straight to that stamp.
		for (int newVersion = 108; curVersion < newVersion;) {
			Logs.i("version:", curVersion, MyBookDb.class);

			if (!upgrading) {
				setDbVersion(newVersion, TABLE);
				break;
			}

			if (curVersion < 100) {
				FileStorage.clearDir(FileStorage.exploreDir());

				StringBuffer sb;
				sb = new StringBuffer();
				sb.append("create table IF NOT EXISTS ").append(TABLE).append("("); // 表
				// AUTOINCREMENT makes SQLite hand out becache_seq values that are never reused,
				// even after rows are deleted.
				sb.append(KEY_SEQ).append(" INTEGER PRIMARY KEY AUTOINCREMENT,"); // 主键自增类型
				StringBuilders.appendPairs(sb, KEY_TIME, " long not null default 0,", KEY_MEM_SEQ, " varchar NOT NULL default '',");// 字段类型
				StringBuilders.appendPairs(sb, KEY_NAME, " varchar NOT NULL default '',", KEY_FRONT_PIC, " varchar NOT NULL default '',");
				StringBuilders.appendPairs(sb, KEY_IMAGES, " text NOT NULL default '',", KEY_IS_HOME,
						" int NOT NULL default 0,");
				StringBuilders.appendPairs(sb, KEY_BSEQ, " int not null default 0,", KEY_EXPIRE, " long not null default 0,");
				sb.append(KEY_BOOK_NBR).append(" varchar NOT NULL default '')");
				execSql(sb.toString());

				setDbVersion(100, TABLE);
				curVersion = 100;
				continue;
			}

			upgrading = false;
		}

		SQLiteDatabase.releaseMemory();
	}
	
    /**
     * 读取仪表盘里的背景
     */
	public List<MyBook> listHomeBooks() {
		List<MyBook> src = new ArrayList<MyBook>();
		
		// Only rows of the current member with becache_ishomebg equal to 1 are read. Rows that
		// readBook rejects as expired are left out, so the list may be empty but is never null.
		Cursor cursor = super.query(TABLE, "*", KEY_MEM_SEQ + "=? and " + KEY_IS_HOME + "=1",
				new String[] { MemberSession.getInstance().getUserNbr() });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    MyBook book = readBook(cursor);
                    Log.logDebug(MyBookDb.class, "book:" + book);
                    if (book != null) {
                        src.add(book);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }	
		return src;
	}
	
	
	public MyBook findBySeq(int serverSeq) {
		MyBook mybook = null;
		// Returns the first row that matches both the member and becache_bseq, or null when none
		// matches or that row has expired.
		Cursor cursor = super.query(TABLE, "*", KEY_MEM_SEQ + "=? and "+KEY_BSEQ+"=? ", new String[] { MemberSession
				.getInstance().getUserNbr(), String.valueOf(serverSeq) });
		if (cursor != null) {
            if (cursor.moveToFirst()) {
                mybook = readBook(cursor);
            }
            cursor.close();
        }       
		return mybook;
	}
	
	private MyBook readBook(Cursor cursor) {
	    /**
	     * 此处需要判断过期时间，如果过期则不读取数据
	     */
	    MyBook bookItem = null;
	    long expireTime = cursor.getLong(cursor.getColumnIndex(KEY_EXPIRE));
	    // An expire time of 0 means the row never expires. Otherwise it must still be later than
	    // now in milliseconds, and a row that has expired leaves bookItem null.
	    if (expireTime == 0 || expireTime > System.currentTimeMillis()) {
	        bookItem = new MyBook();
	        bookItem.setBookId(cursor.getInt(cursor.getColumnIndex(KEY_BSEQ)));
	        bookItem.setNbr(cursor.getString(cursor.getColumnIndex(KEY_BOOK_NBR)));
	        bookItem.setType(1);
	        bookItem.setTitle(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
	        bookItem.setFrontPic(cursor.getString(cursor.getColumnIndex(KEY_FRONT_PIC)));

	        String images = cursor.getString(cursor.getColumnIndex(KEY_IMAGES));
	        // An empty images column leaves the page list unset. Text that is not a JSON array
	        // only prints the error, so the book is still returned, without pages.
	        if (!TextUtils.isEmpty(images)) {
	            try {
	                bookItem.setPageList(new JSONArray(images));
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
	    }

	    return bookItem;
	}

}
