/*
 * Click handler that dismisses the controller's ad: it marks it dismissed, clears the loaded flag,
 * then hides the view.
 */
package com.pelvarel.app;

import android.view.View;

class AdController$3
    implements android.view.View.OnClickListener
{
    final AdController adController;

    AdController$3(AdController adcontroller) {
        adController = adcontroller;

    }

    public void onClick(View view)
    {
        AdController.setDismissed(adController, true);
        AdController.setLoaded(adController, false);
        adController.hideAd();
    }
}
