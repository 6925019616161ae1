/*
 * Persists plugin caches in the SQLite database from DatabaseHelper, scoped by an entity id and,
 * for some rows, by the session member id. Detail results go to cp_detail_cache keyed by
 * uniqueRequest. List results are split into a request master row (cp_list_request_mstr), ordered
 * link rows (cp_list_requestd_det) and content rows. Content rows live in the shared cp_list_cache
 * table, or in a per plugin and cache type table created on demand once cp_dict holds a column
 * dictionary for that pair. Expiry is stored as epoch seconds plus a temporary flag, which
 * deleteExpiredRequests uses to prune.
 */
package com.galnovio.wonderfie.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.DatabaseHelper;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheStore {

	private static CacheStore instance = null;
	/**
	 * Created lazily in getInstance and maps an entity id to the store handed out for it.
	 */
	private static Map<Integer, CacheStore> instances = null;
	/**
	 * Static, so every instance shares it; the constructor writes it and every entity-scoped query
	 * in this class reads it.
	 */
	private static int entityId;
	
	/**
	 * Reentrant because locked methods call getDictColumns, whose getDictField takes this same
	 * lock again; a non-reentrant lock would deadlock there.
	 */
	final Lock lock = new ReentrantLock();

	private CacheStore(int entityId) {
		super();
		CacheStore.entityId = entityId;
		
	}

	/**
	 * Writes one list item and returns the value stored as cache_seq in the link table. For
	 * cp_list_cache that is the row's seq, read back after the replace, or 0 if none is found. For
	 * a dictionary table it is the item's own key, or -1 when building or running the insert
	 * fails. The item carries an int "key" (default 0) and a "data" string. In dictionary mode
	 * that string must be a JSON array whose positions match the dictionary columns.
	 */
	private int saveListCache(JSONObject row, String plugin, String cacheType, long tick) {
		String tableName = ensureListTable(cacheType, plugin);
		String sql = "";
		// ensureListTable returns null when no dictionary exists for the pair, and
		// TextUtils.isEmpty treats null as empty, so the shared table is used.
		if (TextUtils.isEmpty(tableName)) {
			int key = JsonUtils.getInt(row, "key", 0);
			String data = JsonUtils.getString(row, "data", "");
			sql = "replace into cp_list_cache (entityId,memberId,plugin,cacheType,key,data,tick) values(?,?,?,?,?,?,?)";
			Object[] args = new Object[] { entityId, getMemberId(), plugin,
					cacheType, key, data, tick };
			getDatabase().execSQL(sql, args);
	
			// The seq is looked up again by entity, plugin, cache type and key rather than
			// assumed, because the caller needs the stored row's seq to link it.
			int seq = 0;
			Cursor c = getDatabase().rawQuery("select seq from cp_list_cache where entityId="+entityId+
					" and plugin=? and cacheType=? and key="+key,
					new String[] { String.valueOf(plugin), String.valueOf(cacheType) });
			if(c!=null){
				if(c.moveToFirst()){
					seq = c.getInt(c.getColumnIndex("seq"));
				}
				c.close();
			}
			return seq;
		} else {

			// Example: with dict [["title",..,"vachar"],["count",..,"int"]], key 4 and data
			// "[\"a\",3]", the loop builds "replace into T
			// (entityId,memberId,key,title,count,tick) values (E,'M',4,?,?,tick)" with args "a"
			// and 3.
			JSONArray dict = getDictColumns(cacheType, plugin);

			int key = JsonUtils.getInt(row, "key", 0);
			try {
				String data = JsonUtils.getString(row, "data", "");

				StringBuffer buffer = new StringBuffer();
				buffer.append(String.format("replace into %1$s (entityId,memberId,key," , tableName));
				
				StringBuffer valuesBuffer = new StringBuffer();
				valuesBuffer.append(String.format(" values (%1$d,'%2$s',%3$d,", entityId,getMemberId(),key));
				
				JSONArray dataArr = new JSONArray(data);

				// One bound argument per dictionary column, taken by position. A data array
				// shorter than the dictionary throws inside the try, and the method then returns
				// -1.
				Object[] args = new Object[dict.length()];
				for (int i = 0; i < dict.length(); i++) {
					// Element 0 of each dictionary entry is the column name.
					buffer.append((String) dict.getJSONArray(i).get(0) + ",");
					valuesBuffer.append("?,");
					args[i] = dataArr.get(i);
				}
				buffer.append("tick)");
				valuesBuffer.append(tick+")");
				buffer.append(valuesBuffer);
				
				Log.logDebug(getClass(), buffer.toString());
				SQLiteDatabase db = getDatabase();
				db.execSQL(buffer.toString(), args);
				
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			return key;
		}
	}
	
	/**
	 * Fetched from the DatabaseHelper singleton on every call rather than held in a field.
	 */
	private SQLiteDatabase getDatabase(){
		return DatabaseHelper.getInstance().getDatabase();
	}

	/**
	 * Returns null without touching the schema when cp_dict has no data for the pair. Otherwise it
	 * creates cache_<plugin>_<cacheType> if it is missing and returns that name. An existing table
	 * is never altered, so a dictionary saved later with new columns does not add them. The
	 * primary key (entityId,key) means a replace on the same entity and key overwrites the old
	 * row.
	 */
	private String ensureListTable(String cacheType, String plugin) {
		String tableName = getTableName(cacheType, plugin);

		String column = "";
		String type = "";
		JSONArray dict = getDictColumns(cacheType, plugin);
		if (dict == null) {
			return null;
		}

		if (!DatabaseHelper.hasTable(getDatabase(), tableName)) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(String
					.format("create table %1$s ("
							+ "entityId int not null default 0,"
							+ "key int not null default 0,"
							+ "memberId vachar default null,"
							+ "last_update timestamp not null default (datetime('now', 'localtime')),"
							+ "tick int not null default 0,", tableName));
			for (int i = 0; i < dict.length(); i++) {
				try {
					JSONArray col = dict.getJSONArray(i);
					// In each entry, element 0 is the column name and element 2 the type. Only
					// "int", in any case, becomes an int column; every other type becomes vachar.
					column = col.get(0).toString();
					type = col.get(2).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				type = "int".equalsIgnoreCase(type) ? "int" : "vachar";
				buffer.append(String.format(" %1$s %2$s default null, ",
						column, type));
			}
			buffer.append(" primary key(entityId,key))");

			Log.logDebug(CacheStore.class, buffer.toString());
			getDatabase().execSQL(buffer.toString());
		}

		return tableName;
	}

	/**
	 * Sets expire to now plus ttl seconds and recomputes temporaryYn for every row with this
	 * uniqueRequest. Example: ttl 300 at epoch second 1000 gives expire 1300 and temporaryYn 1.
	 * Errors are printed and swallowed.
	 */
	private void updateExpireByUniqueRequest(String tableName, long ttl,
			String uniqueRequest) {
		lock.lock();
		int temporaryYn = temporaryFlag(ttl);
		long expiredTimeStamp = expireTime(ttl);
		String sql = "update "
				+ tableName
				+ " set expire="
				+ expiredTimeStamp
				+ ",temporaryYn="
				+ temporaryYn
				+ " where uniqueRequest=?";
		try{
			getDatabase().execSQL(sql, new Object[] { String.valueOf(uniqueRequest) });
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * Same recalculation as the uniqueRequest variant, applied to every row of the current entity
	 * with the given plugin and cache type.
	 */
	private void updateExpireByPlugin(String tableName, long ttl,
			String plugin, String cacheType) {
		lock.lock();
		int temporaryYn = temporaryFlag(ttl);
		long expiredTimeStamp = expireTime(ttl);
		String sql = "update "
				+ tableName
				+ " set expire="
				+ expiredTimeStamp
				+ ",temporaryYn="
				+ temporaryYn
				+ " where entityId="+entityId+" and plugin=? and cacheType=?";
		try{
			getDatabase().execSQL(sql, new Object[] { String.valueOf(plugin), String.valueOf(cacheType) });
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Runs the query with no bound arguments. It reads the dictionary columns of each row in
	 * dictionary order as strings, so int columns come back as text, and adds them under "data"
	 * with the int "key". If no dictionary exists, dict is null and the first dict.length() call
	 * throws to the caller.
	 */
	private void loadRows(String sql, String cacheType, String plugin, List<Map<String,Object>> result) throws JSONException {
		JSONArray dict = getDictColumns(cacheType, plugin);
		List<String> arr = new ArrayList<String>();
		Cursor c = getDatabase().rawQuery(sql, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					List<String> values = new ArrayList<String>();
					for(int i=0;i<dict.length();i++){
						values.add(c.getString(c.getColumnIndex(dict.getJSONArray(i).get(0).toString())));
					}
					int key = c.getInt(c.getColumnIndex("key"));
					Map<String,Object> item = new HashMap<String, Object>();
					item.put("data", values);
					item.put("key", key);
					result.add(item);
					
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * An empty user number maps to "0". That value is both stored as memberId and matched by
	 * getCacheList's member filter "in (id,0)".
	 */
	private String getMemberId() {
		String memberNbr = MemberSession.getInstance().getUserNbr();
		if (memberNbr.equals(""))
			return "0";
		return memberNbr;
	}

	/**
	 * 对应不同entityId，以免缓存混乱
	 */
	public static synchronized CacheStore getInstance() {
		// The key is the static entityId; a store is built and registered on the first request for
		// a key and reused afterwards. The method is synchronized, so two threads cannot both
		// create a store for the same key.
		int entityId = CacheStore.entityId;
		if (instance == null)
			instance = new CacheStore(entityId);
		if(instances!=null && instances.get(entityId)!=null){
			return instances.get(entityId);
		}else{
			CacheStore tmp = new CacheStore(entityId);
			if(instances==null){
				instances = new HashMap<Integer, CacheStore>();
			}
			instances.put(entityId, tmp);
			return tmp;
		}
		
	}

	/**
	 * Reads only the dictionary table for the pair, without creating it. condition is inserted as
	 * raw SQL text and becomes " 1=1 " when null or empty. page is zero-based: page 2 with
	 * pageSize 10 gives limit 10 offset 20. Any failure, such as a missing table or dictionary, is
	 * caught, and the rows gathered so far are returned.
	 */
	public List<Map<String,Object>> getCacheList(String condition,
			String cacheType, String plugin, boolean memberIdSensitive, int page,
			int pageSize) {
		List<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
		lock.lock();
		try {
			final String EMPYT_CONDITION = " 1=1 ";
			condition = (condition == null || "".equals(condition)) ? EMPYT_CONDITION : condition;
			String memberCondition = "";
			// When set, rows stored for the current member and rows stored with memberId 0 are
			// both returned.
			if (memberIdSensitive) {
				memberCondition = String.format(" and memberId in ('%1$s',0) ",
						getMemberId());
			}

			String tableName = getTableName(cacheType,plugin);
			String sql = "select * from %1$s" + " where entityId=%2$d and %3$s %4$s"
					+ " limit %5$d offset %6$d ";
			sql = String.format(sql, tableName, entityId, condition,
					memberCondition, pageSize, page * pageSize);
			
			// A pageSize of 0 drops limit and offset so that every matching row is returned.
			if(pageSize==0)
				sql = String.format("select * from %1$s where entityId=%2$d and %3$s %4$s", tableName, entityId, condition,
						memberCondition);
			Log.logDebug(getClass(), "sql:"+sql);

			loadRows(sql,cacheType,plugin,rows);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		return rows;
	}

	/**
	 * Example: plugin "news" and cacheType "top" give "cache_news_top". The name is built only and
	 * not checked against the schema.
	 */
	public String getTableName(String cacheType, String plugin) {
		return "cache_"+plugin+"_"+cacheType;
	}

	/**
	 * Replaces the row for this uniqueRequest in cp_detail_cache. ttl is in seconds and also sets
	 * the temporary flag through temporaryFlag.
	 */
	public void saveDetailCache(String uniqueRequest, String plugin,
			String cacheType, int key, String data, long ttl, long tick) {
		lock.lock();
		int temporaryYn = temporaryFlag(ttl);
		long expiredTimeStamp = expireTime(ttl);
		try{
			Object[] args = new Object[] { uniqueRequest, entityId,
					getMemberId(), plugin, cacheType, key, data,
					expiredTimeStamp, tick, temporaryYn };
			getDatabase()
					.execSQL("replace into cp_detail_cache (uniqueRequest,entityId,memberId,plugin,cacheType,key,data,expire,tick,temporaryYn) values(?,?,?,?,?,?,?,?,?,?)",
							args);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}

	/**
	 * The "columns" value becomes the dictionary stored as data in cp_dict. The other fields are
	 * stored as strings, with "" for missing keys. Once a non-empty dictionary is saved, list rows
	 * for the pair go to the typed table instead of cp_list_cache.
	 */
	public void saveDict(JSONObject dictObj,String plugin,
			String cacheType) {
		lock.lock();
		try{
			String version = JsonUtils.getString(dictObj, "version", "");
			String columns = JsonUtils.getString(dictObj, "columns", "");
			String isDetail = JsonUtils.getString(dictObj, "isDetail", "");
			String loginRequired = JsonUtils.getString(dictObj, "loginRequired", "");
			String isIncrement = JsonUtils.getString(dictObj, "isIncrement", "");
					
			getDatabase().execSQL(
					"replace into cp_dict(entityId,plugin,cacheType,data,version,isDetail,loginRequired,isIncrement) values(?,?,?,?,?,?,?,?)",
					new Object[] { entityId, plugin, cacheType,
							columns, version, isDetail, loginRequired, isIncrement});
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Delegates to updateExpireByPlugin on the detail table.
	 */
	public void updateDetailExpireByPlugin(long ttl,String plugin, String cacheType) {
		updateExpireByPlugin("cp_detail_cache", ttl, plugin, cacheType);
	}

	public void updateDetailExpireByUniqueRequest(long ttl,
			String uniqueRequest) {
		updateExpireByUniqueRequest("cp_detail_cache", ttl, uniqueRequest);
	}

	/**
	 * Delegates to updateExpireByPlugin on the request master table.
	 */
	public void updateListRequestExpireByPlugin(long ttl, String plugin, String cacheType) {
		updateExpireByPlugin("cp_list_request_mstr", ttl, plugin, cacheType);
	}

	public void updateListRequestExpireByUniqueRequest(long ttl,
			String uniqueRequest) {
		updateExpireByUniqueRequest("cp_list_request_mstr", ttl, uniqueRequest);
	}

	/**
	 * Stores one list response in two steps. First it finds or creates the request master row to
	 * get its req. Then it saves each item and links it at its position in list. If the master row
	 * exists and increUpdate is false, its metadata is refreshed and all its links are deleted, so
	 * the list is rebuilt. If increUpdate is true, the metadata and existing links are kept. An
	 * item whose save returns -1 is skipped, leaving a gap in list_order.
	 */
	public void saveListRequest(String uniqueRequest, String plugin, String cacheType,
			JSONArray list, long ttl, long tick, boolean increUpdate) {
		lock.lock();
		int temporaryYn = temporaryFlag(ttl);
		long expiredTimeStamp = expireTime(ttl);
		try { // 1.更新request表
			int request_seq = 0;
			Cursor csRequest = getDatabase()
					.rawQuery(
							"select req from cp_list_request_mstr where uniqueRequest=?",
							new String[] { String.valueOf(uniqueRequest) });
			if (csRequest != null) {
				if (csRequest.moveToFirst()) {
					request_seq = csRequest.getInt(csRequest
							.getColumnIndex("req"));
					// Deleting the links here, before the items are saved, is what drops items
					// absent from the new response; their content rows stay until a cleanup
					// removes them.
					if (!increUpdate) {
						getDatabase()
								.execSQL("update cp_list_request_mstr set plugin=?,cacheType=?,expire=?,tick=?,temporaryYn=? where uniqueRequest=?",
										new Object[] { plugin, cacheType,
												expiredTimeStamp, tick,
												temporaryYn, uniqueRequest });
						String sqlDelReqDetail = "delete from cp_list_requestd_det where request_seq="
								+ request_seq;
						getDatabase().execSQL(sqlDelReqDetail);
					}
				} else {
					// A new request saved incrementally stores expire 999 and tick 0. Since 999 is
					// below the current epoch seconds, isRequestExpired reports it as expired. The
					// tick of 0 is also passed to every item saved below.
					if (increUpdate) {
						expiredTimeStamp = 999;
						tick = 0;
					}
					getDatabase()
							.execSQL("insert into cp_list_request_mstr (uniqueRequest,entityId,plugin,cacheType,expire,tick,temporaryYn) values(?,?,?,?,?,?,?)",
									new Object[] { uniqueRequest, entityId,
											plugin, cacheType,
											expiredTimeStamp,
											tick, temporaryYn });
					// req is read back by uniqueRequest after the insert so the links can point to
					// it.
					String sql = "select req from cp_list_request_mstr where uniqueRequest=?";
					Cursor csInserted = getDatabase().rawQuery(sql,
							new String[] { String.valueOf(uniqueRequest) });
					if (csInserted != null) {
						if (csInserted.moveToFirst()) {
							request_seq = csInserted.getInt(csInserted
									.getColumnIndex("req"));
						}
						csInserted.close();
					}
				}
				csRequest.close();
			}

			// 2.更新request detail表及内容表
			Log.logDebug(getClass(), "data:"+list);
			// An empty or null list still leaves the master row written.
			if (list != null && list.length() != 0) {
				int length = list.length();
				int i = 0;
				for (i = 0; i < length; i++) {
					int cacheSeq = saveListCache(list.getJSONObject(i), plugin,
							cacheType, tick);
					if (cacheSeq == -1)
						continue;
					String sqlSelReqDetDet = String
							.format("select * from cp_list_requestd_det where request_seq=%1$d and cache_seq=%2$d",
									request_seq, cacheSeq);
					Cursor detCs = getDatabase().rawQuery(sqlSelReqDetDet,
							null);
					if (detCs != null) {
						// An existing link keeps its old list_order, so during incremental updates
						// re-sent items do not move.
						if (!detCs.moveToFirst()) {
							String sqlInsReqDetDet = "insert into cp_list_requestd_det (request_seq,cache_seq,list_order) values(?,?,?)";
							Object[] args = new Object[] { request_seq,
									cacheSeq, i };
							getDatabase().execSQL(sqlInsReqDetDet, args);
						}
						detCs.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			lock.unlock();
		}

	}

	/**
	 * Only the tick changes; expire and the temporary flag are kept.
	 */
	public void updateListRequestTick(long tick, String uniqueRequest) {
		lock.lock();
		try{
			String sql = "update cp_list_request_mstr set tick=" + tick
					+ " where uniqueRequest=?";
			getDatabase().execSQL(sql, new Object[] { String.valueOf(uniqueRequest) });
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}

	/**
	 * 保存更新提醒，每条记录唯一：已存在则更新，否则插入
	 */
	public void saveInform(String pluginId, String cacheType, String param) {
		// The count decides between update and insert, so the method itself adds a row only when
		// none matches the entity, plugin and cache type.
		lock.lock();
		try{
			Cursor c = getDatabase().rawQuery("select count(*) from cp_inform where entityId="+entityId+" and plugin=? and cacheType=?",
					new String[] { String.valueOf(pluginId), String.valueOf(cacheType) });
			if(c!=null){
				if(c.moveToFirst() && c.getInt(0)>0){
					Object[] args = new Object[]{param,entityId,pluginId,cacheType};
					String sql = "update cp_inform set param=? where entityId=? and plugin=? and cacheType=?";
					Log.logDebug(getClass(), "update:"+sql);
					getDatabase().execSQL(sql,args);
				}else{
					Object[] args = new Object[]{entityId,pluginId,cacheType,param};
					String sql = "insert into cp_inform(entityId,plugin,cacheType,param) values(?,?,?,?)";
					Log.logDebug(getClass(), "insert:"+sql);
					getDatabase().execSQL(sql,args);
				}
				c.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Returns one page of the items linked to the request, ordered by list_order, with the same
	 * page and pageSize rules as getCacheList. Items from cp_list_cache get "data" parsed from the
	 * stored JSON array and "key" as a String. Items from a dictionary table come through
	 * loadRows, where the key is an int.
	 */
	public List<Map<String, Object>> getListByRequest(String uniqueRequest, String cacheType, String plugin,
							int page, int pageSize) {
		lock.lock();
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		try {
			String sql = "select req from cp_list_request_mstr where uniqueRequest=?";
			Cursor requestCursor = getDatabase().rawQuery(sql,
					new String[] { String.valueOf(uniqueRequest) });
			int requestSeq = 0;
			if (requestCursor != null) {
				if (requestCursor.moveToFirst()) {
					requestSeq = requestCursor.getInt(requestCursor.getColumnIndex("req"));
				} else {
					// -1 is used in the joins below when no master row exists for uniqueRequest.
					requestSeq = -1;
				}
				requestCursor.close();
			}

			// May create the dictionary table as a side effect, so the join below does not query a
			// missing table.
			String tableName = ensureListTable(cacheType, plugin);
			if (TextUtils.isEmpty(tableName)) {
				String listSql = "select cp_list_cache.* from cp_list_cache ,cp_list_requestd_det where cp_list_cache.entityId="
						+ entityId
						+ " and cache_seq=cp_list_cache.seq and request_seq=%1$d order by list_order limit %2$d offset %3$d";
				listSql = String.format(listSql, requestSeq, pageSize, page * pageSize);
				if(pageSize==0){
					sql = "select cp_list_cache.* from cp_list_cache ,cp_list_requestd_det where cp_list_cache.entityId="
							+ entityId
							+ " and cache_seq=cp_list_cache.seq and request_seq=%1$d order by list_order ";
					listSql = String.format(sql, requestSeq);
				}
				Cursor c = getDatabase().rawQuery(listSql, null);
				if (c != null) {
					try {
					if (c.moveToFirst()) {
						do {
							Map<String,Object> item = new HashMap<String, Object>();
							List<Object> map = new ArrayList<Object>();
							JSONArray arr = new JSONArray(c.getString(c.getColumnIndex("data")));
							for(int i=0;i<arr.length();i++){
								map.add(arr.get(i));
							}
							item.put("data",map);
							item.put("key",c.getString(c.getColumnIndex("key")));

							result.add(item);
						} while (c.moveToNext());
					}
					} finally {
						c.close();
					}
				}
			} else {
				// In dictionary tables the link's cache_seq holds the item key, which matches what
				// saveListCache returns in that mode.
				String sqlFormat = "select %1$s.* from %2$s,cp_list_requestd_det where %3$s.entityId=%4$d and cache_seq=%5$s.key and request_seq=%6$d order by list_order limit %7$d offset %8$d";
				sql = String.format(sqlFormat, tableName, tableName, tableName,
						entityId, tableName, requestSeq, pageSize, page
								* pageSize);
				if(pageSize==0)
					sql = String.format("select %1$s.* from %2$s,cp_list_requestd_det where %3$s.entityId=%4$d and cache_seq=%5$s.key and request_seq=%6$d order by list_order ", tableName, tableName, tableName,entityId, tableName, requestSeq);
				Log.logDebug(getClass(), sql);

				loadRows(sql,cacheType,plugin,result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		return result;
	}

	/**
	 * Prunes temporary requests whose expire is more than 1200 seconds (20 minutes) in the past.
	 * Example: expire 1000 is deleted at now 2300 (cutoff 1100) but kept at now 2100 (cutoff 900).
	 * For each request it removes content rows that no other request links, then its links, then
	 * the master row. Content goes first because the subqueries read the links.
	 */
	public void deleteExpiredRequests() {
		lock.lock();
		long now = System.currentTimeMillis() / 1000;
		long expireTime = now - 20 * 60;
		String sql = "select req,entityId, plugin, cacheType from cp_list_request_mstr where temporaryYn=1 and expire<"
				+ expireTime;
		try{
			Cursor cs = getDatabase().rawQuery(sql, null);

			if (cs != null) {
				while (cs.moveToNext()) {
					int req = cs.getInt(cs.getColumnIndex("req"));
					// The row's own entity is used here; this local shadows the static field for
					// the deletes below.
					int entityId = cs.getInt(cs.getColumnIndex("entityId"));
					String plugin = cs.getString(cs.getColumnIndex("plugin"));
					String cacheType = cs.getString(cs.getColumnIndex("cacheType"));

					String listCache = ensureListTable(cacheType, plugin);
					if (listCache == null) {
						String sqlDel = String
								.format("delete from cp_list_cache"
										+ " where entityId=%1$d and plugin=? and cacheType=?"
										+ " and seq in (select cache_seq from cp_list_requestd_det"
										+ " where request_seq=%2$d and cache_seq not in"
										+ " (select cache_seq from cp_list_requestd_det where request_seq!=%2$d))",
										entityId, req);
						getDatabase().execSQL(sqlDel,
								new Object[] { String.valueOf(plugin), String.valueOf(cacheType) });
					} else {
						// Keys still linked by another request of the same plugin and cache type
						// are kept.
						String sqlDel = "delete from %1$s where entityid=%2$d and key in"
								+ " (select cache_seq from cp_list_requestd_det where request_seq=%3$d and cache_seq not in"
								+ " (select cache_seq from cp_list_requestd_det,cp_list_request_mstr where request_seq=cp_list_request_mstr.req and request_seq!=%3$d and plugin=? and cacheType=?)"
								+ ")";
						sqlDel = String.format(sqlDel, listCache, entityId, req);
						getDatabase().execSQL(sqlDel,
								new Object[] { String.valueOf(plugin), String.valueOf(cacheType) });
					}
					sql = "delete from cp_list_requestd_det where request_seq=%1$d";
					sql = String.format(sql, req);
					getDatabase().execSQL(sql);

					sql = "delete from cp_list_request_mstr where req=%1$d";
					sql = String.format(sql, req);
					getDatabase().execSQL(sql);
				}
				cs.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}

	/**
	 * 从cp_inform表中删除记录
	 */
	public void deleteInform(String pluginId, String cacheType) {
		lock.lock();
		try{
			String sql = "delete from cp_inform where entityId=? and plugin=? and cacheType=?";
			Log.logDebug(getClass(), "delete:"+sql);
			Object[] args = new Object[]{entityId,pluginId,cacheType};
			getDatabase().execSQL(sql,args);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}

	/**
	 * arr is a JSON array of keys; each becomes a bound placeholder. Example: "[3,7]" gives "?,?"
	 * with args 3 and 7. The links from the named request are removed first, then the content
	 * rows.
	 */
	public void deleteListCacheKeys(String arr, String request, String cacheType, String plugin) {
		lock.lock();
		try{
			String listCache = ensureListTable(cacheType, plugin);

			// bind each key of the array as a parameter of the key list
			JSONArray keys = new JSONArray(arr);
			StringBuilder holders = new StringBuilder();
			Object[] keyArgs = new Object[keys.length()];
			for (int i = 0; i < keys.length(); i++) {
				holders.append(i == 0 ? "?" : ",?");
				keyArgs[i] = keys.get(i);
			}
			String delArrStr = holders.toString();
			if (!TextUtils.isEmpty(listCache)) {

				String sql = "delete from cp_list_requestd_det where"
						+ " request_seq=(select req from cp_list_request_mstr"
						+ " where uniqueRequest=?)"
						+ " and cache_seq in (%1$s)";
				sql = String.format(sql, delArrStr);
				// Argument order follows placeholder order: the uniqueRequest first, then the
				// keys.
				getDatabase().execSQL(sql, concatArgs(new Object[] { String.valueOf(request) }, keyArgs));

				sql = "delete from "
						+ listCache
						+ " where entityId=%1$d and key in (%2$s) ";
				sql = String.format(sql, entityId, delArrStr);
				getDatabase().execSQL(sql, keyArgs);
			} else {
				String sql = "delete from cp_list_requestd_det where"
						+ " request_seq=(select req from cp_list_request_mstr where uniqueRequest=?) "
						+ "and cache_seq in (select seq from cp_list_cache where entityId=%1$d and plugin=? and cacheType=? and key in (%2$s))";
				sql = String.format(sql, entityId, delArrStr);
				getDatabase().execSQL(sql, concatArgs(new Object[] { String.valueOf(request),
						String.valueOf(plugin), String.valueOf(cacheType) }, keyArgs));

				sql = "delete from cp_list_cache where entityId=%1$d"
						+ " and key in (%2$s) and plugin=? and cacheType=? ";
				sql = String.format(sql, entityId, delArrStr);
				// Here the keys come before plugin and cache type because "key in (...)" appears
				// earlier in the statement.
				getDatabase().execSQL(sql, concatArgs(keyArgs,
						new Object[] { String.valueOf(plugin), String.valueOf(cacheType) }));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Example: head ["r"] and tail [3,7] give ["r",3,7].
	 */
	private static Object[] concatArgs(Object[] head, Object[] tail) {
		Object[] all = new Object[head.length + tail.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(tail, 0, all, head.length, tail.length);
		return all;
	}

	/**
	 * For each distinct entity, plugin and cache type that still has a request master row, deletes
	 * content rows that no request of that triple links. Pairs with no master row left are not
	 * visited.
	 */
	public void cleanupOrphanCache() {
		lock.lock();
		try{
			String sql = "select distinct entityId,plugin,cacheType from cp_list_request_mstr";
			Cursor cs = getDatabase().rawQuery(sql, null);
			if (cs != null) {
				while (cs.moveToNext()) {
					int entityId = cs.getInt(cs.getColumnIndex("entityId"));
					String plugin = cs.getString(cs.getColumnIndex("plugin"));
					String cacheType = cs.getString(cs.getColumnIndex("cacheType"));

					String deleteSql = "";
					String listCache = ensureListTable(cacheType, plugin);
					if (listCache == null) {
						deleteSql = "delete from cp_list_cache"
								+ " where entityId=%1$d and plugin=? and cacheType=?"
								+ " and seq not in (select cache_seq from cp_list_requestd_det,cp_list_request_mstr"
								+ " where entityId=%2$d and request_seq=cp_list_request_mstr.req and plugin=? and cacheType=?)";
						deleteSql = String.format(deleteSql, entityId, entityId);
						getDatabase().execSQL(deleteSql, new Object[] { String.valueOf(plugin),
								String.valueOf(cacheType), String.valueOf(plugin), String.valueOf(cacheType) });
					} else {
						deleteSql = String
								.format("delete from %1$s where entityId=%2$d and key not in"
										+ " (select cache_seq from cp_list_requestd_det,cp_list_request_mstr"
										+ " where entityId=%3$d and request_seq=cp_list_request_mstr.req and plugin=? and cacheType=?)",
										listCache, entityId, entityId);
						getDatabase().execSQL(deleteSql,
								new Object[] { String.valueOf(plugin), String.valueOf(cacheType) });
					}
				}
				cs.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Looks up by uniqueRequest only; the plugin, cache type and key path of queryDetailField is
	 * not used.
	 */
	public String getDetailValue(String field, String uniqueRequest) {
		return queryDetailField(field ,uniqueRequest, null, null, 0);
	}
	
	/**
	 * field is inserted as a column name and read back by the same name. A non-null uniqueRequest
	 * takes precedence over plugin, cache type and key. The result is "" when no row matches or on
	 * any error.
	 */
	public String queryDetailField(String field,
			String uniqueRequest, String plugin, String cacheType, int key){
		lock.lock();
		String value = "";
		try{
			String sql = null;
			String[] args = null;
			if(uniqueRequest!=null){
				sql = "select "+field+" from cp_detail_cache where uniqueRequest=?";
				args = new String[] { uniqueRequest };
			}else{
				sql = "select "+field+" from cp_detail_cache where entityId=" + entityId +" and plugin=? and cacheType=? and key=" +key;
				args = new String[] { String.valueOf(plugin), String.valueOf(cacheType) };
			}
			Cursor c = getDatabase().rawQuery(sql, args);
			if(c!=null){
				if(c.moveToFirst()){
					value = c.getString(c.getColumnIndex(field));
				}
				c.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		return value;
	}

	/**
	 * Runs in two locked phases. The first removes detail rows. The second removes links before
	 * masters, because the link delete selects request ids from the masters. It then empties the
	 * shared rows and the entity's rows in the dictionary table, dropping that table once no
	 * entity has rows left in it.
	 */
	public void clearPluginCache(String cacheType,String plugin) {
		lock.lock();
		try {
			String sql = "delete from cp_detail_cache"
					+ " where entityId=%1$d and plugin=? and cacheType=?";
			sql = String.format(sql, entityId);
			getDatabase().execSQL(sql,
					new Object[] { String.valueOf(plugin), String.valueOf(cacheType) });
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		
		lock.lock();
		try{
			String delSql = "delete from cp_list_requestd_det"
					+ " where request_seq in"
					+ " (select req from cp_list_request_mstr"
					+ " where entityId=%1$d and plugin=? and cacheType=?)";
			delSql = String.format(delSql, entityId);
			getDatabase().execSQL(delSql,
					new Object[] { String.valueOf(plugin), String.valueOf(cacheType) });

			delSql = "delete from cp_list_request_mstr"
					+ " where entityId=%1$d and plugin=? and cacheType=?";
			delSql = String.format(delSql, entityId);
			getDatabase().execSQL(delSql,
					new Object[] { String.valueOf(plugin), String.valueOf(cacheType) });

			delSql = "delete from cp_list_cache where entityId=%1$d"
					+ " and plugin=? and cacheType=?";
			delSql = String.format(delSql, entityId);
			getDatabase().execSQL(delSql,
					new Object[] { String.valueOf(plugin), String.valueOf(cacheType) });
			
			String tableName = getTableName(cacheType,plugin);
			if(DatabaseHelper.hasTable(getDatabase(), tableName)){
				delSql = "delete from "+tableName+" where entityId="+entityId+"";
				getDatabase().execSQL(delSql);
				
				String sql = "select count(*) from "+tableName;
				Cursor c = getDatabase().rawQuery(sql, null);
				if(c!=null){
					if(c.moveToFirst()){
						int count = c.getInt(0);
						if(count==0){
							delSql = "drop table if exists %1$s ";
							delSql = String.format(delSql, tableName);
							getDatabase().execSQL(delSql);
						}
					}
					c.close();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}

	/**
	 * field is inserted as a column name. The result is "" when no dictionary row exists or on
	 * error.
	 */
	public String getDictField(String field, String cacheType, String plugin){
		lock.lock();
		String value = "";
		try{
			String sql = "select " +field +" from cp_dict where entityId=" +entityId + " and plugin=?" +
					" and cacheType=?";
			Cursor c = getDatabase().rawQuery(sql,
					new String[] { String.valueOf(plugin), String.valueOf(cacheType) });
			if(c!=null){
				if(c.moveToFirst()){
					value = c.getString(c.getColumnIndex(field));
				}
				c.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		return value;
	}
	
	/**
	 * null means no dictionary, so callers use the shared table. An unparsable value yields an
	 * empty array instead, so ensureListTable builds a table with only the fixed columns.
	 */
	public JSONArray getDictColumns(String cacheType, String plugin){
		String value = getDictField("data", cacheType, plugin);
		if(TextUtils.isEmpty(value)){
			return null;
		}
		Log.logDebug(CacheStore.class, "dict:"+value);
		try {
			return new JSONArray(value);
		} catch (JSONException e) {
			e.printStackTrace();
			return new JSONArray();
		}
	}
	
	/**
	 * True when at least one detail row has this uniqueRequest; errors yield false.
	 */
	public boolean hasDetailCache(String uniqueRequest){
		lock.lock();
		boolean has = false;
		try{
			String sql = "select count(*) from cp_detail_cache where uniqueRequest=?";
			Cursor c = getDatabase().rawQuery(sql, new String[] { String.valueOf(uniqueRequest) });
			if(c!=null){
				if(c.moveToFirst()){
					int count = c.getInt(0);
					if(count>0){
						has = true;
					}
				}
				c.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		return has;
	}
	
	/**
	 * True when a request master row exists for uniqueRequest; errors yield false.
	 */
	public boolean hasListRequest(String uniqueRequest){
		lock.lock();
		boolean has = false;
		try{
			String sql = "select count(*) from cp_list_request_mstr where uniqueRequest=?";
			Cursor c = getDatabase().rawQuery(sql, new String[] { String.valueOf(uniqueRequest) });
			Log.logDebug(getClass(), "sql:"+sql);
			if(c!=null){
				if(c.moveToFirst()){
					int count = c.getInt(0);
					if(count>0) has = true;
				}
				c.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		return has;
	}
	
	/**
	 * ttl is in seconds. Example: at epoch second 1000, ttl 300 gives 1300.
	 */
	public long expireTime(long ttl){
		return System.currentTimeMillis() / 1000 + ttl;
	}
	
	/**
	 * Map keys are "Plugin", "cacheType" and "Param" with that exact capitalization, which callers
	 * must match.
	 */
	public List<Map<String,Object>> getInforms(){
		lock.lock();
		List<Map<String,Object>> result = new ArrayList<Map<String, Object>>();
		try{
			String sql = "select * from cp_inform where entityId="+entityId;
			Cursor c = getDatabase().rawQuery(sql, null);
			if(c!=null){
				if(c.moveToFirst()){
					do{
						Map<String,Object> item = new HashMap<String, Object>();
						item.put("Plugin", c.getString(c.getColumnIndex("plugin")));
						item.put("cacheType", c.getString(c.getColumnIndex("cacheType")));
						item.put("Param", c.getString(c.getColumnIndex("param")));
						result.add(item);
					}while(c.moveToNext());
				}
				c.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		
		return result;
	}

	/**
	 * field is formatted into the SQL as a column name and read back as a string. The result is ""
	 * when the request is missing or on error.
	 */
	public String getRequestField(String field, String uniqueRequest){
		lock.lock();
		String value = "";
		try{
			String sql = String.format("select %1$s from cp_list_request_mstr" +
					" where uniqueRequest=? ",
					field);
			Log.logDebug(getClass(), sql);
			
			Cursor c = getDatabase().rawQuery(sql, new String[] { String.valueOf(uniqueRequest) });
			if(c!=null){
				if(c.moveToFirst()){
					value = c.getString(c.getColumnIndex(field));
				}
				c.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		return value;
	}
	
	/**
	 * Missing, unparsable or non-future expire values count as expired. Example: expire 1300 is
	 * not expired at second 1299 but is expired at 1300.
	 */
	public boolean isRequestExpired(String uniqueRequest){
		String expire = getRequestField("expire", uniqueRequest);
		if(!TextUtils.isEmpty(expire)){
			try{
				long time = Long.valueOf(expire);
				if(time>(System.currentTimeMillis() / 1000)) return false;
			}catch(Exception e){
			}
		}
		return true;
	}
	
	/**
	 * ttl 599 gives 1 and ttl 600 gives 0. Only rows flagged 1 are pruned by
	 * deleteExpiredRequests.
	 */
	public int temporaryFlag(long ttl) {
		return ttl < 600 ? 1 : 0;
	}
	
}
