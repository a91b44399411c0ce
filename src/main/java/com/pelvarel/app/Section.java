package com.pelvarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.cr;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Entry points that open PlayerActivity; each returns without starting anything when the app is
 * offline or the first settings check holds.
 * <p>
 * An instance is the banner-ad section of a screen: while started it asks for an ad
 * (REQUEST_ADVERTISEMENT, SectionAdReceiver), shows a loaded one in its container and asks for the
 * next one after the refresh interval; a failed load or a lost connection hides it.
 */
public class Section {
    private static final String TAG = Section.class.getSimpleName();
    /** Seconds between two banner loads. */
    private static final long AD_REFRESH_SECONDS = 60L;

    /** The banner settings SectionAdReceiver reads. */
    static final class AdConfig {
        long getAdRefreshSeconds() {
            return AD_REFRESH_SECONDS;
        }
    }

    private final Context context;
    private final ViewGroup adContainer;
    private final AdConfig adConfig = new AdConfig();
    private final SectionAdReceiver adReceiver = new SectionAdReceiver(this, "SectionAdReceiver");
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable adRequest = () -> StitcherApp.broadcast(new Intent("REQUEST_ADVERTISEMENT"));
    private AdView adView = null;
    private Animation adAnimation = null;
    private long adRequestDelay = 0L;
    private boolean adLoading = false;
    private boolean adLoaded = false;
    private boolean adShowing = false;
    private boolean hidePending = false;

    /** The banner goes into the container, which stays hidden while there is no ad. */
    public Section(Context context, ViewGroup adContainer) {
        this.context = context;
        this.adContainer = adContainer;
        this.adContainer.setVisibility(View.GONE);
    }

    static String getLogTag() {
        return TAG;
    }

    static AdConfig getAdConfig(Section section) {
        return section.adConfig;
    }

    static void setAdRequestDelay(Section section, long delayMs) {
        section.adRequestDelay = delayMs;
    }

    static void setAdLoading(Section section, boolean loading) {
        section.adLoading = loading;
    }

    static void setAdLoaded(Section section, boolean loaded) {
        section.adLoaded = loaded;
    }

    static void endAdAnimation(Section section) {
        section.adAnimation = null;
    }

    /** Loads a banner, unless one is loading, ads are off or the app is offline. */
    static void loadAd(Section section) {
        if (section.adLoading || StitcherApp.isAdsDisabled() || StitcherApp.isOffline()) {
            return;
        }
        if (section.adView == null) {
            section.adView = new AdView(section.context);
            section.adView.setAdListener(new SectionAdListener(section));
            section.adContainer.addView(section.adView);
        }
        section.adLoading = true;
        section.adView.loadAd(new AdRequest.Builder().build());
    }

    /** Asks for the next banner after the refresh delay plus the given one. */
    public void requestAdDelayed(long delayMs) {
        this.handler.removeCallbacks(this.adRequest);
        this.handler.postDelayed(this.adRequest, this.adRequestDelay + delayMs);
    }

    public boolean isAdShowing() {
        return this.adShowing;
    }

    /** Fades a loaded banner in; AdShowAnimationListener then schedules the next one. */
    public void showAd() {
        this.adShowing = true;
        this.hidePending = false;
        if (!this.adLoaded || (this.adAnimation != null)) {
            return;
        }
        if (this.adContainer.getVisibility() == View.VISIBLE) {
            requestAdDelayed(0L);
            return;
        }
        this.adContainer.setVisibility(View.VISIBLE);
        startAdAnimation(new AlphaAnimation(0f, 1f), new AdShowAnimationListener(this));
    }

    /**
     * Fades the banner out; once AdHideAnimationListener has run (and nothing showed it again
     * meanwhile), the second call removes it from the layout.
     */
    public void hideAd() {
        this.adShowing = false;
        if (this.adAnimation != null) {
            return;
        }
        if (this.hidePending || (this.adContainer.getVisibility() != View.VISIBLE)) {
            this.hidePending = false;
            this.adContainer.setVisibility(View.GONE);
            return;
        }
        this.hidePending = true;
        startAdAnimation(new AlphaAnimation(1f, 0f), new AdHideAnimationListener(this));
    }

    private void startAdAnimation(Animation animation, Animation.AnimationListener listener) {
        this.adAnimation = animation;
        animation.setDuration(300L);
        animation.setAnimationListener(listener);
        this.adContainer.startAnimation(animation);
    }

    /** The screen is in front: banners are asked for while ads are on. */
    public void start() {
        this.adReceiver.registerLocalReceiver();
        if (!StitcherApp.isAdsDisabled()) {
            requestAdDelayed(0L);
        }
    }

    public void stop() {
        this.adReceiver.unregisterLocalReceiver();
        this.handler.removeCallbacks(this.adRequest);
    }

    public void destroy() {
        stop();
        if (this.adView != null) {
            this.adView.destroy();
        }
    }

    public static void launch(Activity activity) {
        launch(activity, false);
    }

    public static void launch(Activity activity, boolean disableAds) {
        if (cr.a().aa() || StitcherApp.isOffline())
            return;

        final Intent intent = new Intent(activity, PlayerActivity.class).setAction("NOW_PLAYING_INFO");

        // SINGLE_TOP with CLEAR_TOP reuses an existing player instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("disableAds", disableAds);

        activity.startActivity(intent);
    }

    public static void launch(Context context, int playlistPosition) {
        if (cr.a().aa() || StitcherApp.isOffline())
            return;

        final Intent intent = new Intent(context, PlayerActivity.class).setAction("NOW_PLAYING_INFO");

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Passes the playlist position to the player as playlistIndex.
        intent.putExtra("playlistIndex", playlistPosition);

        context.startActivity(intent);
    }

    /**
     * Wizard launch sets no action and no CLEAR_TASK and returns its result through requestCode.
     */
    public static void launchFromWizard(AppCompatActivity activity, long feedId, int requestCode) {
        if (cr.a().aa() || StitcherApp.isOffline())
            return;

        final Intent intent = new Intent(activity, PlayerActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("feedId", feedId);
        intent.putExtra("fromWizard", true);
        activity.startActivityForResult(intent, requestCode);
    }
}
