/*
 * Fills the counters of Book objects, first from fresh rows of BookCounterCache and then, for the
 * rest, from the gateway call "album"/"getCounter". Each counter from the server is set on its
 * book and saved to the cache, which makes it fresh for later hot reads.
 */
package com.galnovio.wonderfie.book.store;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.log2.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookCounterHelper {

	/**
	 * Reads the cached row whatever its age; null when there is none.
	 */
	public static BookCounter fetchCounter(String nbr) {
		return (new BookCounterCache()).getCounter(nbr, false);
	}
	
	/**
	 * Fills each book's counter, keyed by getNbr(). Fresh cache rows are used first, and the
	 * server is asked only for the rest. Returns true when nothing was missing or the server sent
	 * rows. Returns false on empty input, a request error, an empty reply or any exception.
	 */
	public static boolean loadCounters(BaseActivity activity, List<Book> books) {
		if (books == null || books.size() == 0) {
			return false;
		}
		try {
			// Keyed by book number, so when two books share a number only the last one gets a
			// counter.
			HashMap<String, Book> map = new HashMap<String, Book>();
			int len = books.size();
			String albumNbr;
			Book ba;
			List<String> nbrList = new ArrayList<String>();
			for (int i = 0; i < len; i++) {
				ba = books.get(i);
				albumNbr = ba.getNbr();
				map.put(albumNbr, ba);
				nbrList.add(albumNbr);
			}
			
			BookCounterCache cache = new BookCounterCache();
			Map<String,BookCounter> cacheCounterMap = cache.getCounters(nbrList, true);
			for (Map.Entry<String,BookCounter> entry : cacheCounterMap.entrySet()) {
				albumNbr = entry.getKey();
				map.get(albumNbr).setCounter(entry.getValue());
				// Removing each cached hit leaves the map holding only the numbers still missing.
				map.remove(albumNbr);
			}
			
			int size = map.size();
			if (size > 0) {
				Iterator<String> nbr_it = map.keySet().iterator();
				StringBuffer nbrs = new StringBuffer();
				if (nbr_it != null) {
					int index = 0;
					while (nbr_it.hasNext()) {
						if (index > 0) {
							nbrs.append(",");
						}
						// The numbers are sent joined by commas, e.g. "12,15".
						nbrs.append(nbr_it.next());
						index += 1;
					}
				}
				
				String tmpStr = nbrs.toString();
				HttpRequest request = new GatewayRequest("album", "getCounter");
				if (activity != null) {
					// The request stays registered with the activity while the request runs and is
					// removed after it.
					activity.addPendingTask(request);
				}
				request.addParam("nbrs", tmpStr);
				request.post();
				Log.logDebug(BookCounterHelper.class, tmpStr);
				if (activity != null) {
					activity.removePendingTask(request);
				}
				
				if (!request.hasError()) {
					JSONObject responseData = new JSONObject(request.getResponseBody());
					JSONArray rows = responseData.getJSONArray("Rows");
					if (rows != null && rows.length() != 0) {
						int countLen = rows.length();
						
						for (int i = 0; i < countLen; i++) {
							JSONObject row = rows.getJSONObject(i);
							String bookNbr = row.getString("AlbumNbr");
							BookCounter countObj = new BookCounter();
							countObj.setViewCount(row.getInt("LikeCnt"));
							countObj.setShareCount(row.getInt("CommentCnt"));
							map.get(bookNbr).setCounter(countObj);
							
							// Saving stamps the row with the current time, so the next ten minutes
							// of hot reads use it without a request.
							cache.saveCounter(bookNbr, countObj.getViewCount(), countObj.getShareCount());
						}
						return true;
					}
				} else {
					return false;
				}
				
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

}
