/*
 * Handles a tap on the speed list: it marks the tapped item as selected, refreshes the list, and
 * asks main to show the duration for the new speed paired with the current duration selection.
 */
package com.torrodor.integration;

import android.view.View;
import android.widget.AdapterView;

import app.ui.adapter.DurationAdapter;
import app.ui.adapter.SpeedAdapter;

class ModeItemClickListener
        implements android.widget.AdapterView.OnItemClickListener {
    ModeItemClickListener(Main main, SpeedAdapter speedadapter, DurationAdapter durationadapter) {
        super();
        this.main = main;
        adapter = speedadapter;
        selector = durationadapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        // getItem must return an Integer or the cast throws; the selection is stored before
        // showDuration reads it back through getSelected.
        adapter.setSelected((Integer) adapter.getItem(i));
        adapter.notifyDataSetChanged();
        main.showDuration(adapter.getSelected(), selector.getSelected());
    }

    final SpeedAdapter adapter;
    final Main main;
    final DurationAdapter selector;
}
