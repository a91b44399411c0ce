// Stand-in for the in-app billing helper (com.android.vending.utils), whose store service can't be
// had here. It answers unpaid: setup succeeds, the inventory holds no purchase, and a purchase
// flow ends with "user cancelled" (or "already owned" when a test purchase of that product is
// set). Every answer arrives on the main thread; a disposed helper delivers nothing more.
// Test hooks (only a test's own call may set a purchase): setTestPurchase(Purchase) puts a
// purchase in every inventory until clearTestPurchases().
package com.android.vending.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private static final Map<String, Purchase> testPurchases = new LinkedHashMap<String, Purchase>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;

    public IabHelper() {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        setupDone = true;
        final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        mainHandler.post(() -> listener.onIabSetupFinished(result));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        if (!setupDone) {
            final IabResult notSetUp = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up.");
            mainHandler.post(() -> listener.onQueryInventoryFinished(notSetUp, null));
            return;
        }
        final Inventory inventory = new Inventory();
        for (Purchase purchase : currentTestPurchases()) {
            inventory.addPurchase(purchase);
        }
        final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        mainHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
    }

    /** The store can't be had, so no purchase is ever made here. */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener) {
        final IabResult result;
        if (!setupDone) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up.");
        } else if (getTestPurchase(sku) != null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User cancelled.");
        }
        mainHandler.post(() -> listener.onIabPurchaseFinished(result, null));
    }

    /** Ends this helper: answers still pending are dropped. */
    public void dispose() {
        setupDone = false;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Test hook: makes the store report this purchase as owned (replacing one of the same product). */
    public static void setTestPurchase(Purchase purchase) {
        synchronized (testPurchases) {
            testPurchases.put(purchase.getSku(), purchase);
        }
    }

    /** Test hook: removes every purchase a test set. */
    public static void clearTestPurchases() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }

    private static Purchase getTestPurchase(String sku) {
        synchronized (testPurchases) {
            return testPurchases.get(sku);
        }
    }

    private static List<Purchase> currentTestPurchases() {
        synchronized (testPurchases) {
            return new ArrayList<Purchase>(testPurchases.values());
        }
    }
}
