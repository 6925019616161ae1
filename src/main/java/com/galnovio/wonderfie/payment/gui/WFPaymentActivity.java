/*
 * Screen for buying storage space through a wallet payment, driven as a chain of asynchronous
 * loads. readArguments requests the plan list, whose callback fills the list view; tapping a row
 * selects a plan, and the purchase menu item creates a server order for it. The order callback
 * stores orderInfo and calls startPurchase; the wallet result comes back through onActivityResult
 * and PaymentResultCallback, and reportPayment sends it with orderInfo to the server, whose answer
 * either closes the screen or opens a retry dialog. planAdapter and orderInfo are package-private
 * and are read and written directly by those callbacks.
 */
package com.galnovio.wonderfie.payment.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.payment.adapter.PaymentAdapter;
import com.galnovio.wonderfie.payment.channel.google.GoogleWalletHelper;
import com.galnovio.wonderfie.payment.loader.DefaultRequestSender;
import com.galnovio.wonderfie.payment.model.StoragePlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WFPaymentActivity extends BaseActivity {

    /**
     * Set by the purchase menu action, replacing any earlier helper, or lazily by startPurchase.
     */
    private GoogleWalletHelper walletHelper;

    private ListView listView;
    PaymentAdapter planAdapter;
    private List<StoragePlan> storageItems;

    private AsyncLoader apiClient;
    JSONObject orderInfo;
    private String paymentWay = "GoogleWallet";

    /**
     * Creates the DefaultRequestSender on first use, so every load from this activity shares one
     * client until onDestroy clears it.
     */
    private AsyncLoader getApiClient() {
        if (apiClient == null) {
            apiClient = new DefaultRequestSender(this);
        }
        return apiClient;
    }

    /**
     * Sends the payment result of the current order to the server.
     */
    static void reportPayment(WFPaymentActivity activity, String paymentResult) {
        HashMap<String, Object> params = new HashMap<>();
        // orderInfo is whatever OrderCreatedCallback stored for this order; it goes into the map
        // as the JSON object, next to the raw wallet result.
        params.put("orderInfo", activity.orderInfo);
        params.put("paymentResult", paymentResult);
        params.put("payment_way", activity.paymentWay);
        LoadOptions loadOptions = new LoadOptions(params);
        loadOptions.setForceRefresh(true);
        loadOptions.setShowLoading(true);
        activity.getApiClient().load(2014120902, loadOptions, new PurchaseCallback(activity, paymentResult));
    }

    /**
     * Shows the error and lets the user send the payment result again.
     */
    static void showPaymentError(WFPaymentActivity activity, String message, String paymentResult) {
        CommonDialog dialog = new CommonDialog(activity);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, new RetryClickListener(activity, paymentResult));
        dialog.show();
    }

    @SuppressWarnings("unchecked")
    static void showStorageItems(WFPaymentActivity activity, Map<String, Object> data) {
        // The same list object the adapter was created with is cleared and refilled rather than
        // replaced; a missing storageItems entry leaves it empty.
        List<StoragePlan> items = (List<StoragePlan>) data.get("storageItems");
        if (activity.storageItems == null) {
            activity.storageItems = new ArrayList<>();
        } else {
            activity.storageItems.clear();
        }
        if (items != null) {
            activity.storageItems.addAll(items);
        }
        // The first load creates and attaches the adapter; later loads reset the selection to -1,
        // the no-plan value, so the purchase action asks for a new choice.
        if (activity.planAdapter == null) {
            activity.planAdapter = new PaymentAdapter(activity, activity.storageItems);
            activity.listView.setAdapter(activity.planAdapter);
        } else {
            activity.planAdapter.setSelectedIndex(-1);
            activity.planAdapter.notifyDataSetChanged();
        }
    }

    static void startPurchase(WFPaymentActivity activity) {
        if (activity.walletHelper == null) {
            activity.walletHelper = new GoogleWalletHelper(activity);
        }
        // Uses the selected index directly, relying on the menu action having already rejected -1.
        activity.walletHelper.purchase(activity.storageItems.get(activity.planAdapter.getSelectedIndex()),
                new PaymentResultCallback(activity));
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.payment;
    }

    @Override
    protected String getPageName() {
        return getString(com.galnovio.wonderfiepayment.R.string.ga_member_profile_buyspace);
    }

    @Override
    protected String getTitleText() {
        return getString(com.galnovio.wonderfiepayment.R.string.wf_payment_space);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before any purchase attempt are ignored because no helper exists
        // yet.
        if (walletHelper != null) {
            walletHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.purchase, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // References are dropped only when the activity is really finishing, not when it is
        // destroyed to be recreated.
        if (isFinishing()) {
            listView = null;
            planAdapter = null;
            storageItems = null;
            apiClient = null;
            orderInfo = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_purchase) {
            // A plan must be chosen first; -1 is the no-selection value set by showStorageItems.
            if (planAdapter == null || planAdapter.getSelectedIndex() == -1) {
                Toast.makeText(this, com.galnovio.wonderfiepayment.R.string.wf_payment_space_please_choose_plan, Toast.LENGTH_SHORT).show();
            } else {
                // A fresh helper is made for each attempt; when the wallet is unavailable, nothing
                // is loaded and no message appears.
                walletHelper = new GoogleWalletHelper(this);
                if (walletHelper.isAvailable()) {
                    LoadOptions loadOptions = new LoadOptions(storageItems.get(planAdapter.getSelectedIndex()));
                    loadOptions.setForceRefresh(true);
                    loadOptions.setShowLoading(true);
                    getApiClient().load(2014120901, loadOptions, new OrderCreatedCallback(this));
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // The list and its click listener are set up before the load starts, because
        // LoadStorageCallback later attaches the adapter to this list.
        this.listView = (ListView) findViewById(R.id.lv_item);
        this.listView.setOnItemClickListener(new PlanItemClickListener(this));

        LinearLayout loadingView = (LinearLayout) findViewById(R.id.ll_loading);
        LoadOptions loadOptions = new LoadOptions();
        loadOptions.setForceRefresh(true);
        // This load does not call setShowLoading; the ll_loading layout passed to the callback is
        // hidden when the result arrives.
        getApiClient().load(2014120801, loadOptions, new LoadStorageCallback(this, loadingView));
    }

}
