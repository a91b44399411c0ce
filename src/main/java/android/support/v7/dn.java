package android.support.v7;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.utils.IabHelper;
import com.android.vending.utils.IabResult;
import com.android.vending.utils.Purchase;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.StitcherLogger;

/**
 * The in-app billing of the premium subscription, over IabHelper: set up, query the owned
 * purchases, buy, and report an owned purchase to the backend (PostService SUCCESSFUL_PURCHASE
 * with its receipt), which decides the subscription. Each user gets its own helper; b() ends it.
 */
public class dn {
    private static final String TAG = dn.class.getSimpleName();
    private static final int PURCHASE_REQUEST_CODE = 10001;

    /** The subscription products. */
    public enum a {
        /** Monthly. */
        a("premium.subscription.monthly"),
        /** Annual. */
        c("premium.subscription.annual");

        private final String sku;

        a(String sku) {
            this.sku = sku;
        }

        /** The product's store id. */
        public String a() {
            return sku;
        }
    }

    private IabHelper helper = null;

    public static dn a() {
        return new dn();
    }

    private dn() {
    }

    private synchronized IabHelper helper() {
        if (helper == null) {
            helper = new IabHelper();
        }
        return helper;
    }

    public void a(IabHelper.OnIabSetupFinishedListener listener) {
        helper().startSetup(listener);
    }

    public void a(IabHelper.QueryInventoryFinishedListener listener) {
        helper().queryInventoryAsync(listener);
    }

    /** The result as text for the log. */
    public String a(IabResult result) {
        return (result == null) ? "no result" : result.toString();
    }

    /** Buys the product; a purchase made is reported with the screen's launch intent. */
    public void a(Activity activity, dn.a product, final Intent launchIntent) {
        helper().launchSubscriptionPurchaseFlow(activity, product.a(), PURCHASE_REQUEST_CODE, (result, purchase) -> {
            StitcherLogger.d(TAG, "purchase of " + product.a() + ": " + a(result));
            if (result != null && result.isSuccess() && purchase != null) {
                a(purchase, launchIntent);
            }
        });
    }

    /**
     * Sends an owned purchase's receipt to the backend, with where the purchase was started
     * (authSource) and for what (authMethod) from the launch intent.
     */
    public void a(Purchase purchase, Intent launchIntent) {
        Intent report = new Intent(StitcherApp.getAppContext(), PostService.class)
                .setAction("SUCCESSFUL_PURCHASE")
                .putExtra("EXTRA_PURCHASE_RECEIPT", purchase.getOriginalJson());
        if (launchIntent != null) {
            report.putExtra("authSource", launchIntent.getSerializableExtra("authSource"));
            report.putExtra("authMethod", launchIntent.getStringExtra("authMethod"));
        }
        StitcherApp.launchService(report);
    }

    /** Ends the helper: answers still pending are dropped. */
    public synchronized void b() {
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    }
}
