/*
 * Runs a subscription purchase screen made of a paged carousel that advances on its own, monthly
 * and annual purchase buttons, and a message area. onStart fills in the launch intent's auth
 * extras, starts billing setup and registers a local receiver. Setup completion leads, after a
 * short delay, to an inventory query whose result enables the buttons and redraws through
 * updateViews. The receiver builds the carousel adapter when CAROUSEL_LOADED arrives, advances
 * pages on SWIPE_NEXT broadcasts that it keeps rescheduling, and closes the screen a few seconds
 * after a purchase makes the subscription active. Touch, onResume, onPause and onStop schedule or
 * cancel those delayed broadcasts.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.cv;
import android.support.v7.dn;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.utils.IabHelper;
import com.android.vending.utils.IabResult;
import com.android.vending.utils.Inventory;
import com.android.vending.utils.Purchase;
import com.helpshift.support.Support;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;
import com.pelvarel.ux.StitcherButtonView;
import com.pelvarel.ux.StitcherTextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumBillingActivity extends BaseActivity implements

        IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener {

    static private final String
            logTag = PremiumBillingActivity.class.getSimpleName();

    /**
     * Carousel JSON; it starts null and is replaced on each CAROUSEL_LOADED, either by its own
     * carouselData object or by the one returned from the store.
     */
    private JSONObject carousel = null;
    private dn billing = null;
    private final PlaylistStore dataManager;
    /**
     * Handles the four local actions listed in registerLocalReceiver; registration happens in
     * onStart and removal in onStop, so broadcasts sent while the activity is stopped are not
     * handled here.
     */
    private StitcherBroadcastReceiver receiver =
            new StitcherBroadcastReceiver("PremiumBillingReceiver") {
        public void onReceive(final String action, final Intent intent) {
            switch (action) {
                case "SWIPE_NEXT": {
                    // Rescheduling comes first, so the timer keeps firing every 10 seconds even
                    // when no page change happens below.
                    StitcherApp.scheduleBroadcast(PremiumBillingActivity.this.swipeNextIntent, PremiumBillingActivity.this.carouselTimeoutMs);

                    // Advances only when there are at least two pages, and never wraps: with three
                    // pages at item 2, next is 3, which is not below the count, so the pager stays
                    // on the last page.
                    if ((null != PremiumBillingActivity.this.viewPager) &&
                            (null != PremiumBillingActivity.this.viewPager.getAdapter()) &&
                            (PremiumBillingActivity.this.viewPager.getAdapter().getCount() >= 2)) {
                        final int nextItem =
                                PremiumBillingActivity.this.viewPager.getCurrentItem() + 1;

                        if (nextItem < PremiumBillingActivity.this.viewPager.getAdapter().getCount()) {
                            PremiumBillingActivity.this.viewPager.setCurrentItem(nextItem);
                        }
                    }
                    break;
                }
                case "CLOZE_ACTIVITY": {
                    PremiumBillingActivity.this.finish();
                    break;
                }
                case "CAROUSEL_LOADED":
                    final long
                            stationId = intent.getLongExtra("stationId", 0L);
                    // Broadcasts for any other station id are ignored; the id compared here is the
                    // same one passed to requestCarousel in onStart.
                    if (23L != stationId) {
                        break;
                    }

                    PremiumBillingActivity.this.findViewById(R.id.layout_payment_loading).setVisibility(View.GONE);

                    // Unwraps a nested carouselData object if the current JSON has one, otherwise
                    // loads by station and carousel id from the store; on the first load the field
                    // is still null, so the store path is taken.
                    if ((null != PremiumBillingActivity.this.carousel) && (PremiumBillingActivity.this.carousel.has("carouselData"))) {
                        PremiumBillingActivity.this.carousel = PremiumBillingActivity.this.carousel.optJSONObject("carouselData");
                    } else {
                        PremiumBillingActivity.this.carousel = PremiumBillingActivity.this.dataManager.getCarousel(
                                stationId, intent.getLongExtra("carouselId", 0L));
                    }

                    final cv carouselAdapter =
                            new cv(PremiumBillingActivity.this.getBaseContext(),
                                    PremiumBillingActivity.this.carouselContainer,
                                    PremiumBillingActivity.this.carousel,
                                    false,
                                    false);

                    try {
                        // The value passed is height over width as a float, e.g. height 400 and
                        // width 800 give 0.5. Without both keys a fixed fallback is passed, and a
                        // JSONException from getInt is logged and leaves the adapter without
                        // either call.
                        if ((PremiumBillingActivity.this.carousel.has("height")) && (PremiumBillingActivity.this.carousel.has("width"))) {
                            carouselAdapter.b(
                                    ((float) PremiumBillingActivity.this.carousel.getInt("height")) / PremiumBillingActivity.this.carousel.getInt("width"));
                        } else {
                            carouselAdapter.b(0.8333333f);
                        }
                    } catch (final JSONException ex) {
                        StitcherLogger.e(logTag, ex);
                    }

                    PremiumBillingActivity.this.viewPager.setVisibility(View.VISIBLE);
                    PremiumBillingActivity.this.viewPager.setAdapter(carouselAdapter);
                    // The adapter serves as both the pager's adapter and its page change listener,
                    // and it is given the current item right away because no page change has
                    // happened yet.
                    PremiumBillingActivity.this.viewPager.addOnPageChangeListener(carouselAdapter);

                    carouselAdapter.a(PremiumBillingActivity.this.viewPager.getCurrentItem());
                    break;
                case "SUBSCRIPTION_UPDATED":
                    PremiumBillingActivity.this.updateViews();

                    // Only a purchase started from this screen's buttons triggers the close. Any
                    // pending close broadcast is cancelled before a new one is scheduled, so
                    // repeated updates leave a single CLOZE_ACTIVITY due 3 seconds later.
                    if (PremiumBillingActivity.this.purchaseStarted) {
                        switch (cu.a().u()) {
                            case ACTIVE:
                                PremiumBillingActivity.this.clozeIntent =
                                        StitcherApp.cancelBroadcast(PremiumBillingActivity.this.clozeIntent);
                                PremiumBillingActivity.this.clozeIntent =
                                        StitcherApp.scheduleBroadcast(new Intent("CLOZE_ACTIVITY"),
                                                PremiumBillingActivity.this.clozeDelayMs);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Registers for the same four actions handled in onReceive; an action added to one must
        // also be added to the other.
        @Override
        public void registerLocalReceiver() {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("CAROUSEL_LOADED");
            intentFilter.addAction("SWIPE_NEXT");
            intentFilter.addAction("SUBSCRIPTION_UPDATED");
            intentFilter.addAction("CLOZE_ACTIVITY");
            this.registerLocalReceiver(intentFilter);
        }
    };

    /**
     * Pending SWIPE_NEXT broadcast returned by scheduleBroadcast, kept so it can be cancelled on
     * touch and in onPause.
     */
    private Intent swipeNextIntent = null;
    /**
     * Auto-advance delays in milliseconds: 10 s between receiver-driven swipes and for a normal
     * first swipe, 20 s for the first swipe in the long case chosen in onResume, and 30 s after
     * the user lifts a finger.
     */
    private final long
            carouselTimeoutMs =
                TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS),
            longTimeoutMs =
                TimeUnit.MILLISECONDS.convert(20, TimeUnit.SECONDS),
            swipeTimeoutMs =
                TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    /**
     * Pending CLOZE_ACTIVITY broadcast, cancelled before each reschedule and in onStop.
     */
    private Intent clozeIntent = null;
    private final long clozeDelayMs =
            TimeUnit.MILLISECONDS.convert(3, TimeUnit.SECONDS);

    private ViewPager viewPager = null;
    private LinearLayout carouselContainer =
            null;
    private View messageContainer =
            null;
    private TextView messageText =
            null;
    private String message = null;
    private View placeholderView =
            null;
    private StitcherButtonView
            primaryButton =
                null,
            secondaryButton =
                null;
    /**
     * Set by the inventory query when a purchase with state 0 exists for the monthly or annual
     * item.
     */
    private boolean hasMonthlySubscription = false;
    private boolean hasAnnualSubscription = false;
    /**
     * The buttons stay disabled until an inventory query returns code 0.
     */
    private boolean inventoryLoaded = false;
    /**
     * Guards the one-time pager sizing in the global layout listener; it is reset in onResume so
     * the size is applied again after each resume.
     */
    private boolean layoutApplied = false;
    /**
     * Set by either purchase button; SUBSCRIPTION_UPDATED closes the screen only once this is
     * true.
     */
    private boolean purchaseStarted = false;
    /**
     * Account used for the auth URI and the carousel request. onStart takes it from the store
     * default, then from the cid query parameter when the launch intent already carries
     * authMethod.
     */
    private long accountId = 0;

    /**
     * Any touch on the pager cancels the pending auto-swipe, and lifting the finger schedules a
     * new one 30 seconds later, so the carousel doesn't move while the user is handling it;
     * returning false lets the pager still process the gesture.
     */
    private final View.OnTouchListener
            swipeListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            PremiumBillingActivity.this.swipeNextIntent =
                    StitcherApp.cancelBroadcast(PremiumBillingActivity.this.swipeNextIntent);

            if ((MotionEvent.ACTION_UP == event.getAction())) {
                PremiumBillingActivity.this.swipeNextIntent =
                        StitcherApp.scheduleBroadcast(new Intent("SWIPE_NEXT"),
                                PremiumBillingActivity.this.swipeTimeoutMs);
            }
            return false;
        }
    };

    /**
     * Both singletons are fetched at construction, before onCreate, so every lifecycle method can
     * use them.
     */
    public PremiumBillingActivity() {
        super();

        dataManager = PlaylistStore.getInstance();
        billing = dn.a();
    }

    /**
     * Stores the resolved string as the current message, logs it as a breadcrumb and redraws; the
     * message stays until a later call or the ACTIVE branch replaces it.
     */
    private void showMessage(final int stringId) {
        this.message = this.getString(stringId);

        StitcherLogger.breadcrumb(logTag, this.message);

        this.updateViews();
    }

    /**
     * Redraws from the subscription state, the stored message and the inventory flag. A trimmed
     * affiliate key equal to howl-mobile forces the NONE state, so such accounts see the purchase
     * options whatever cu.a().u() returns.
     */
    private void updateViews() {
        final String affiliateKey =
                UrlUtils.trimWhitespace(cu.a().w());
        final SortOptions.SubscriptionState activeSubscription;

        if ("howl-mobile".equals(affiliateKey)) {
            activeSubscription = SortOptions.SubscriptionState.NONE;
        } else {
            activeSubscription = cu.a().u();
        }

        switch (activeSubscription) {
            // ACTIVE replaces any stored message with the active-account text and hides the button
            // row.
            case ACTIVE:
                this.message = this.getString(R.string.payment_account_active);

                this.findViewById(R.id.layout_payment_buttons).setVisibility(View.GONE);
                break;

            // Expired states hide the option rows with INVISIBLE, which keeps their space, and
            // relabel the two remaining buttons as renew and cancel.
            case ACTIVE_EXPIRED:
            case ACTIVE_EXPIRED_PROMPTED:
                this.findViewById(R.id.layout_payment_option_monthly).setVisibility(View.INVISIBLE);
                this.findViewById(R.id.layout_payment_option_annual).setVisibility(View.INVISIBLE);
                this.findViewById(R.id.layout_payment_option_cancel).setVisibility(View.INVISIBLE);

                this.primaryButton.setText(R.string.payment_button_renew_label);
                this.secondaryButton.setText(R.string.payment_button_cancel_label);
                break;

            default:
                break;
        }

        // The same enable step runs in the layout listener, so the buttons follow inventoryLoaded
        // whichever path runs last.
        this.primaryButton.setEnabled(this.inventoryLoaded);
        this.secondaryButton.setEnabled(this.inventoryLoaded);

        this.messageText.setText(this.message);

        // An empty or null message hides the message box and shows the placeholder in its place.
        if (TextUtils.isEmpty(this.message)) {
            this.messageContainer.setVisibility(View.GONE);

            this.placeholderView.setVisibility(View.VISIBLE);
        } else {
            this.messageContainer.setVisibility(View.VISIBLE);

            this.placeholderView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * Sets purchaseStarted before calling billing.a with dn.a.c and the launch intent, which
     * onStart has filled with authSource and authMethod.
     */
    public void onClick_AnnualSubscriptionButton(final View view) {
        this.purchaseStarted = true;

        this.billing.a(this,
                dn.a.c,
                this.getIntent());
    }

    public void onClick_CloseButton(final View view) {
        this.finish();
    }

    /**
     * Opens the Helpshift conversation screen and closes this one.
     */
    public void onClick_HelpshiftButton(final View view) {
        Support.showConversation(this);

        this.finish();
    }

    /**
     * Same as the annual button but passes dn.a.a.
     */
    public void onClick_MonthlySubscriptionButton(final View view) {
        this.purchaseStarted = true;

        this.billing.a(this,
                dn.a.a,
                this.getIntent());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this call precedes
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.payment_main);
        this.getSupportActionBar().hide();

        this.carouselContainer = (LinearLayout) this.findViewById(R.id.layout_payment_carousel_container);

        this.viewPager = (ViewPager) this.findViewById(R.id.viewpager_payment_carousel);
        this.viewPager.setOnTouchListener(this.swipeListener);

        this.messageContainer = this.findViewById(R.id.layout_payment_message_container);
        this.messageText = (StitcherTextView) this.findViewById(R.id.text_payment_message);
        this.placeholderView = this.findViewById(R.id.view_payment_message);

        this.primaryButton = (StitcherButtonView) this.findViewById(R.id.button_payment_option_monthly);

        this.secondaryButton = (StitcherButtonView) this.findViewById(R.id.button_payment_option_cancel);

        // The listener runs on every layout pass but acts once per resume. It waits until a cv
        // adapter has been set and the pager has a nonzero measured width, then passes that width
        // to the adapter and sets the pager height to the adapter's a() value times the width.
        this.viewPager.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        try {
                            if (!(PremiumBillingActivity.this.viewPager.getAdapter() instanceof cv)) {
                                return;
                            }

                            final float measuredWidth = PremiumBillingActivity.this.viewPager.getMeasuredWidth();
                            if ((measuredWidth > 0f) &&
                                    (!PremiumBillingActivity.this.layoutApplied)) {
                                PremiumBillingActivity.this.layoutApplied = true;

                                (cv.class.cast(PremiumBillingActivity.this.viewPager.getAdapter())).a(measuredWidth);

                                PremiumBillingActivity.this.viewPager.setLayoutParams(
                                        new LinearLayout.LayoutParams((int) measuredWidth,
                                                (int) ((cv.class.cast(PremiumBillingActivity.this.viewPager.getAdapter())).a() *
                                                        measuredWidth)));

                                PremiumBillingActivity.this.primaryButton.setEnabled(
                                        PremiumBillingActivity.this.inventoryLoaded);
                                PremiumBillingActivity.this.secondaryButton.setEnabled(
                                        PremiumBillingActivity.this.inventoryLoaded);
                            }
                        } catch (final Exception ex) {
                            StitcherLogger.e(logTag, ex);
                        }
                    }
                });
    }

    @Override
    public void onIabSetupFinished(final IabResult result) {
        if(AppConfig.DEBUG) StitcherLogger.d(logTag, "onIabSetupFinished(): " +
                this.billing.a(result));

        if(isFinishedOrDestroyed()) {
            return;
        }

        // query the inventory after a short delay
        this.viewPager.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // The activity may have finished during the delay, so the check is
                        // repeated.
                        if(PremiumBillingActivity.this.isFinishedOrDestroyed()) {
                            return;
                        }

                        // A null or failed setup result shows the failure message and skips the
                        // inventory query.
                        if((null == result) || (result.isFailure())) {
                            PremiumBillingActivity.this.showMessage(R.string.purchase_in_app_fail_message);
                            return;
                        }

                        PremiumBillingActivity.this.billing.a(
                                (IabHelper.QueryInventoryFinishedListener) PremiumBillingActivity.this);
                    }

                },
                345L);
    }

    @Override
    protected void onPause() {
        this.swipeNextIntent =
                StitcherApp.cancelBroadcast(this.swipeNextIntent);

        super.onPause();
    }

    @Override
    public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
        if(AppConfig.DEBUG) StitcherLogger.d(logTag, "onQueryInventoryFinished(): " +
                this.billing.a(result) + " : inventory = " + inventory);

        if(isFinishedOrDestroyed()) {
            return;
        }

        // The default of 6 is kept when either argument is null; that sends the call to the
        // unknown-failure branch and keeps case 0 from dereferencing a null inventory.
        int responseCode = 6;

        if (null != result && null != inventory) {
            responseCode = result.getResponse();
        }

        switch (responseCode) {
            case 0:
                this.inventoryLoaded = true;

                // A purchase counts as owned only when it is present and its purchase state is 0.
                Purchase monthlySubscriptionPurchase =
                        inventory.getPurchase(dn.a.a.a());
                this.hasMonthlySubscription =
                        ((null != monthlySubscriptionPurchase) &&
                                (monthlySubscriptionPurchase.getPurchaseState() == 0));

                Purchase annualSubscriptionPurchase =
                        inventory.getPurchase(dn.a.c.a());
                this.hasAnnualSubscription =
                        ((null != annualSubscriptionPurchase) &&
                                (annualSubscriptionPurchase.getPurchaseState() == 0));

                // When the subscription state is not already ACTIVE, each owned purchase is passed
                // to billing.a with the launch intent, and both are passed if both are owned.
                switch (cu.a().u()) {
                    case ACTIVE:
                        break;
                    default:
                        if (this.hasMonthlySubscription) {
                            this.billing.a(
                                    monthlySubscriptionPurchase,
                                    this.getIntent());
                        }
                        if (this.hasAnnualSubscription) {
                            this.billing.a(
                                    annualSubscriptionPurchase,
                                    this.getIntent());
                        }
                        break;
                }

                this.updateViews();
                break;
            // Codes 2 and 3 show the generic purchase failure, 5 shows the billing-unavailable
            // text, and every other code shows the unknown-failure text.
            case 2:
            case 3:
                this.showMessage(R.string.purchase_in_app_fail_message);
                break;
            case 5:
                this.showMessage(R.string.billing_unavailable_message);
                break;
            default:
                this.showMessage(R.string.purchase_in_app_fail_unknown_message);
                break;
        }
    }

    @Override
    public void onResume() {
        // Reset before the layout pass so the global layout listener sizes the pager again after
        // resume.
        this.layoutApplied = false;

        super.onResume();

        StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));

        this.updateViews();

        // The first swipe after resume waits 20 seconds when cr.a().l() is at least 3 or
        // cr.a().ae() is true, otherwise 10 seconds; e.g. l() of 2 with ae() false gives 10
        // seconds.
        final boolean longSwipeTimeout =
                cr.a().l() >= 3 ||
                        cr.a().ae();

        this.swipeNextIntent =
                StitcherApp.scheduleBroadcast(new Intent("SWIPE_NEXT"),
                        ((longSwipeTimeout) ? (this.longTimeoutMs) : (this.carouselTimeoutMs)));
    }

    @Override
    public void onStart() {
        super.onStart();

        if(AppConfig.DEBUG) StitcherLogger.i(logTag, "onStart(): incoming launch intent extras = " +
                UrlUtils.bundleToString(this.getIntent()));

        // Starts from the store's default account for the same station id that is used for the
        // carousel.
        this.accountId = this.dataManager.getDefaultAccountId(23L);
        Intent givenIntent = this.getIntent();

        // With no launch intent a new one is built; it becomes the activity's intent only through
        // the setIntent call below.
        if (null == givenIntent) {
            givenIntent = new Intent("PROMPT_FOR_AUTHENTICATION");
        }

        // The entry point defaults to SETTINGS_PAGE unless the caller supplied one.
        if (!givenIntent.hasExtra("authSource")) {
            givenIntent.putExtra(
                    "authSource",
                    SortOptions.EntryPoint.SETTINGS_PAGE);
        }

        // populate account ID from launch intent if available; otherwise get from default active accountId
        String queryParam =
                givenIntent.getStringExtra("authMethod");

        // Without authMethod, a URI built from accountId is stored back into the intent. With it,
        // the cid query parameter replaces accountId: a cid of 42 gives 42, while a missing or
        // non-numeric cid makes parseLong throw, which is logged and keeps the default.
        if (TextUtils.isEmpty(queryParam)) {
            this.setIntent(
                    givenIntent.putExtra(
                            "authMethod",
                            this.dataManager.buildAuthUri(this.accountId).toString()));
        } else {
            try {
                this.accountId =
                        Long.parseLong(
                                Uri.parse(queryParam)
                                        .getQueryParameter("cid"));
            } catch (final Exception ex) {
                StitcherLogger.e(logTag, ex);
            }
        }

        // Setup, receiver registration and the carousel request start here; setup completion
        // arrives in onIabSetupFinished and the carousel arrives as CAROUSEL_LOADED.
        this.billing.a((IabHelper.OnIabSetupFinishedListener) this);
        this.receiver.registerLocalReceiver();

        if (AppConfig.DEBUG) StitcherLogger.i(logTag, "onStart(): workflow launch intent extras = " +
                UrlUtils.bundleToString(this.getIntent()));

        LoaderService.ProtocolLoader.requestCarousel(23L,
                this.accountId);
    }

    @Override
    public void onStop() {
        // Mirrors onStart: the pending close is cancelled, the receiver is unregistered and
        // billing.b() is called, and setup and registration begin again on the next onStart.
        this.clozeIntent =
                StitcherApp.cancelBroadcast(this.clozeIntent);

        this.receiver.unregisterLocalReceiver();
        this.billing.b();

        super.onStop();
    }
}
