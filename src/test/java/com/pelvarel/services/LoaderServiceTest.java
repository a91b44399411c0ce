/*
 * LoaderService requests run against a local backend that setUp starts and points
 * AppConfig.BACKEND_URL at. A receiver on LocalBroadcastManager records the broadcasts listed in
 * ACTIONS. Each test calls an app-side request builder, which queues a LoaderService start.
 * runStartedRequest then runs that start and polls the recorded broadcasts for the expected
 * action. The purchase test instead runs SubscriptionInventoryLoader on a created service.
 * tearDown unregisters the receiver, clears the URL and stops the backend.
 */
package com.pelvarel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.cu;
import android.support.v7.dn;

import com.android.vending.utils.IabHelper;
import com.android.vending.utils.Purchase;

import com.example.backend.StandInBackend;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * LoaderService as the app starts it (through its intent builders), against the stand-in backend:
 * each test sends one request and reads the local broadcasts that come back.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderServiceTest {

    /**
     * Only broadcasts with these actions are recorded; any others are ignored.
     */
    private static final String[] ACTIONS = {"FEED_LOADED", "FRONT_PAGE_REFRESHING", "FRONT_PAGE_LOADED",
            "NO_USER_FOR_PW_RESET_ERROR", "NO_NETWORK", "USER_DATA_LOADED"};

    private StandInBackend backend;
    /**
     * Kept in arrival order across requests; tests clear it between phases so an earlier broadcast
     * cannot satisfy a later check.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = new StandInBackend();
        backend.start();
        AppConfig.BACKEND_URL = backend.getBaseUrl();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // Nothing counts as loaded before a test.
        LoaderService.onSubscriptionChanged();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        AppConfig.BACKEND_URL = null;
        backend.stop();
    }

    /** Runs the request the app just started and waits for the broadcast with the given action. */
    private Intent runStartedRequest(String action) throws InterruptedException {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no request started", request);
        ServiceController<LoaderService> service = Robolectric.buildService(LoaderService.class, request).create().startCommand(0, 1);
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent = find(action);
                if (intent != null) {
                    return intent;
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no " + action + " among " + received);
        } finally {
            service.destroy();
        }
    }

    /**
     * Returns the first recorded intent with the action in arrival order, or null.
     */
    private Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void loadFeedStoresTheFeedAndBroadcastsIt() throws Exception {
        LoaderService.ProtocolLoader.loadFeed(101L, false);

        Intent loaded = runStartedRequest("FEED_LOADED");

        assertEquals(101L, loaded.getLongExtra("feedId", 0L));
        // The feed's episode 1011 is now stored.
        assertNotNull(PlaylistStore.getInstance().getEpisode(1011L));
        // stored under its feed, so the feed's page lists it
        assertEquals(1011L, PlaylistStore.getInstance().getEpisodes(new Podcast(101L)).get(0).getId());
    }

    @Test
    public void registrationSignsTheNewUserIn() throws Exception {
        AudioDownloader.registerUser("new.listener@example.com", "secret1");

        Intent loaded = runStartedRequest("USER_DATA_LOADED");

        assertTrue(loaded.getBooleanExtra("registration_from_wizard", false));
        assertTrue(cu.a().getUserId() != 0);
        assertEquals("new.listener@example.com", cu.a().s());
    }

    @Test
    public void purchasesStillOwnedAreReportedWhileTheSubscriptionIsInactive() throws Exception {
        IabHelper.setTestPurchase(new Purchase(dn.a.a.a(), 0, "order-1", "token-1"));
        try {
            LoaderService service = Robolectric.buildService(LoaderService.class).create().get();
            // Runs the loader directly on the test thread rather than through a queued start.
            new SubscriptionInventoryLoader(service).run();
            // setup, then the inventory query, each answer on the main thread
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();

            // The purchase is reported as a SUCCESSFUL_PURCHASE service start carrying the
            // receipt.
            Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("SUCCESSFUL_PURCHASE", report.getAction());
            assertTrue(report.getStringExtra("EXTRA_PURCHASE_RECEIPT").contains("order-1"));
            assertEquals(SortOptions.EntryPoint.AUTO_RENEW, report.getSerializableExtra("authSource"));
        } finally {
            // Cleared even on failure, so the purchase does not reach other tests.
            IabHelper.clearTestPurchases();
        }
    }

    @Test
    public void failuresComeBackAsTheirErrorBroadcastWithTheRequestToRetry() throws Exception {
        AudioDownloader.resetPassword("nobody@example.com");

        Intent error = runStartedRequest("NO_USER_FOR_PW_RESET_ERROR");

        // The error broadcast carries the failed request's action and extras, so it can be sent
        // again.
        assertEquals("RESET_PASSWORD", error.getStringExtra("KEY_RETRY_INTENT_ACTION"));
        assertEquals("nobody@example.com", error.getBundleExtra("KEY_RETRY_INTENT_EXTRAS").getString("com.pelvarel.app.EMAIL"));

        // An unreachable backend is a missing network.
        backend.stop();
        // Drops the earlier broadcasts so only the search request's results are examined.
        received.clear();
        LoaderService.ProtocolLoader.loadSearch("news", 0);

        assertNotNull(runStartedRequest("NO_NETWORK"));
    }

    @Test
    public void frontPageReloadsOnlyWhenDue() throws Exception {
        // Never loaded: fetched even without a user's request.
        AudioDownloader.loadFrontPage(false, false);
        runStartedRequest("FRONT_PAGE_LOADED");
        // A real fetch is announced with FRONT_PAGE_REFRESHING.
        assertNotNull(find("FRONT_PAGE_REFRESHING"));

        // Just loaded: without a user's request or a clear, nothing is fetched.
        received.clear();
        AudioDownloader.loadFrontPage(false, false);
        Intent second = runStartedRequest("FRONT_PAGE_LOADED");
        // The default is true, so a missing extra would fail this check.
        assertFalse(second.getBooleanExtra("ufpNewItemsWereLoaded", true));
        // No refresh is announced when nothing is fetched.
        assertNull(find("FRONT_PAGE_REFRESHING"));

        // A user's request always fetches.
        received.clear();
        AudioDownloader.loadFrontPage(true, false);
        runStartedRequest("FRONT_PAGE_LOADED");
        assertNotNull(find("FRONT_PAGE_REFRESHING"));
    }
}
