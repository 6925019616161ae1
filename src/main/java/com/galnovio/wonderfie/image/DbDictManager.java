/*
 * Keeps app tables in step with JSON schema descriptions. syncTables takes an array of objects
 * carrying tableName, version and columns, where each column is an array of name, type and
 * default, or of "primary key" and the key column list. table_dict stores each table's last
 * applied columns JSON and version, and a table is migrated only when it has no row there or the
 * incoming version is higher. migrateTable creates a missing table or diffs the new columns
 * against the stored ones, adding columns with ALTER TABLE and rebuilding the table when the
 * primary key changes.
 */
package com.galnovio.wonderfie.image;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbDictManager {

    /**
     * Taken from DatabaseHelper on first construction; reset() clears it together with the
     * singleton.
     */
    private SQLiteDatabase database;
    private static DbDictManager instance;


    private DbDictManager() {
        if (database == null) {
            database = DatabaseHelper.getInstance().getDatabase();
        }

        // The bookkeeping tables are created only when absent, so building the singleton again
        // after reset() leaves their rows in place.
        if (!DatabaseHelper.hasTable(database, "table_dict")) {
            StringBuffer sb = new StringBuffer();
            sb.append("CREATE TABLE ").append("table_dict").append(" (");
            sb.append("tableName varchar not null default '',");
            sb.append("data text not null default '',");
            sb.append("version int not null default 0,");
            sb.append("primary key(tableName));");
            database.execSQL(sb.toString());
        }
        if (!DatabaseHelper.hasTable(database, "index_dict")) {
            StringBuffer sb = new StringBuffer();
            sb.append("CREATE TABLE ").append("index_dict").append(" (");
            sb.append("indexName varchar not null default '',");
            sb.append("tableName varchar not null default '',");
            sb.append("columns varchar not null default '',");
            sb.append("version int not null default 0,");
            sb.append("primary key(tableName));");
            database.execSQL(sb.toString());
        }
    }


    /**
     * Turns a JSON array of arrays into nested string lists, e.g. [["id","integer","0"],["primary
     * key","id"]] becomes a list of three strings and a list of two; null gives an empty list, and
     * an element that is not an array throws JSONException.
     */
    private List<List<String>> parseColumns(JSONArray colArray) throws JSONException{
        List<List<String>> colList = new ArrayList<List<String>>();
        if (colArray != null) {
            int len = colArray.length();
            for (int i=0;i<len;++i) {
                JSONArray sub = colArray.getJSONArray(i);
                List<String> subList = new ArrayList<String>();
                for (int j=0, sublen=sub.length();j<sublen;++j) {
                    subList.add(sub.getString(j));
                }
                colList.add(subList);
            }
        }

        return colList;
    }

    private void migrateTable(String tableName, List<List<String>> colArray) {

        // A table that does not exist yet is simply created from the new columns, with no diff,
        // even if table_dict already has a row for it.
        if(!DatabaseHelper.hasTable(database, tableName)) {
            //create table
            createTable(tableName, colArray);
            return;
        }

        // If table_dict has no row or its data fails to parse, oldArray stays empty and every new
        // column other than a primary key entry counts as added.
        List<List<String>> oldArray = new ArrayList<List<String>>();
        //get old column array
        StringBuffer sb = new StringBuffer();
        sb.append("select data from table_dict where tableName=?");
        try {
            Cursor cursor = database.rawQuery(sb.toString(), new String[]{String.valueOf(tableName)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String data = cursor.getString(0);
                    oldArray = parseColumns(new JSONArray(data));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //compare column array by the old one
        List<List<String>> addedList = new ArrayList<List<String>>();
        List<List<String>> updateList = new ArrayList<List<String>>();
        List<List<String>> removedList = new ArrayList<List<String>>();
        // A column whose name matches but whose entry 1 differs goes to updateList. A name not
        // found in the stored list goes to addedList, except a "primary key" entry, which goes to
        // updateList.
        for (int i=0;i<colArray.size();++i) {
            boolean needAdded = true;
            for (int j=0;j<oldArray.size();++j) {
                if (colArray.get(i).get(0).equals(oldArray.get(j).get(0))) {
                    needAdded = false;
                    //compare type when the column exists
                    //if not equal, mark the column for update
                    if (!colArray.get(i).get(1).equals(oldArray.get(j).get(1))) {
                        updateList.add(colArray.get(i));
                    }
                    break;
                }
            }
            if (needAdded && colArray.get(i).get(0).trim().equals("primary key")) {
                updateList.add(colArray.get(i));
            } else if (needAdded) {
                addedList.add(colArray.get(i));
            }
        }
        // Stored columns whose name no longer appears in the new list are collected in
        // removedList.
        for (int i=0;i<oldArray.size();++i) {
            boolean needRemoved = true;
            for (int j=0;j<colArray.size();++j) {
                if (oldArray.get(i).get(0).equals(colArray.get(j).get(0))) {
                    needRemoved = false;
                    break;
                }
            }
            if (needRemoved) {
                removedList.add(oldArray.get(i));
            }
        }

        // Only a changed or newly added "primary key" entry rebuilds the table: rename it to a temp
        // name, create it again from the columns it already had, copy the non-key columns back,
        // then drop the temp. Other type changes are not applied.
        if (updateList.size() > 0) {
            //need to replace the old column
            for (int j=0;j<updateList.size();++j) {
                if (updateList.get(j).get(0).trim().equals("primary key")) {
                    //replace old table
                    List<List<String>> outList = new ArrayList<List<String>>();
                    StringBuffer tempSql = new StringBuffer();
                    // The rebuilt table takes the new column list minus the columns being added,
                    // so its columns are the ones the renamed table already has; tempSql gets
                    // their names, skipping the key entry, e.g. ",id,name" before the leading
                    // comma is cut.
                    for (int i=0;i<colArray.size();++i) {
                        if (addedList.contains(colArray.get(i))) {
                            continue;
                        }
                        outList.add(colArray.get(i));
                        if (!colArray.get(i).get(0).equalsIgnoreCase("primary key")) {
                            tempSql.append(",");
                            tempSql.append(colArray.get(i).get(0));
                        }
                    }
                    // Removing the first character drops the leading comma; this needs at least
                    // one non-key column in outList.
                    tempSql.deleteCharAt(0);
                    Random ran = new Random();
                    // A random suffix from 0 to 999998 names the temporary table.
                    String tempTableName = "DbDictTemp" + ran.nextInt(999999);
                    StringBuffer replaceSql = new StringBuffer();
                    //rename old table
                    replaceSql.append("alter table "+tableName+" rename to "+tempTableName);
                    database.execSQL(replaceSql.toString());
                    //create new table
                    createTable(tableName, outList);
                    //copy data from old table
                    replaceSql.setLength(0);
                    // INSERT ... SELECT copies by position, which lines up because outList and
                    // tempSql list the same columns in the same order.
                    replaceSql.append("insert into "+tableName+" select "+tempSql.toString()+" from "+tempTableName);
                    database.execSQL(replaceSql.toString());
                    //drop temp table
                    replaceSql.setLength(0);
                    replaceSql.append("drop table "+tempTableName);
                    database.execSQL(replaceSql.toString());
                }
            }
        }

        // alter sql
        if (addedList.size() > 0) {
            // Each added column is appended with ALTER TABLE ADD as NOT NULL with entry 2 as its
            // default, so a new column needs all three entries.
            for (int k=0;k<addedList.size();++k) {
                StringBuffer alterStr = new StringBuffer();
                if (addedList.get(k).get(0).trim().equals("primary key")) {
                    alterStr.append("alter table "+tableName+" add primary key(");
                    alterStr.append(addedList.get(k).get(1)+")");
                    database.execSQL(alterStr.toString());
                } else {
                    alterStr.append("alter table "+tableName+" add ");
                    alterStr.append(addedList.get(k).get(0)+" ");
                    alterStr.append(addedList.get(k).get(1)+" ");
                    alterStr.append(" not null default "+addedList.get(k).get(2));
                    database.execSQL(alterStr.toString());
                }
            }
        }
    }

    /**
     * Applies one table descriptor; every failure, including bad JSON, is printed and swallowed so
     * the caller can go on with the next table.
     */
    private void syncTableVersion(String tableInfo) {
        try {
            JSONObject json = new JSONObject(tableInfo);
            String tableName = JsonUtils.getString(json, "tableName", null);
            String version = JsonUtils.getString(json, "version", null);
            JSONArray colArray = JsonUtils.getJsonArray(json, "columns");
            // The raw JSON text of the columns is what gets stored in table_dict.data and is later
            // reread by migrateTable.
            String colArrayStr = JsonUtils.getString(json, "columns", null);
            List<List<String>> colList = parseColumns(colArray);

            //compare with this database table version
            StringBuffer sb = new StringBuffer();
            sb.append("select version from table_dict where tableName=?");

            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sb.toString(), new String[]{String.valueOf(tableName)});
                if (cursor != null) {
                    // With no table_dict row, the table is migrated first (which creates it when
                    // it is missing), then its columns and version are recorded.
                    if (cursor.getCount() == 0) {//当前表中没有数据,插入一条新的数据
                    	Log.logWarning(getClass(), "1111");
                        migrateTable(tableName, colList);
                        // insert new row
                        sb.setLength(0);
                        sb.append("insert into table_dict(tableName,data,version) values(?,?,?)");
                        database.execSQL(sb.toString(), new Object[]{tableName, colArrayStr, version});
                    } else if(cursor.moveToFirst()) {//当前表中存在数据,比较该表的version,如果新的version比较大才更改
                        // Versions compare as integers, e.g. stored 2 with incoming "3" migrates
                        // and updates the row, while "2" or "1" does nothing; a missing or
                        // non-numeric version throws and is only printed.
                        if(cursor.getInt(0) < Integer.valueOf(version)) {
                            migrateTable(tableName, colList);
                            // update exist row
                            sb.setLength(0);
                            sb.append("update table_dict set data=?,version=? where tableName=?");
                            database.execSQL(sb.toString(), new Object[]{colArrayStr, version, tableName});
                        }
                    }

                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the cursor when an exception skipped the close above.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one CREATE TABLE statement; an empty column list creates nothing.
     */
    private void createTable(String tableName, List<List<String>> colArray) {

        if (colArray.size() == 0) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE " + tableName + " (");
        for (int i=0;i<colArray.size();++i) {
            // A "primary key" entry becomes a table constraint over entry 1, e.g. ["primary
            // key","a,b"] gives primary key(a,b).
            if (colArray.get(i).get(0).trim().equals("primary key")) {
                sb.append(new StringBuilder(" primary key(").append(colArray.get(i).get(1).toString()).append(")").toString());
                continue;
            }
            // A type of AUTOINCREMENT, in any case, makes the column an integer PRIMARY KEY and
            // ignores any default; other columns need a default in entry 2.
            if (colArray.get(i).get(1).toUpperCase().equals("AUTOINCREMENT")) {
                sb.append(colArray.get(i).get(0).toString());
                sb.append(" ");
                sb.append(" integer PRIMARY KEY ");
            }else{
                sb.append(colArray.get(i).get(0).toString());
                sb.append(" ");
                sb.append(colArray.get(i).get(1).toString());
                sb.append(" not null default ");
                sb.append(colArray.get(i).get(2).toString());
            }
            // A separator goes after every column but the last.
            if (i != colArray.size()-1) {
                sb.append(",");
            }
        }
        sb.append(");");
        database.execSQL(sb.toString());
    }

    /**
     * Lazily built singleton; the first call creates the bookkeeping tables.
     */
    public static DbDictManager getInstance() {
        if (instance == null) {
            instance = new DbDictManager();
        }

        return instance;
    }

    /**
     * Drops the cached database and singleton, so the next getInstance() builds a fresh instance
     * and fetches the database from DatabaseHelper again.
     */
    public void reset() {
        database = null;
        instance = null;
    }


    public void syncTables(String tableInfoArray) {
        try {
            // Null or empty input syncs nothing.
            if (TextUtils.isEmpty(tableInfoArray)) {
                return;
            }
            JSONArray jsonArray = new JSONArray(tableInfoArray);
            for (int i=0, len=jsonArray.length();i<len;++i) {
                // Each element is passed as its JSON text; a failure in one table is handled
                // inside syncTableVersion, so the loop goes on to the rest.
                syncTableVersion(jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
