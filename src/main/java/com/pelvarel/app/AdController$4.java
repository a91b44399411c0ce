/*
 * Resize listener that, after each size change of the ad's layout, posts work to the view's
 * thread. That work decides whether the AdView is shown, hidden, or replaced by an immediate
 * refresh.
 */
package com.pelvarel.app;

import android.support.v7.cr;
import android.support.v7.cu;
import android.view.View;

import com.pelvarel.listeners.MyOnResizeListener;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.ux.MultiSizeRelativeLayout;

class AdController$4 extends MyOnResizeListener
{
    final AdController adController;

    AdController$4(AdController adcontroller) {
        super();
        adController = adcontroller;
    }

    public void onResize(MultiSizeRelativeLayout multisizerelativelayout, int width, final int height, final int oldw, final int oldh)
    {
        multisizerelativelayout.post(new Runnable() {

            public void run()
            {
                try
                {
                    // Height minus 16, divided by cr.a().af(), rounded to nearest: height 116 with
                    // af() of 2 gives (int)(50 + 0.5) = 50, which falls to the hide branch.
                    int h = (int)((height - 16) / cr.a().af() + .5F);
                    // A value outside 0..250, or ads being disabled, schedules an immediate
                    // refresh instead; only 51..250 makes the view visible.
                    if (h < 0 || h > 250 || StitcherApp.isAdsDisabled()) {
                        adController.scheduleRefresh(0L);
                    } else if (h > 50) {
                        AdController.getAdView(adController).setVisibility(View.VISIBLE);
                        AdController.getAdView(adController).bringToFront();
                        AdController.getAdView(adController).invalidate();
                        cu.a().ap();
                    } else {
                        AdController.getAdView(adController).setVisibility(View.GONE);
                    }
                }
                catch (Exception e)
                {
                    StitcherLogger.e(AdController.getTag(), e);
                }
            }
        });
    }
}
