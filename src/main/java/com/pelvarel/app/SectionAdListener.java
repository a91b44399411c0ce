/*
 * Ad callbacks for a Section: a failed load clears the section's loading flag and hides the ad,
 * and a successful load clears that flag, marks the ad loaded and shows it.
 */
package com.pelvarel.app;

import com.google.android.gms.ads.AdListener;
import com.pelvarel.utils.StitcherLogger;

class SectionAdListener extends AdListener {
    final Section section;

    SectionAdListener(Section section) {
        super();
        this.section = section;
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdFailedToLoad(int errorCode) {
        // Exceptions are logged under Section's tag instead of being thrown out of the ad
        // callback.
        try {
            Section.setAdLoading(this.section, false);
            this.section.hideAd();
        } catch (Exception e) {
            StitcherLogger.e(Section.getLogTag(), e);
        }
    }

    public final void onAdLoaded() {
        try {
            Section.setAdLoading(this.section, false);
            Section.setAdLoaded(this.section, true);
            this.section.showAd();
        } catch (Exception e) {
            StitcherLogger.e(Section.getLogTag(), e);
        }
    }
}
