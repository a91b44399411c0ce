/*
 * Local broadcast receiver for an AdController that listens for two actions. On
 * REQUEST_ADVERTISEMENT it sets the controller's refresh delay from the configured interval and
 * then loads an ad; on NETWORK_DISCONNECTED it hides the ad.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

import java.util.concurrent.TimeUnit;

class AdController$1 extends StitcherBroadcastReceiver {
    final AdController adController;

    AdController$1(AdController adcontroller, String s) {
        super(s);
        adController = adcontroller;
    }

    public void onReceive(String action, Intent intent)
    {
        // Each action string is first mapped to an index; any other action stays at -1, matches no
        // case below and is ignored.
        int actionIndex = -1;
        switch (action)
        {
        case "REQUEST_ADVERTISEMENT":
            actionIndex = 0;
            break;
        case "NETWORK_DISCONNECTED":
            actionIndex = 1;
            break;
        default:
            break;
        }
        switch (actionIndex)
        {
        case 0:
            // The config interval is in seconds and is converted to milliseconds (30 becomes
            // 30000) before loadAd runs.
            AdController.setRefreshDelay(adController, TimeUnit.MILLISECONDS.convert(AdController.getConfig(adController).getAdRefreshInterval(), TimeUnit.SECONDS));
            AdController.loadAd(adController);
            break;
        case 1:
            adController.hideAd();
            break;
        }
    }

    public void registerLocalReceiver()
    {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("REQUEST_ADVERTISEMENT");
        intentfilter.addAction("NETWORK_DISCONNECTED");
        registerLocalReceiver(intentfilter);
    }
}
