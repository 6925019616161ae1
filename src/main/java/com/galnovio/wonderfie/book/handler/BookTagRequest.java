/*
 * Handles two tag operations chosen by id. The first builds the tag list with a synthetic "all
 * books" entry first, plus the index of the selected tag. The second deletes a tag, optionally
 * deleting its books first. In each BookStats the tag id is kept in progress, the name in label
 * and the book count in rating.
 */
package com.galnovio.wonderfie.book.handler;

import android.app.Activity;

import com.galnovio.wonderfie.book.object.BookStats;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.store.BookTagStore;
import com.galnovio.wonderfie.book.store.LocalBookCache;
import com.galnovio.wonderfie.book.sync.BookSync;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 标签操作请求
 * 删除标签
 * 获取标签列表
 */
public class BookTagRequest extends AsyncLoader {

    public BookTagRequest(Activity activity) {
        super(activity);
    }

    /**
     * An unknown id returns null.
     */
    @Override
    public LoadResult createResult(int id, LoadOptions options) {
        LoadResult result = null;
        switch (id) {
            case 2014101301:
                BaseDao bookDb = new BookDatabase();
                BookTagStore tagStore = new BookTagStore();
                List<BookStats> tagList = new ArrayList<BookStats>();
                {
                    // The synthetic entry uses tag id -1 and gets its name from getTagName(-1).
                    // Its count is the book_mstr rows not marked deleted whose member seq is empty
                    // or equals the current user number, plus the visible LocalBookCache books.
                    // Example: 4 rows plus 2 cached books give a rating of 6.
                    BookStats tmp = new BookStats(); //全部绘本
                    tmp.setProgress(-1);
                    tmp.setLabel(tagStore.getTagName(-1));
                    int allCount = bookDb.count2("book_mstr", "book_mem_seq in ('',?) and book_deleted=0", new String[]{MemberSession.getInstance().getUserNbr()});

                    LocalBookCache localBookCache = new LocalBookCache();
                    List<MyBook> booksLocal = localBookCache.getVisibleBooks();
                    int localCount = booksLocal != null ? booksLocal.size() : 0;
                    tmp.setRating(allCount + localCount);
                    tagList.add(tmp);
                }

                result = new LoadResult();

                //同时添加同步服务
                if (MemberSession.getInstance().isLogin()) {
                    Runnable syncRunnable = new BookSyncRunnable(this);
                    new Thread(syncRunnable).start();
                }

                BookTagStore db = new BookTagStore();
                List<BookStats> dbList = db.getAllTags();
                tagList.addAll(dbList);

                // The payload is the selected tag id. The index of the first entry whose id
                // matches is returned, or 0 (the all-books entry) when none matches. Example:
                // payload 7 with tags [-1, 3, 7] gives index 2.
                int selectedIdx = 0;
                int curCount = (Integer) options.getPayload();
                int totalCount = tagList.size();
                for (int i = 0; i < totalCount; i++) {
                    BookStats temp = tagList.get(i);
                    if (temp.getProgress() == curCount) {
                        selectedIdx = i;
                        break;
                    }
                }
                // Callers read the result data as a map with keys "list" and "index".
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("list", tagList);
                data.put("index", selectedIdx);
                result.setData(data);
                break;

            case 2014101302:
                result = new LoadResult();

                // The payload holds "tag", a BookStats whose progress is the tag id, and
                // "deleteBooks", a Boolean.
                Map<String, Object> map = (Map<String, Object>) options.getPayload();
                BookStats tag = (BookStats) map.get("tag");
                int tagId = tag.getProgress();
                boolean deleteBooks = (Boolean) map.get("deleteBooks");
                // With deleteBooks, the tag's books go through deleteBooks first, and the tag is
                // then removed only when hasError() is false. Without it, the tag is always
                // removed.
                if (deleteBooks) {
                    BookDatabase dbd = new BookDatabase();
                    List<MyBook> list = dbd.listBooksByTag(tagId);
                    result = BookSync.getInstance().deleteBooks(list);
                    if (!result.hasError()) {
                        BookTagStore mdb = new BookTagStore();
                        mdb.deleteTag(tagId);
                    }
                } else {
                    BookTagStore mdb = new BookTagStore();
                    mdb.deleteTag(tagId);
                }
                break;
            default:
        }
        return result;
    }

}
