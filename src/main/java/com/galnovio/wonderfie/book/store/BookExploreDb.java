/*
 * Creates and upgrades the bookexplore_mstr table, using the version stored for it through BaseDao
 * to choose which steps run. Each step records its own version right away, so a step that has run
 * is not repeated on a later start, and a final pass stamps 108.
 */
package com.galnovio.wonderfie.book.store;

import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.database.BaseDao;

import common.app.base.util.Logs;
import common.app.base.util.StringBuilders;

public class BookExploreDb extends BaseDao {
	private static final String TABLE = "bookexplore_mstr";
	private static final String KEY_NBR = "bookexplore_nbr";
	private static final String KEY_NAME = "bookexplore_name";
	private static final String KEY_SHARE_LINK = "bookexplore_sharelink";
	private static final String KEY_SHARE_IMAGE_URL = "bookexplore_shareimageurl";
	private static final String KEY_PAGE_URLS = "bookexplore_pageurls";
	private static final String KEY_USER_NBR = "bookexplore_usernbr";
	private static final String KEY_USER_TICK = "bookexplore_usertick";
	private static final String KEY_ADDED = "bookexplore_added";
	private static final String KEY_COMMENT_COUNT = "bookexplore_commentcnt";
	private static final String KEY_LIKE_COUNT = "bookexplore_likecnt";
	private static final String KEY_TICK = "bookexplore_tick";
	
	/**
	 * These two columns are not part of the version-100 create statement; the step to 107 adds
	 * them with alter table.
	 */
	private static final String KEY_LAYERS = "bookexplore_layers";
	private static final String KEY_TPLSEQ = "bookexplore_tpl_seq";

	@Override
	protected void init() {
		int curVersion = getDbVersion(TABLE);
		// upgrade steps run first, then a final pass stamps the newest version
		boolean upgrading = true;

		// Trace from version 0: the table is created and 100 stored, the next pass adds the two
		// columns and stores 107, then a last pass stamps 108 and breaks. A stored 108 or higher
		// skips the loop entirely.
		for (int newVersion = 108; curVersion < newVersion;) {
			Logs.i("version:", curVersion, BookExploreDb.class);

			if (!upgrading) {
				setDbVersion(newVersion, TABLE);
				break;
			}

			if (curVersion < 100) {
				StringBuffer sb = StringBuilders.newBuffer("create table IF NOT EXISTS ", TABLE, "(",
						KEY_NBR, " varchar PRIMARY KEY,");
				StringBuilders.appendPairs(sb, KEY_NAME, " varchar NOT NULL default '',", KEY_SHARE_LINK, " varchar NOT NULL default '',");
				StringBuilders.appendPairs(sb, KEY_SHARE_IMAGE_URL, " varchar NOT NULL default '',", KEY_PAGE_URLS, " text NOT NULL default '',");
				StringBuilders.appendPairs(sb, KEY_USER_NBR, " varchar NOT NULL default '',", KEY_USER_TICK, " long NOT NULL default 0,");
				StringBuilders.appendPairs(sb, KEY_ADDED, " long NOT NULL default 0,", KEY_COMMENT_COUNT, " int NOT NULL default 0,");
				sb.append(KEY_LIKE_COUNT).append(" int NOT NULL default 0,").append(KEY_TICK).append(" long NOT NULL default 0)");
				execSql(sb.toString());

				setDbVersion(100, TABLE);
				curVersion = 100;
				// Jumps back to the loop test, so a newly created table also gets the 107 columns
				// on the next pass.
				continue;
			}

			if (curVersion < 107) {
				StringBuffer sb = new StringBuffer();
				sb.append("alter table ").append(TABLE).append(" add column ").append(KEY_LAYERS).append(" varchar NOT NULL default ''");
				execSql(sb.toString());

				sb = new StringBuffer();
				sb.append("alter table ").append(TABLE).append(" add column ").append(KEY_TPLSEQ).append(" int NOT NULL default 0");
				execSql(sb.toString());

				setDbVersion(107, TABLE);
				curVersion = 107;
			}

			// Reached once every needed step has run, including when none was needed, as with a
			// stored 107. The next pass then stamps 108 and leaves.
			upgrading = false;
		}

		SQLiteDatabase.releaseMemory();
	}

}
