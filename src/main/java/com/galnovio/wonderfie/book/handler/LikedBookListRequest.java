/*
 * Builds the current member's liked-book list for id 2015100901. It first syncs likes, then reads
 * booklike_mstr joined with user_mstr newest first, and maps each row to a Book with an owner
 * User. Owner and counter data are then refreshed. If any of the sync, user refresh or counter
 * load fails, the result is marked with a network error message but still carries the list that
 * was read.
 */
package com.galnovio.wonderfie.book.handler;

import android.app.Activity;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.store.BookCounterHelper;
import com.galnovio.wonderfie.book.store.BookLikeDao;
import com.galnovio.wonderfie.book.sync.BookLikeSync;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;

/**
 * 读取数据库中我喜欢的绘本列表
 */
public class LikedBookListRequest extends AsyncLoader {

    public LikedBookListRequest(Activity activity) {
        super(activity);
    }

    /**
     * An unknown id returns null.
     */
    @Override
    public LoadResult createResult(int id, LoadOptions options) {
        LoadResult result = null;
        switch (id) {
            case 2015100901:
                result = new LoadResult();

                boolean loadLikeSuccessful;
                boolean loadUserSuccessful = true;
                boolean loadCounterSuccessful = true;

                // The sync result is only recorded; the local read below runs whether or not the
                // sync worked.
                loadLikeSuccessful = BookLikeSync.getInstance().sync();

                BookLikeDao dao = new BookLikeDao();
                Cursor cursor = null;
                // The left join keeps a like even when no matching user row exists; the user_mstr
                // columns are then null for that row.
                String table = "booklike_mstr as a left join user_mstr as b on a.booklike_usernbr=b.user_nbr";

                // The rows are limited to the current user number, and the ordering is sent as
                // part of the selection text, highest booklike_seq first.
                String selection = "booklike_mem_seq='" + MemberSession.getInstance().getUserNbr() + "'";
                String orderBy = " order by booklike_seq desc";

                cursor = dao.query(table, "a.*,b.*", selection + orderBy, null);
                // This stays null when the cursor is null or has no rows, so the result data is
                // null rather than an empty list.
                ArrayList<Book> likeList = null;
                if (cursor != null) {
                    Book book;
                    User user;
                    if (cursor.moveToFirst()) {
                        likeList = new ArrayList<Book>();
                        do {
                            book = new Book();
                            String albumNbr = cursor.getString(cursor.getColumnIndex("booklike_albumnbr"));
                            book.setNbr(albumNbr);

                            book.setUpdateTime(cursor.getString(cursor.getColumnIndex("booklike_shareimageurl")));

                            book.setLastModified(cursor.getLong(cursor.getColumnIndex("booklike_albumtick")));

                            book.setCreatedAt(cursor.getLong(cursor.getColumnIndex("booklike_added")));

                            // A new User is built for each row, so an owner appears once per liked
                            // book.
                            user = new User();
                            user.setLastLogin(cursor.getLong(cursor.getColumnIndex("booklike_usertick")));
                            user.setUserId(cursor.getString(cursor.getColumnIndex("booklike_usernbr")));
                            user.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                            user.setEmail(cursor.getString(cursor.getColumnIndex("user_photo")));
                            user.setAvatarUrl(cursor.getString(cursor.getColumnIndex("user_vip")));

                            // The counter for each album number is read from BookCounterHelper
                            // while iterating.
                            book.setCounter(BookCounterHelper.fetchCounter(albumNbr));

                            book.setOwner(user);

                            likeList.add(book);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                // The data is set before the refresh calls below; those calls receive this same
                // list and its owner objects.
                result.setData(likeList);

                if (likeList != null && likeList.size() > 0) {
                    int totalCount = likeList.size();

                    //获取所有的用户信息
                    ArrayList<User> userList = new ArrayList<User>();
                    for (int i = 0; i < totalCount; i++) {
                        userList.add(likeList.get(i).getOwner());
                    }
                    // getActivity() is cast to BaseActivity, so this loader must run under a
                    // BaseActivity.
                    loadUserSuccessful = (new UserCache()).refreshUsers((BaseActivity) getActivity(), userList); //加载用户信息

                    loadCounterSuccessful = BookCounterHelper.loadCounters((BaseActivity) getActivity(), likeList);
                }

                // The user and counter flags start as true and change only when the list is
                // non-empty. With no liked books, only a failed like sync can mark the error.
                if (!loadLikeSuccessful || !loadUserSuccessful || !loadCounterSuccessful) {
                    result.setError(true);
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                }
                break;
            default:
        }
        return result;
    }
}
