/*
 * Responds to taps in a setting list. An enabled item becomes the adapter's selected value and the
 * list redraws. When a callback was supplied, both face-tracking preferences are stored as on for
 * item id 1 and off for any other id. Disabled items are ignored.
 */
package com.torrodor.stick;

import android.view.View;
import android.widget.AdapterView;

import app.ui.adapter.SettingItemAdapter;
import app.camera.overlay.SettingItem;

import com.torrodor.camera.CameraView;

class CameraOptionClickListener implements AdapterView.OnItemClickListener {
    final SettingItemAdapter adapter;
    final SettingDetail.ItemSelectListener callback;
    final SettingDetail detail;

    CameraOptionClickListener(SettingDetail detail, SettingDetail.ItemSelectListener callback, SettingItemAdapter adapter) {
        this.detail = detail;
        this.callback = callback;
        this.adapter = adapter;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SettingItem item = (SettingItem) adapterView.getAdapter().getItem(position);
        if (item.isEnabled()) {
            if (callback != null) {
                int itemId = item.getId();
                // The callback is cast to SettingDetailCallbackImpl to reach its SettingDetail,
                // which is passed to both preference setters; any other listener type throws
                // ClassCastException here.
                SettingDetailCallbackImpl cb = (SettingDetailCallbackImpl) callback;
                CameraView.setSwFaceTrackingPref(cb.detail, itemId == 1);
                CameraView.setSwStickFaceTrackingPref(cb.detail, itemId == 1);
            }
            // Runs even with a null callback, so the selection mark moves whether or not
            // preferences were written.
            adapter.setSelectedValue(item.getId());
            adapter.notifyDataSetChanged();
        }
    }
}
