/*
 * Google ads AdListener bound to an AdController that keeps the controller's loading and loaded
 * flags in step with load results and shows or hides the ad. Exceptions thrown inside these
 * callbacks are logged, not rethrown.
 */
package com.pelvarel.app;

import com.google.android.gms.ads.AdListener;
import com.pelvarel.utils.StitcherLogger;

class AdController$2 extends AdListener {
    final AdController adController;

    AdController$2(AdController adcontroller) {
        super();
        adController = adcontroller;
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int i)
    {
        try
        {
            // The error code is not used; any failure clears the loading flag before hiding the
            // ad.
            AdController.setLoading(adController, false);
            adController.hideAd();
        }
        catch (Exception exception)
        {
            StitcherLogger.e(AdController.getTag(), exception);
        }
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded()
    {
        try
        {
            AdController.setLoading(adController, false);
            AdController.setLoaded(adController, true);
            adController.showAd();
        }
        catch (Exception exception)
        {
            StitcherLogger.e(AdController.getTag(), exception);
        }
    }

    public void onAdOpened() {
    }
}
