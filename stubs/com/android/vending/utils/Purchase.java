// Stand-in for the in-app billing helper's purchase record (com.android.vending.utils), which no
// registry serves here. The store can't be had, so only a test creates one and hands it to
// IabHelper.setTestPurchase.
package com.android.vending.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String sku;
    private final int purchaseState;
    private final String orderId;
    private final String token;

    /** purchaseState as the store reports it: 0 purchased, 1 canceled, 2 refunded. */
    public Purchase(String sku, int purchaseState, String orderId, String token) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.orderId = orderId;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    /** The purchase as a JSON receipt: productId, orderId, purchaseToken, purchaseState. */
    public String getOriginalJson() {
        try {
            return new JSONObject()
                    .put("productId", sku)
                    .put("orderId", orderId)
                    .put("purchaseToken", token)
                    .put("purchaseState", purchaseState)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Purchase: " + getOriginalJson();
    }
}
