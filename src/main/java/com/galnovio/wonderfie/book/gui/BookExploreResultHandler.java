/*
 * Fills the explore screen's category tabs from a loaded list of categories. An error, or an empty
 * list for a logged-out user, stops the refresh spinner and shows the empty view. Otherwise the
 * category list is rebuilt and BookExplore2Activity.buildCategoryTabs draws the tabs from it.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.Toast;

import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.FollowDb;

import java.util.List;

class BookExploreResultHandler implements LoadCallback {

    final BookExplore2Activity activity;

    BookExploreResultHandler(final BookExplore2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(LoadResult result) {
        // A result that arrives after the screen has started finishing is dropped, so no views of
        // a closing activity are touched.
        if (activity.isFinishing()) {
            return;
        }
        if (result.hasError()) {
            activity.refreshLayout.setRefreshing(false);
            activity.emptyView.setVisibility(View.VISIBLE);
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            @SuppressWarnings({"unchecked"}) List<BookExpCg> books = (List<BookExpCg>) result.getData();
            // A logged-in user with no categories still goes on, because the followed-users entry
            // may be added below.
            if (books.size() == 0 && !MemberSession.getInstance().isLogin()) {
                activity.refreshLayout.setRefreshing(false);
                activity.emptyView.setVisibility(View.VISIBLE);
            } else {
                // Cleared first so that a repeated load replaces the tabs rather than adding to
                // them.
                activity.categories.clear();
                // A null entry is the placeholder for the followed-users header
                if (MemberSession.getInstance().isLogin()
                        && new FollowDb().getFollowNumbers().size() > 0) {
                    activity.categories.add(null);
                }
                activity.categories.addAll(books);
                BookExplore2Activity.buildCategoryTabs(activity);
            }
        }
    }

}
