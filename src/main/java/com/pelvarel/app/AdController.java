package com.pelvarel.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelvarel.ux.MultiSizeRelativeLayout;

/**
 * Banner ad in a resizable layout with a close button: a request (REQUEST_ADVERTISEMENT,
 * AdController$1) loads a banner, a loaded one is shown and the next is asked for after the
 * refresh interval; a failed load or a lost connection hides it, and the close button dismisses
 * banners for good. The layout's size decides whether the banner fits (AdController$4).
 */
public class AdController {
    private static final String TAG = AdController.class.getSimpleName();
    /** Seconds between two banner loads. */
    private static final long AD_REFRESH_SECONDS = 60L;

    /** The banner settings AdController$1 reads. */
    static final class AdConfig {
        long getAdRefreshInterval() {
            return AD_REFRESH_SECONDS;
        }
    }

    private final MultiSizeRelativeLayout adLayout;
    private final AdView adView;
    private final AdConfig config = new AdConfig();
    private final AdController$1 receiver = new AdController$1(this, "AdControllerReceiver");
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable adRequest = () -> StitcherApp.broadcast(new Intent("REQUEST_ADVERTISEMENT"));
    private long refreshDelay = 0L;
    private boolean loading = false;
    private boolean loaded = false;
    private boolean dismissed = false;

    /** The banner goes into the layout, which stays hidden until one is loaded. */
    public AdController(MultiSizeRelativeLayout adLayout, View closeButton) {
        this.adLayout = adLayout;
        this.adLayout.setVisibility(View.GONE);
        this.adView = new AdView(adLayout.getContext());
        this.adView.setAdListener(new AdController$2(this));
        this.adLayout.addView(this.adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        closeButton.setOnClickListener(new AdController$3(this));
        this.adLayout.setOnResizeListener(new AdController$4(this));
        this.receiver.registerLocalReceiver();
        scheduleRefresh(0L);
    }

    static String getTag() {
        return TAG;
    }

    static AdConfig getConfig(AdController controller) {
        return controller.config;
    }

    static View getAdView(AdController controller) {
        return controller.adView;
    }

    static void setRefreshDelay(AdController controller, long delayMs) {
        controller.refreshDelay = delayMs;
    }

    static void setLoading(AdController controller, boolean loading) {
        controller.loading = loading;
    }

    static void setLoaded(AdController controller, boolean loaded) {
        controller.loaded = loaded;
    }

    static void setDismissed(AdController controller, boolean dismissed) {
        controller.dismissed = dismissed;
    }

    /** Loads a banner, unless one is loading, banners were dismissed, ads are off or the app is offline. */
    static void loadAd(AdController controller) {
        if (controller.loading || controller.dismissed || StitcherApp.isAdsDisabled() || StitcherApp.isOffline()) {
            return;
        }
        controller.loading = true;
        controller.adView.loadAd(new AdRequest.Builder().build());
    }

    /** Asks for the next banner after the refresh interval plus the given delay. */
    public void scheduleRefresh(long delayMs) {
        this.handler.removeCallbacks(this.adRequest);
        this.handler.postDelayed(this.adRequest, this.refreshDelay + delayMs);
    }

    /** Shows a loaded banner and asks for the next one. */
    public void showAd() {
        if (!this.loaded || this.dismissed) {
            return;
        }
        this.adLayout.setVisibility(View.VISIBLE);
        scheduleRefresh(0L);
    }

    /** Hides the banner; unless dismissed, another is asked for later. */
    public void hideAd() {
        this.adLayout.setVisibility(View.GONE);
        if (!this.dismissed) {
            scheduleRefresh(0L);
        } else {
            this.handler.removeCallbacks(this.adRequest);
        }
    }

    /** The banner's screen is gone. */
    public void destroy() {
        this.receiver.unregisterLocalReceiver();
        this.handler.removeCallbacks(this.adRequest);
        this.adView.destroy();
    }
}
