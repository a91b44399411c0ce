package com.pelvarel.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.AdCartManager;
import com.pelvarel.utils.CountdownTimerImageButton;
import com.pelvarel.utils.NoLeakWebView;
import com.pelvarel.utils.StitcherLogger;

/**
 * Full-screen roadblock ad. On start the panel is moved off-screen, the frame fades in, the panel
 * slides up and the close countdown begins. Dismissing slides the panel out and returns RESULT_OK.
 */
public class RoadblockAdActivity extends ActionBarHelper {

    private static final String TAG = RoadblockAdActivity.class.getSimpleName();

    private NoLeakWebView webView;
    private ProgressBar progressBar;
    private FrameLayout adFrame;
    private LinearLayout slidingPanel;
    private CountdownTimerImageButton closeButton;
    private String adUrl = null;
    private long roadblockId = -1;
    /**
     * onStart runs again after every stop. This flag makes the ad load, and the cart entries get
     * consumed, only once per activity instance.
     */
    private boolean adShown = false;
    private boolean impressionPosted = false;

    private void postRoadblockImpression(long roadblockId) {
        // Hand the roadblock impression to the post service
        Intent intent = new Intent(StitcherApp.getAppContext(), PostService.class);
        intent.setAction("POST_ROADBLOCK_IMPRESSION");
        intent.putExtra("POST_ROADBLOCK_ID", roadblockId);
        StitcherApp.launchService(intent);
    }

    private void showRoadblock() {

        if (!adShown) {
            adShown = true;
            // Log the show ad action
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "ADKIT showAdIfNotAlreadyShowing(): SHOW ROADBLOCK");
            }
            // Position the sliding panel off the bottom of the screen
            positionOffscreen();

            // Fade in the ad frame
            fadeInAd();

            // Get the url for the roadblock ad
            adUrl = AdCartManager.getInstance().getRoadblockUrl();
            loadAdUrl(adUrl, false);

            // Get the id for the roadblock ad, then reset the ad info
            roadblockId = AdCartManager.getInstance().getRoadblockId();
            AdCartManager.getInstance().resetRoadblockUrl();
            AdCartManager.getInstance().resetRoadblockId();

            // Setup the webviewclient to handle events
            setupWebViewClient();
        }
    }

    private void setupWebViewClient() {
        // If we have a webview, give it a client
        if (this.webView != null) {
            this.webView.setWebViewClient(new StitcherWebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.INVISIBLE);
                    // Posted only for the first page that finishes loading in this view.
                    if (!impressionPosted) {
                        impressionPosted = true;
                        postRoadblockImpression(roadblockId);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Show the progress bar
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // When the base client claims a URL, it opens in the device browser instead.
                    // If that start fails, the error is logged and the URL is still reported as
                    // handled.
                    boolean retVal = super.shouldOverrideUrlLoading(view, url);
                    if (retVal) {
                        try {
                            // Launch the default web browser on the user's device to this url.
                            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(linkIntent);
                        } catch (Exception ex) {
                            StitcherLogger.e(TAG, ex);
                        }
                    }
                    return retVal;
                }
            });

        }
    }

    public void fadeInAd() {
        // Fades to 90% opacity over 800 ms and holds there because of fillAfter. The slide-in
        // waits for the fade to end.
        Animation ani = new AlphaAnimation(0.0f, 0.90f);
        ani.setDuration(800);
        ani.setFillAfter(true);
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                slideIn();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Empty but needs to be implemented for setAnimationListener to work.
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Empty but needs to be implemented for setAnimationListener to work.
            }
        });
        adFrame.startAnimation(ani);
    }


    protected void loadAdUrl(String url, boolean isTest) {
        if (this.webView != null) {
            this.webView.loadUrl(url);
        }
    }

    // Slide the ad panel onto the screen
    @SuppressLint("NewApi")
    public void slideIn() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        TranslateAnimation anim;
        // Moves from one screen height below its laid-out spot up to that spot. On a 1920 px tall
        // display it travels from +1920 to 0 over 850 ms.
        anim = new TranslateAnimation(0, 0, size.y, 0);
        anim.setDuration(850);
        anim.setFillAfter(true);
        anim.setFillBefore(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // The close countdown starts only once the panel has finished sliding in.
                closeButton.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Empty but needs to be implemented for setAnimationListener to work.
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Empty but needs to be implemented for setAnimationListener to work.
            }
        });
        slidingPanel.startAnimation(anim);
    }

    // Slide the ad panel off the screen
    @SuppressLint("NewApi")
    public void slideOut() {
        // The frame disappears at once. The result is set and the activity finishes only after the
        // 750 ms slide-out ends.
        adFrame.setVisibility(View.GONE);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        TranslateAnimation anim;
        anim = new TranslateAnimation(0, 0, 0, size.y);
        anim.setDuration(750);
        anim.setFillAfter(true);
        anim.setFillBefore(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Tell the app that the roadblock is finished
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Empty but needs to be implemented for setAnimationListener to work.
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Empty but needs to be implemented for setAnimationListener to work.
            }
        });
        slidingPanel.startAnimation(anim);
    }


    // Position the sliding panel off the screen
    @SuppressLint("NewApi")
    public void positionOffscreen() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // A zero-length translate with fillAfter keeps the panel drawn one screen height down. It
        // stays out of sight when made visible and until slideIn runs. Only drawing moves, not
        // layout.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, size.y);
        anim.setDuration(0);
        anim.setFillAfter(true);
        anim.setFillBefore(true);
        slidingPanel.startAnimation(anim);
        slidingPanel.setVisibility(View.VISIBLE);
    }


    @Override
    public void onBackPressed() {
        // Send the user to the home screen instead of closing the ad
        Intent intentHome = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        startActivity(intentHome);
    }

    public void onClickDismiss(View view) {
        slideOut();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_roadblock_ad);
        // Get our views
        this.webView = NoLeakWebView.class.cast(findViewById(R.id.webView));
        this.progressBar = ProgressBar.class.cast(findViewById(R.id.progressBar));
        this.adFrame = FrameLayout.class.cast(findViewById(R.id.ad_frame));
        this.slidingPanel = LinearLayout.class.cast(findViewById(R.id.slidingPanel));
        this.closeButton = CountdownTimerImageButton.class.cast(findViewById(R.id.close_button));
    }

    @Override
    protected void onDestroy() {
        // Cleanup before destroy
        try {
            // The inner catch stops a failing destroy() from skipping the rest. The finally clears
            // the field, which the null checks in loadAdUrl and setupWebViewClient rely on, and
            // always reaches super.onDestroy.
            try {
                if (this.webView != null) {
                    this.webView.destroy();
                }
            } catch (Exception ex) {
                StitcherLogger.e(TAG, ex);
            }
        } finally {
            this.webView = null;
            super.onDestroy();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        showRoadblock();
    }
}
