/*
 * Background startup cleanup. It syncs the database tables from the bundled db.json and resets the
 * dictionary, registers the connectivity receiver, and clears the app and stale file caches. It
 * then deletes the cached image files listed by each expired row of becache_mstr. The rows
 * themselves stay in the table.
 */
package com.galnovio.gwhome;

import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.store.MyBookDb;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.DbDictManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.manager.NetworkMonitor;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

class CacheCleanupTask implements Runnable {

	@Override
	public void run() {
		WFApp app = WFApp.getInstance();
		String json = AssetReader.readAsset("db.json");
		DbDictManager.getInstance().syncTables(json);
		DbDictManager.getInstance().reset();

		NetworkMonitor.getInstance().registerConnectivityReceiver();

		app.clearCache();
		FileStorage.clearStaleCache();

		// entries older than seven days or past their expiry time
		String where = "becache_time<" + (System.currentTimeMillis() - 86400000 * 7) + " or ( becache_expire!=0 and becache_expire<" + System.currentTimeMillis() + ")";
		// Example: with the current time at 1,000,000,000 ms, rows cached before 395,200,000
		// match, and so do rows whose nonzero expiry has passed.
		Cursor cursor = new MyBookDb().query("becache_mstr", "*", where, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String images = cursor.getString(cursor.getColumnIndex("becache_images"));
					if (!TextUtils.isEmpty(images)) {
						// A row whose image list is not a valid JSON array is logged and skipped;
						// the other rows are still processed.
						try {
							JSONArray ja = new JSONArray(images);
							int len = ja.length();
							File imageFile;
							for (int i = 0; i < len; i++) {
								// Each cached file is named by the MD5 hex of its entry's string
								// bytes, placed under the explore directory.
								imageFile = new File(FileStorage.exploreDir() + JsonUtils.md5Hex(ja.getString(i).getBytes()));
								if (imageFile.exists()) {
									imageFile.delete();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} while (cursor.moveToNext());
			}
			 cursor.close();
		 }

		}
}
