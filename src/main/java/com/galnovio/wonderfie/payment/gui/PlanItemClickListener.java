/*
 * Stores the tapped row position as the adapter's selected index, which the purchase menu action
 * and startPurchase use to pick the plan, then redraws the list. Taps before the adapter exists
 * are ignored.
 */
package com.galnovio.wonderfie.payment.gui;

import android.view.View;
import android.widget.AdapterView;

class PlanItemClickListener implements AdapterView.OnItemClickListener {

    final WFPaymentActivity activity;

    PlanItemClickListener(WFPaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.activity.planAdapter != null) {
            this.activity.planAdapter.setSelectedIndex(position);
            this.activity.planAdapter.notifyDataSetChanged();
        }
    }
}
