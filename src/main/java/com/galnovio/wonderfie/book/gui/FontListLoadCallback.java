/*
 * Receives the font list for the maker screen. On success it builds a FontAdapter from the list,
 * sets it on the font list view, and then calls the optional follow-up callback. On error only a
 * network error toast appears.
 */
package com.galnovio.wonderfie.book.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.source.font.FontAdapter;
import com.galnovio.wonderfiebook.R;

import java.util.List;

class FontListLoadCallback implements LoadCallback {

    final MakerFragment fragment;
    final MessagePairCallback callback;

    FontListLoadCallback(final MakerFragment fragment,final MessagePairCallback callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    public void onLoaded(LoadResult result) {
        MakerFragment me = fragment;
        if (result.hasError()) {
            Toast.makeText(me.getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        } else {
            List fontTypeList = (List) result.getData();
            // A new adapter replaces any earlier one each time the list loads.
            me.fontAdapter = new FontAdapter(me.getActivity(), fontTypeList);
            me.fontList.setAdapter(me.fontAdapter);
            MessagePairCallback _callback = callback;
            // handle receives two nulls and acts only as a signal that the fonts are in place; it
            // is skipped when no callback was given.
            if(_callback != null ) _callback.handle(null, null);
        }
    }

}
