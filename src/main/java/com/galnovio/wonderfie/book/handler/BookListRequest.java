/*
 * Runs book-library work on the loader's background path, picked by the integer id passed to
 * createResult. It can merge fresh book fields into an existing list, load the library for a tag
 * or a combined view, delete books, replace or add tag membership, and set public visibility. Each
 * case reads its input from options.getPayload() in its own shape (a Map, an Integer or a List)
 * and returns a LoadResult, or null for an unknown id. The work goes through BookDatabase,
 * BookTagStore, LocalBookCache, shared preferences, BookSync and a gateway request.
 */
package com.galnovio.wonderfie.book.handler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.store.BookTagStore;
import com.galnovio.wonderfie.book.store.LocalBookCache;
import com.galnovio.wonderfie.book.store.MyBookDb;
import com.galnovio.wonderfie.book.sync.BookSync;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 新增书籍至标签下
 * 从标签中删除书籍
 * 删除书籍
 * 读取书库列表
 * 读取更多的书库列表
 * 读取标签下的书库列表
 * 设置书籍公开状态
 */
public class BookListRequest extends AsyncLoader {
    public BookListRequest(Activity activity) {
        super(activity);
    }

    /**
     * Callers must pass the payload type each case casts to, otherwise a ClassCastException or an
     * unboxing NullPointerException is thrown. Only the 2015040801 case catches exceptions, and
     * only inside its try block.
     */
    @Override
    public LoadResult createResult(int id, LoadOptions options) {
        LoadResult result = null;

        switch (id) {
            case 2014111901:
                result = new LoadResult();
                // The payload map must hold "list", whose objects are updated in place, and
                // "books", the fresh copies; "books" must be an ArrayList because of the cast.
                Map<String, Object> map = (Map<String, Object>) options.getPayload();
                List<MyBook> originList = (List<MyBook>) map.get("list");
                ArrayList<MyBook> moreList = (ArrayList<MyBook>) map.get("books");

                // For each fresh book, the original list is scanned and every field is copied onto
                // the first non-null entry with the same book id, then that scan stops. Fresh
                // books with no match are not added, and null fresh entries copy nothing. Example:
                // origin [id 3, id 7] and books [id 7, title "B"] leave the list size at 2, and
                // only the second object gets title "B".
                int curSize = moreList.size();
                int originSize = originList.size();
                BookDatabase bookDb = new BookDatabase();
                for (int j = 0; j < curSize; j++) {
                    MyBook cur = moreList.get(j);
                    for (int k = 0; k < originSize; k++) {
                        MyBook b = originList.get(k);
                        if (b == null) {
                            continue;
                        }
                        //更新相应的字段值
                        if (cur != null && cur.getBookId() == b.getBookId()) {
                            b.setPageCount(cur.getPageCount());
                            b.setConfigJson(cur.getConfigJson());
                            b.setCoverPath(cur.getCoverPath());
                            b.setAttaches(cur.getAttaches());
                            b.setStatus(cur.getStatus());
                            b.setOffline(cur.isOffline());
                            b.setDownloaded(cur.isDownloaded());
                            b.setFrontPic(cur.getFrontPic());
                            b.setPageList(cur.getPageList());
                            b.setMemberSeq(cur.getMemberSeq());
                            b.setTitle(cur.getTitle());
                            b.setNbr(cur.getNbr());
                            b.setBookId(cur.getBookId());
                            b.setThumbnail(cur.getThumbnail());

                            b.setSubType(cur.getSubType());
                            b.setPublished(cur.isPublished());
                            b.setShareCode(cur.getShareCode());
                            b.setCreatedAt(cur.getCreatedAt());
                            b.setType(cur.getType());
                            b.setUpdateTime(cur.getUpdateTime());

                            b.setPublicAllowed(cur.isPublicAllowed());
                            b.setFrontSynced(cur.isFrontSynced());
                            break;
                        }
                    }
                }

                // No data is set here; callers see the merge through the mutated objects of their
                // own list.
                break;
            case 2014101302:
                result = new LoadResult();
                List<MyBook> list = null;
                List<MyBook> shakeList = null;

                //添加同步服务
                if (MemberSession.getInstance().isLogin()) {
                    boolean syncSuccess = BookSync.getInstance().syncAll();
                    result.setError(!syncSuccess);
                }

                // The payload is a tag id: -1 selects all books, -5 the combined list below, and
                // any other value that tag's books.
                int order = (Integer) options.getPayload();

                //获取书库列表
                bookDb = new BookDatabase();
                if (order == -1) {
                    //全部
                    list = bookDb.listBooks();
                } else if (order == -5) {
                    // The -5 list is built in a fixed order: LocalBookCache books, then MyBookDb
                    // home books, then downloaded books. Entries are not de-duplicated across
                    // these sources.
                    LocalBookCache localBookCache = new LocalBookCache();
                    shakeList = new ArrayList<>(localBookCache.getBooks());
                    MyBookDb shakeBookDb = new MyBookDb();
                    List<MyBook> myBookList = shakeBookDb.listHomeBooks();
                    shakeList.addAll(myBookList);
                    List<MyBook> shakeBookList = bookDb.listDownloadedBooks();
                    if (shakeBookList != null) {
                        shakeList.addAll(shakeBookList);
                    }
                    list = shakeList;

                } else {
                    //其它标签下的绘本
                    list = bookDb.listBooksByTag(order);
                }

                result.setData(list);
                break;

            case 2014101102:
                result = new LoadResult();
                // The payload is the list of books to delete.
                List<MyBook> delList = (List<MyBook>) options.getPayload();

                ArrayList<MyBook> remoteList = new ArrayList<MyBook>();
                LocalBookCache bookCache = null;
                for (MyBook book : delList) {
                    int bookId = book.getBookId();
                    // Each negative id is appended to the comma-separated "deleted" string in the
                    // "book_preset" preferences. Other books are collected into remoteList.
                    // Example: starting from an empty string, ids -2 then -5 store "-2" and then
                    // "-2,-5".
                    if (bookId < 0) {
                        if (bookCache == null) {
                            bookCache = new LocalBookCache();
                        }
                        bookId = book.getBookId();
                        SharedPreferences preferences = WFApp.getInstance()
                                .getSharedPreferences("book_preset", Context.MODE_PRIVATE);
                        String deleteSaved = preferences.getString("deleted", "");
                        // The first id goes in without a leading comma, so the stored string never
                        // starts with one.
                        if (TextUtils.isEmpty(deleteSaved)) {
                            deleteSaved = deleteSaved + bookId;
                        } else {
                            deleteSaved = deleteSaved + "," + bookId;
                        }
                        // apply() updates the in-memory preferences at once, so the next
                        // iteration's getString already sees this id even before the disk write
                        // ends.
                        preferences.edit().putString("deleted", deleteSaved).apply();
                    } else {
                        remoteList.add(book);
                    }
                }
                // For a non-empty payload, the full payload list goes to BookSync.deleteBooks, and
                // its result replaces the fresh one. An empty list returns an empty success
                // result.
                if (delList.size() > 0) {
                    result = BookSync.getInstance().deleteBooks(delList);
                }
                break;
            case 2014101301:
                // The payload holds "tag_seq", an Integer tag id, and "list", the books; both go
                // to BookTagStore.replaceTagBooks, and an empty success result is returned.
                Map<String, Object> replaceParams = (Map<String, Object>) options.getPayload();
                int tagId = (Integer) replaceParams.get("tag_seq");
                List<MyBook> delTagList = (List<MyBook>) replaceParams.get("list");
                BookTagStore bookTagStore = new BookTagStore();
                bookTagStore.replaceTagBooks(tagId, delTagList);
                result = new LoadResult();
                break;

            case 2014101101:
                Map<String, Object> addParams = (Map<String, Object>) options.getPayload();
                int addTagId = (Integer) addParams.get("tag_seq");
                List<MyBook> addList = (List<MyBook>) addParams.get("list");
                BookTagStore addTagStore = new BookTagStore();
                int count = addList.size();
                for (int i = 0; i < count; i++) {
                    MyBook book = addList.get(i);
                    int bookId = book.getBookId();
                    // Rows in book_tag_det that match this tag and book id are counted, and the
                    // link is inserted only when the count is zero. Adding a book already under
                    // the tag therefore writes nothing.
                    int num = addTagStore.count2("book_tag_det", "tag_seq=? and book_seq=?", new String[]{String.valueOf(addTagId), String.valueOf(bookId)});
                    boolean isExisted = num > 0;
                    if (!isExisted) {
                        //防止同一标签中添加同种绘本
                        addTagStore.insertBookTag(addTagId, 0, book.getNbr(), book.getBookId());
                    }
                }
                result = new LoadResult();
                break;

            case 2015040801:
                Map<String, Object> params = (Map<String, Object>) options.getPayload();
                // The payload holds "sharePublic", a Boolean, and "books"; these casts and the
                // unboxing happen outside the try block.
                boolean isPublic = (Boolean) params.get("sharePublic");
                List<MyBook> myBooks = (List<MyBook>) params.get("books");
                // A comma follows every non-empty number except at the last index. Nbrs
                // "a","","b" give "a,b"; "a","b","" give "a,b,".
                String nbrs = "";
                try {
                    // A null book list counts as length 0, which leaves nbrs empty.
                    int len = myBooks != null ? myBooks.size() : 0;
                    for (int i = 0; i < len; i++) {
                        MyBook book = myBooks.get(i);
                        String nbr = book.getNbr();
                        if (!TextUtils.isEmpty(nbr)) {
                            nbrs += nbr;
                            if (i != len - 1) {
                                nbrs += ",";
                            }
                        }
                    }
                    // When nbrs stays empty, no request is sent and this fresh result counts as
                    // success, so the local flags below are still written.
                    result = new LoadResult();
                    if (!TextUtils.isEmpty(nbrs)) {
                        // The request sends the joined numbers and public_yn as "1" for public or
                        // "0" otherwise.
                        GatewayRequest request = new GatewayRequest("album", "setPublicByNbrs");
                        request.addParam("nbrs", nbrs);
                        request.addParam("public_yn", String.valueOf(isPublic ? 1 : 0));
                        result = NetworkClient.parseServerResponse(request);
                    }
                    // Local flags are written only when hasError() is false.
                    if (!result.hasError() && myBooks != null) {
                        BookDatabase db = new BookDatabase();
                        db.setBooksPublicAllowed(myBooks, isPublic);
                        for (MyBook book : myBooks) {
                            book.setPublicAllowed(isPublic);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from building the string, the request or the database writes
                    // replaces the result with NetworkClient.unknownErrorResult().
                    result = NetworkClient.unknownErrorResult();
                }
                break;
            // An unknown id falls through, and null is returned.
            default:
        }
        return result;
    }
}
