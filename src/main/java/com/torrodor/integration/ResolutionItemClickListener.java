/*
 * Handles a tap on the duration list: it marks the tapped item as selected, refreshes the list,
 * and asks main to show the duration for the current speed paired with the new duration.
 */
package com.torrodor.integration;

import android.view.View;
import android.widget.AdapterView;

import app.ui.adapter.DurationAdapter;
import app.ui.adapter.SpeedAdapter;

class ResolutionItemClickListener
        implements android.widget.AdapterView.OnItemClickListener {
    ResolutionItemClickListener(Main main, DurationAdapter durationadapter, SpeedAdapter speedadapter) {
        super();
        this.main = main;
        selector = durationadapter;
        adapter = speedadapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        // getItem must return an Integer or the cast throws; showDuration still takes the speed
        // first and the duration second.
        selector.setSelected((Integer) selector.getItem(i));
        selector.notifyDataSetChanged();
        main.showDuration(adapter.getSelected(), selector.getSelected());
    }

    final SpeedAdapter adapter;
    final Main main;
    final DurationAdapter selector;
}
