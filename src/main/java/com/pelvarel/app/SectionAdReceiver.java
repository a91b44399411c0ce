/*
 * Maps two local broadcast actions to Section ad actions through an intermediate code.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

import java.util.concurrent.TimeUnit;

/*
 * Local receiver of a Section: an ad request schedules a new ad load using the configured
 * refresh interval, and a lost network connection hides the ad.
 */
class SectionAdReceiver extends StitcherBroadcastReceiver {
    final Section section;

    SectionAdReceiver(Section section, String s) {
        super(s);
        this.section = section;
    }

    public final void onReceive(String action, Intent intent) {
        // Each action is first turned into a code, and the code is then acted on; any other action
        // leaves -1, and nothing happens.
        int result = -1;

        switch(action) {
            case "REQUEST_ADVERTISEMENT":
                result = 0;
                break;
            case "NETWORK_DISCONNECTED":
                result = 1;
                break;
            default:
        }

        switch(result) {
            case 0:
                // The configured refresh seconds are converted to milliseconds and stored before
                // loadAd is called, for example 30 seconds becomes 30000.
                Section.setAdRequestDelay(this.section, TimeUnit.MILLISECONDS.convert(Section.getAdConfig(this.section).getAdRefreshSeconds(), TimeUnit.SECONDS));
                Section.loadAd(this.section);
                break;
            case 1:
                this.section.hideAd();
                break;
            default:
        }
    }

    @Override
    public final void registerLocalReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REQUEST_ADVERTISEMENT");
        intentFilter.addAction("NETWORK_DISCONNECTED");
        // Only these two actions are subscribed, matching the cases handled in onReceive.
        super.registerLocalReceiver(intentFilter);
    }
}
