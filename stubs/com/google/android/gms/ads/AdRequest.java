// Stand-in for the Google Mobile Ads request, which no registry serves here. It carries nothing:
// the ad service can't be had, so no request leaves the device.
package com.google.android.gms.ads;

public final class AdRequest {
    /** Error code given to AdListener.onAdFailedToLoad when no ad could be had. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
