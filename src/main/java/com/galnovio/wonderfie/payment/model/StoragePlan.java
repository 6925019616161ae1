package com.galnovio.wonderfie.payment.model;

import org.json.JSONObject;

/**
 * One storage plan offered for purchase: its id, the space it gives, its price and whether the
 * price is per month ("m") or per year ("y").
 */
public class StoragePlan {

    private final String id;
    private final String space;
    private final String currency;
    private final String price;
    private final String periodUnit;

    public StoragePlan(JSONObject json) {
        this.id = json.optString("PlanId");
        this.space = json.optString("Space");
        this.currency = json.optString("Currency");
        this.price = json.optString("Price");
        this.periodUnit = json.optString("PeriodUnit");
    }

    public String getId() {
        return id;
    }

    public String getSpace() {
        return space;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrice() {
        return price;
    }

    public String getPeriodUnit() {
        return periodUnit;
    }
}
