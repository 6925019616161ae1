/*
 * Handles the storage plan list loaded when the payment screen opens. The loading layout is hidden
 * in every case; an error shows a short toast, while success reveals the content layout and passes
 * the result data, cast to a map, to WFPaymentActivity.showStorageItems.
 */
package com.galnovio.wonderfie.payment.gui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.Map;

class LoadStorageCallback implements LoadCallback {

    final WFPaymentActivity activity;
    final LinearLayout loadingLayout;

    LoadStorageCallback(WFPaymentActivity activity, LinearLayout loadingLayout) {
        this.activity = activity;
        this.loadingLayout = loadingLayout;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoaded(LoadResult result) {
        this.loadingLayout.setVisibility(View.GONE);
        // On error the content layout's visibility is not touched, so the toast is the only
        // feedback.
        if (result.hasError()) {
            Toast.makeText(this.activity.getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            this.activity.findViewById(R.id.ll_content).setVisibility(View.VISIBLE);
            WFPaymentActivity.showStorageItems(activity, (Map<String, Object>) result.getData());
        }
    }

}
