/*
 * Dispatches a tap on a book's option menu by comparing the tapped row's "name" text with
 * localized string resources, then dismisses the menu. Each row of list must be a Map holding a
 * String under "name". The home display, widget and edit branches read owner.book. A row whose
 * text matches no branch only closes the menu.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.store.HomeBookDao;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.dialog.ListMenu;
import com.galnovio.wonderfiebook.R;

import java.util.List;
import java.util.Map;

class BookActivityMenuClickListener implements AdapterView.OnItemClickListener {
    final BookActivity owner;
    final List list;
    final ListMenu callback;

    BookActivityMenuClickListener(BookActivity owner, List list, ListMenu callback) {
        this.owner = owner;
        this.list = list;
        this.callback = callback;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
        // Matching is by displayed text, so the menu labels must come from the same string
        // resources compared below. The row must carry a "name" entry, since text.equals on a null
        // text throws.
        String text = (String) ((Map<String, Object>) list.get(position)).get("name");

        if (text.equals(owner.getString(R.string.wf_book_home_display))) {
            //设置首页展示
            HomeBookDao dao = new HomeBookDao();
            dao.addBookSeq(owner.book.getBookId());
            Toast.makeText(owner.getApplicationContext(), R.string.wf_setting_save,
                    Toast.LENGTH_SHORT).show();
            //GA
            owner.showToastRes(R.string.ga_bookbasic_home_display);
        } else if (text.equals(owner.getString(R.string.wf_book_appwidget_display))) {
            //设置桌面相框展示
            NetworkClient.saveAppWidgetMode(0);

            // Stores the book id under "appwidget_album_seq" in the data preferences. commit
            // writes synchronously, so the value is saved before the confirmation toast appears.
            int id = owner.book.getBookId();
            SharedPreferences.Editor editor = WFApp.getInstance()
                    .getDataPreferences().edit();
            editor.putInt("appwidget_album_seq", id);
            editor.commit();
            Toast.makeText(owner.getApplicationContext(), R.string.wf_setting_save,
                    Toast.LENGTH_SHORT).show();
            owner.showToastRes(R.string.ga_bookbasic_appwidget_display);
        } else if (text.equals(owner.getString(R.string.wf_book_shelf_save_to_system))) {
            BookActivity.saveToSystem(owner);
            owner.showToastRes(R.string.ga_savetosystem);
        } else if (text.equals(owner.getString(R.string.wf_book_shelf_edit_titleAndPms))) {
            BookActivity.showRenameDialog(owner);
        } else if (text.equals(owner.getString(R.string.wf_book_shelf_edit_page))) {
            // Only books of type 0 open in the editor. Any other type gets a dialog with an OK
            // button and no click listener.
            if (owner.book.getType() == 0) {
                BookActivity.openEditor(owner);
            } else {
                CommonDialog dialog = new CommonDialog(owner);
                dialog.setMessage(R.string.wf_book_shelf_edit_error);
                dialog.setPositiveButton(android.R.string.ok, null);
                dialog.show();
            }
        }

        // Runs after every branch, including unmatched text, so the menu always closes.
        callback.dismiss();
    }
}
