/*
 * Builds the preset books from the home_localbook asset once and keeps them in static lists shared
 * by all instances. Each JSON entry becomes an offline, non-public MyBook whose pictures are
 * drawable resource ids, indexed by seq in bookById. Config lists of seqs pick which books are
 * local and which go on the home screen. getVisibleBooks also drops the seqs the user deleted,
 * which are kept in the book_preset preferences.
 */
package com.galnovio.wonderfie.book.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalBookCache {
    private static ArrayList<MyBook> allBooks = new ArrayList<MyBook>();
    private static ArrayList<MyBook> localBooks = new ArrayList<MyBook>();
    private static ArrayList<MyBook> homeBooks = new ArrayList<MyBook>();
    /**
     * Serves as the loaded flag: it is null until loadLocalBooks runs and is set before parsing.
     * The asset is therefore read only once, even if parsing fails partway, and the books read
     * before the failure are kept.
     */
    private static SparseArray<MyBook> bookById;

    /**
     * Synchronized on the class so that concurrent first calls cannot both parse and add the books
     * twice.
     */
    protected synchronized static void loadLocalBooks() {
        if (bookById == null) {
            bookById = new SparseArray<MyBook>();
            String localBookJson = AssetReader.readAsset("home_localbook");
            // Both settings hold comma-separated seqs compared as text; for example, "1,3" puts
            // books 1 and 3 in that list.
            List<String> config = Arrays.asList(ConfigManager.getInstance()
                    .getString("WonderfieBook", "myLocalBook").split(","));
            List<String> homeConfig = Arrays.asList(ConfigManager.getInstance()
                    .getString("WonderfieBook", "homeLocalBook").split(","));
            try {
                JSONArray localBooks = new JSONArray(localBookJson);
                for (int i = 0, count = localBooks.length(); i < count; i++) {
                    JSONObject jo = localBooks.getJSONObject(i);
                    int seq = jo.getInt("seq");
                    MyBook book = new MyBook();
                    book.setBookId(seq);
                    book.setTitle(WFApp.getInstance().getLocalizedString(jo.getString("name")));
                    // frontPic holds the front picture's drawable resource id as text, and the page
                    // list holds image resource ids.
                    book.setFrontPic(String.valueOf(WFApp.getInstance().getResourceId("drawable", jo.getString("front_pic"))));
                    JSONArray imgArray = new JSONArray();
                    JSONArray images = jo.getJSONArray("images");
                    for (int j = 0, length = images.length(); j < length; j++) {
                        String imgName = images.getString(j);
                        imgArray.put(WFApp.getInstance().getResourceId("drawable", imgName));
                    }
                    book.setPageList(imgArray);
                    book.setPublicAllowed(false);
                    book.setOffline(true);

                    bookById.put(seq, book);
                    LocalBookCache.allBooks.add(book);
                    if (config.contains(String.valueOf(seq))) {
                        LocalBookCache.localBooks.add(book);
                    }
                    if (homeConfig.contains(String.valueOf(seq))) {
                        homeBooks.add(book);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Without a configured subset every preset book is used.
            if (localBooks.size() == 0) {
                localBooks = new ArrayList<MyBook>(allBooks);
            }
            if (homeBooks.size() == 0) {
                homeBooks = new ArrayList<MyBook>(allBooks);
            }
        }
    }

    /**
     * Returns the shared static list itself, so a caller's changes are seen everywhere the cache
     * is used.
     */
    public ArrayList<MyBook> getBooks() {
        loadLocalBooks();
        return allBooks;
    }

    public MyBook getBook(int id) {
        loadLocalBooks();
        // SparseArray returns null for a seq that is not a preset book.
        return bookById.get(id);
    }

    public ArrayList<MyBook> getVisibleBooks() {
        loadLocalBooks();
        List list = null;
        if (localBooks != null) {
            SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("book_preset", Context.MODE_PRIVATE);
            // With "deleted" set to "2,5", books 2 and 5 are left out; each entry is parsed with a
            // default of 0.
            String deleted = prefs.getString("deleted", "");
            String[] array = deleted.split(",");
            if (array.length > 0) {
                // Seqs of the preset books the user has deleted.
                list = new ArrayList();
                for (String nbr : array) {
                    list.add(JsonUtils.parseInt(nbr, 0));
                }
            }

            if (list == null) {
                // Without a deleted list, all local books are returned in a new list, so callers
                // don't change the cached one.
                list = new ArrayList<MyBook>(localBooks);
            } else {
                List<MyBook> temp = new ArrayList<MyBook>();
                for (MyBook book : localBooks) {
                    if (!list.contains(book.getBookId())) {
                        temp.add(book);
                    }
                }
                list = temp;
            }
        }
        return (ArrayList<MyBook>) list;
    }
}
