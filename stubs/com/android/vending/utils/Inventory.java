// Stand-in for the in-app billing helper's inventory (com.android.vending.utils), which no
// registry serves here: the purchases the store reports as owned, by product id (SKU).
package com.android.vending.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    Inventory() {
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** The owned purchase of that product, or null. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    @Override
    public String toString() {
        return "Inventory" + purchases.keySet();
    }
}
