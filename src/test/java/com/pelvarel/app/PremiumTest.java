/*
 * Runs the app's premium, billing, promo-code, locked-feed and roadblock paths under Robolectric
 * against a local backend, driving them the way the system would. A test opens screens or starts
 * loader requests. Then round() hands each service intent the app started to one LoaderService
 * kept across rounds, or to a new PostService, and advances the main looper. Answers come back as
 * local broadcasts that the recorder collects in received, while started keeps every service
 * intent. Tests poll both lists through runUntil and then check the screens and stored state.
 * setUp points AppConfig.BACKEND_URL at the backend and clears test purchases, and tearDown undoes
 * both.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.cu;
import android.support.v7.dn;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.utils.IabHelper;
import com.android.vending.utils.Purchase;
import com.example.backend.StandInBackend;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.PendingPost;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Premium, billing, promo codes and the roadblock ad as the app runs them, against the stand-in
 * backend and the unpaid billing stand-in: the loads and posts the app starts run in LoaderService
 * and PostService, their answers come back as the local broadcasts the screens act on.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * Only broadcasts with these actions reach received, so waiting on any other action with
     * receivedAction finds nothing and runUntil fails after its 400 rounds.
     */
    private static final String[] ACTIONS = {"USER_DATA_LOADED", "FEED_LOADED", "SUBSCRIPTION_UPDATED", "PROMO_CODE_CHECKED", "GENERIC_ERROR"};

    private Application app;
    private StandInBackend backend;
    /**
     * Built on the first LoaderService intent and reused for later ones, so the service's state
     * carries over between requests; it stays null in a test that never starts the loader, which
     * tearDown checks.
     */
    private ServiceController<LoaderService> loader;
    /**
     * Raised before each onStartCommand, so the first start gets id 1 and each later start a new
     * id.
     */
    private int startId = 0;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** Every service intent the app started, in order. */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Every recorded broadcast in arrival order; tests clear it before waiting for a later
     * broadcast of an action already heard, because receivedAction returns the first match.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new StandInBackend();
        backend.start();
        // Set before any screen or service exists, so every request the app builds from it goes to
        // this test's backend.
        AppConfig.BACKEND_URL = backend.getBaseUrl();
        // Removes any purchase a previous test reported, so the billing screen here starts out
        // owning nothing.
        IabHelper.clearTestPurchases();
        // a returning user: no welcome screen goes over the main one
        cu.a().i(true);
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Walks the list backwards, so a screen opened over another is torn down before the one
        // beneath it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (loader != null) {
            loader.destroy();
        }
        IabHelper.clearTestPurchases();
        AppConfig.BACKEND_URL = null;
        backend.stop();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() brings the screen to resumed and visible before the test touches its views; the
        // controller is kept so tearDown can wind it down.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Runs the loads and posts the app has started, then 50 ms of its main thread's clock. */
    private void round() throws InterruptedException {
        Intent intent;
        // Each started service intent is taken off the queue once, so every request is run exactly
        // once however many rounds follow.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            String service = intent.getComponent().getClassName();
            if (LoaderService.class.getName().equals(service)) {
                if (loader == null) {
                    loader = Robolectric.buildService(LoaderService.class).create();
                }
                // The same loader instance gets each intent with the next start id; onStartCommand
                // is called directly, not through the system.
                loader.get().onStartCommand(intent, 0, ++startId);
            } else if (PostService.class.getName().equals(service)) {
                // Each post gets a fresh PostService whose onHandleIntent runs on the test thread;
                // intents for any other service are only recorded in started.
                Robolectric.buildService(PostService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        // Advances the main looper's clock by 50 ms, running the tasks due in that time; the real
        // sleep gives other threads time to get on between rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    /** Runs the app until done holds; at most 400 rounds. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so one that already holds runs no round; 400
        // rounds come to 20 s of main-looper clock.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            round();
        }
        // The message lists every broadcast heard and service started, which shows how far the app
        // got before the wait ran out.
        assertTrue("timed out; broadcasts: " + received + "; services: " + started, done.getAsBoolean());
    }

    private Intent receivedAction(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private Intent startedAction(String action) {
        for (Intent intent : started) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the app until it starts the screen; its intent. */
    private Intent runUntilStarted(Class<? extends Activity> screen) throws InterruptedException {
        final Intent[] found = new Intent[1];
        runUntil(() -> {
            Intent next;
            // Started screens of other classes are taken off the queue and dropped on the way;
            // once found is set, later polls stop reading the queue and simply return true.
            while ((found[0] == null) && ((next = shadowOf(app).getNextStartedActivity()) != null)) {
                if (screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Registers an account through the app's loader; the app is signed in to it afterwards. */
    private int register() throws InterruptedException {
        LoaderService.ProtocolLoader.registerUser("pat@example.com", "secret1");
        runUntil(() -> receivedAction("USER_DATA_LOADED") != null);
        // The value returned here is what the purchase test passes to the backend as the user id.
        return cu.a().q();
    }

    @Test
    public void premiumSectionShowsUnpaidStateAndItsBillingScreenSellsWithoutCharging() throws Exception {
        LaunchContainer main = open(LaunchContainer.class, new Intent(Intent.ACTION_MAIN));
        main.showSection(LaunchContainer.SECTION_PREMIUM);
        PremiumFragment premium = (PremiumFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        ViewPager carousel = (ViewPager) premium.getView().findViewById(R.id.carouselView);
        // The carousel has no adapter until the premium data has loaded, so the page count is
        // checked only after the wait.
        runUntil(() -> carousel.getAdapter() != null);

        assertEquals(2, carousel.getAdapter().getCount());
        TextView status = (TextView) premium.getView().findViewById(R.id.statusText);
        assertEquals(main.getString(R.string.main_premium_upsell_status), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());

        // The upsell asks for the billing screen, which offers the subscriptions once the store
        // has answered (it owns nothing).
        status.performClick();
        // The billing screen is built from the intent the app actually sent, so extras such as
        // authSource reach it as they would on a device.
        PremiumBillingActivity billing = open(PremiumBillingActivity.class, runUntilStarted(PremiumBillingActivity.class));
        View monthly = billing.findViewById(R.id.button_payment_option_monthly);
        ViewPager slides = (ViewPager) billing.findViewById(R.id.viewpager_payment_carousel);
        runUntil(() -> monthly.isEnabled() && (slides.getAdapter() != null));
        assertEquals(SortOptions.EntryPoint.PREMIUM_PAGE, billing.getIntent().getSerializableExtra("authSource"));
        assertEquals(View.VISIBLE, billing.findViewById(R.id.layout_payment_buttons).getVisibility());
        assertEquals(View.GONE, billing.findViewById(R.id.layout_payment_message_container).getVisibility());
        assertEquals(2, slides.getAdapter().getCount());

        // The unpaid store cancels the purchase: no receipt is posted, nothing is paid.
        monthly.performClick();
        // Nothing signals that a purchase was not made, so a fixed 20 rounds (1 s of looper clock)
        // pass before the absence of a receipt is checked.
        for (int i = 0; i < 20; i++) {
            round();
        }
        assertNull(startedAction("SUCCESSFUL_PURCHASE"));
        assertEquals(SortOptions.SubscriptionState.NONE, cu.a().u());
    }

    @Test
    public void purchaseTheStoreReportsIsPostedAndTheSubscriptionFollowsTheBackend() throws Exception {
        int userId = register();
        // Drops the registration's broadcasts, so the SUBSCRIPTION_UPDATED waited on below can
        // only come from the purchase path.
        received.clear();
        // the backend takes the receipt as paid; the store reports the purchase
        backend.setSubscription(userId, SortOptions.SubscriptionState.ACTIVE.ordinal(), "android", "2030-01-01", "google");
        IabHelper.setTestPurchase(new Purchase(dn.a.a.a(), 0, "order-17", "token-17"));

        // opened the way Settings' premium entry opens it
        PremiumBillingActivity billing = open(PremiumBillingActivity.class, new Intent(app, PremiumBillingActivity.class));
        runUntil(() -> receivedAction("SUBSCRIPTION_UPDATED") != null);

        // The receipt is the SUCCESSFUL_PURCHASE service intent the app started; it must carry the
        // order id of the purchase the store reported.
        Intent receipt = startedAction("SUCCESSFUL_PURCHASE");
        assertTrue(receipt.getStringExtra("EXTRA_PURCHASE_RECEIPT").contains("order-17"));
        assertEquals(SortOptions.EntryPoint.SETTINGS_PAGE, receipt.getSerializableExtra("authSource"));
        Intent updated = receivedAction("SUBSCRIPTION_UPDATED");
        // The default of -1 makes a missing extra fail the check rather than pass as 0.
        assertEquals(0, updated.getIntExtra("com.pelvarel.app.EXTRA_ERROR", -1));
        assertEquals(SortOptions.SubscriptionState.ACTIVE, cu.a().u());
        assertEquals(billing.getString(R.string.payment_account_active),
                ((TextView) billing.findViewById(R.id.text_payment_message)).getText().toString());
        assertEquals(View.GONE, billing.findViewById(R.id.layout_payment_buttons).getVisibility());
    }

    @Test
    public void promoCodeTheBackendKnowsIsAcceptedAndAnUnknownOneRefused() throws Exception {
        register();

        checkPromoCode("spring3");
        runUntil(() -> receivedAction("PROMO_CODE_CHECKED") != null);
        // This answer carries its error under the plain EXTRA_ERROR key, while GENERIC_ERROR below
        // uses the package-prefixed key.
        assertEquals(0, receivedAction("PROMO_CODE_CHECKED").getIntExtra("EXTRA_ERROR", -1));

        checkPromoCode("NOT-A-CODE");
        // A second PROMO_CODE_CHECKED would be hidden behind the first by receivedAction, which is
        // why the count is checked afterwards.
        runUntil(() -> receivedAction("GENERIC_ERROR") != null);
        Intent refused = receivedAction("GENERIC_ERROR");
        assertEquals(10, refused.getIntExtra("com.pelvarel.app.EXTRA_ERROR", -1));
        assertEquals("CHECK_PROMO_CODE", refused.getStringExtra("KEY_RETRY_INTENT_ACTION"));
        // Exactly one PROMO_CODE_CHECKED was heard, so the refused code produced only the error
        // broadcast.
        assertEquals(1, countReceived("PROMO_CODE_CHECKED"));
    }

    /** The request LoaderService takes for an entered code (no screen of the app sends one yet). */
    private static void checkPromoCode(String code) {
        StitcherApp.launchService(new Intent(StitcherApp.getAppContext(), LoaderService.class)
                .setAction("CHECK_PROMO_CODE").putExtra("promoCode", code));
    }

    private int countReceived(String action) {
        int n = 0;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void lockedFeedsPageOffersSignInThatOpensItOnlyWithItsPassword() throws Exception {
        register();
        // The Vault's page (GOTO_FEED): its episodes are locked to this user
        LaunchContainer main = open(LaunchContainer.class, new Intent("GOTO_FEED").putExtra("EXTRA_FEED_ID", 150L));
        // Both the page fragment and its visible sign-in button are awaited, since the page
        // appears before the feed's lock state is known.
        runUntil(() -> page(main) != null && page(main).getView().findViewById(R.id.feed_subscribe).getVisibility() == View.VISIBLE);
        FeedDetailFragment page = page(main);
        View signIn = page.getView().findViewById(R.id.feed_subscribe);
        assertTrue(PlaylistStore.getInstance().getPodcast(150L).isPinned());

        signIn.performClick();
        SubscriptionLoginActivity login = open(SubscriptionLoginActivity.class, runUntilStarted(SubscriptionLoginActivity.class));
        ((EditText) login.findViewById(R.id.username)).setText("vault");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        // Clears the FEED_LOADED the page itself caused, so the wait below sees only the answer to
        // the wrong password.
        received.clear();
        login.findViewById(R.id.loginButton).performClick();
        runUntil(() -> receivedAction("FEED_LOADED") != null);
        // After the refused password the login screen stays open and shows the subscribe error.
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.unable_to_subscribe_error),
                ((TextView) login.findViewById(R.id.statusText)).getText().toString());

        ((EditText) login.findViewById(R.id.password)).setText("open-sesame");
        login.findViewById(R.id.loginButton).performClick();
        runUntil(login::isFinishing);
        assertFalse(PlaylistStore.getInstance().getPodcast(150L).isPinned());
        // back on the page: the episodes are open to play, nothing more to sign in to
        runUntil(() -> signIn.getVisibility() == View.GONE);
        assertFalse(FeedDetailFragment.getEpisodes(page).get(0).getUrl().isEmpty());
    }

    private static FeedDetailFragment page(LaunchContainer main) {
        // The page is looked up by its class name as the fragment tag, and is null until the
        // fragment has been added.
        return (FeedDetailFragment) main.getSupportFragmentManager().findFragmentByTag(FeedDetailFragment.class.getName());
    }

    @Test
    public void roadblockShowsOverTheMainScreenAndItsImpressionIsPosted() throws Exception {
        register();
        // the app comes to the foreground: the roadblock is loaded and shown over the main screen
        open(LaunchContainer.class, new Intent(Intent.ACTION_MAIN));
        RoadblockAdActivity roadblock = open(RoadblockAdActivity.class, runUntilStarted(RoadblockAdActivity.class));

        WebView page = (WebView) roadblock.findViewById(R.id.webView);
        // The expected page is built from this backend's base URL and roadblock 7, the id the
        // impression must carry below.
        String url = backend.getBaseUrl() + "/Roadblock/7.html";
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // Robolectric's web view loads nothing: the page is reported loaded, as a browser would.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        runUntil(() -> startedAction("POST_ROADBLOCK_IMPRESSION") != null);
        // The default of -1 makes a missing roadblock id fail the comparison with 7.
        assertEquals(7L, startedAction("POST_ROADBLOCK_IMPRESSION").getLongExtra("POST_ROADBLOCK_ID", -1L));
        // the backend took it: nothing about it waits to be sent again
        for (Object post : PlaylistStore.getInstance().getPendingPosts()) {
            assertFalse(((PendingPost) post).getUrl().contains("PostQuestionResponse"));
        }
    }
}
