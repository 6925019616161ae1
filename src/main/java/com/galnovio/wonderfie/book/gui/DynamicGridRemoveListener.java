/*
 * Removes the grid item at the given position from the fragment's adapter and redraws the grid;
 * without an adapter nothing happens.
 */
package com.galnovio.wonderfie.book.gui;

import android.widget.Toast;

import com.galnovio.wonderfiebook.R;

import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

class DynamicGridRemoveListener implements DynamicGridView.OnItemRemoveListener {

    final FreeCombMagListFragment fragment;

    DynamicGridRemoveListener(final FreeCombMagListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemRemove(int position) {
        if (fragment.adapter != null) {
            // At least three items must exist to remove one: with two the user gets the
            // wf_book_make_atleast message and nothing changes, with three one is removed leaving
            // two.
            if (fragment.adapter.getCount() <= 2) {
                Toast.makeText(fragment.getActivity(), R.string.wf_book_make_atleast, Toast.LENGTH_SHORT).show();
                return;
            }
            fragment.showToastRes(R.string.ga_delete);
            List<Object> items = fragment.adapter.getItems();
            final int size = items.size();
            // The delete string has already been shown; an out-of-range position then returns
            // without removing anything.
            if (position < 0 || position >= size) {
                return;
            }
            fragment.adapter.removeItem(items.get(position));
            fragment.adapter.notifyDataSetChanged();
        }
    }


}
