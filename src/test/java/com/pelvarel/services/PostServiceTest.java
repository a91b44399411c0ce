/*
 * Drives PostService against a local HttpServer on a free loopback port, with
 * AppConfig.BACKEND_URL pointed at it for each test. Posts are started as service intents through
 * the app. runStartedPosts then drains the application's started-service queue and runs
 * onHandleIntent for each PostService intent on the test thread. Tests check two things: the
 * server's request log, with method, query and body, and PlaylistStore's pending-post queue, which
 * holds what still waits for a retry. usageStatus lets a test make PostUsage.php refuse posts.
 */
package com.pelvarel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.cu;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.PendingPost;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Posts to a small local backend: it records each request with its body, answers PostUsage.php
 * with {@link #usageStatus}, a receipt with an active subscription, and everything else with 200.
 */
@RunWith(RobolectricTestRunner.class)
public class PostServiceTest {

    private HttpServer server;
    /**
     * Synchronized because the server handler adds entries on its own thread while the test reads
     * them; count iterates a copy for the same reason.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * volatile so a status the test sets is seen by the server's handler thread on the next
     * request.
     */
    private volatile int usageStatus = 200;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build BACKEND_URL;
        // a backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            // Each entry is method, URI and body joined by single spaces, so a request without a
            // body ends in a trailing space. That is why the tests trim, or match the body with a
            // leading space.
            requests.add(exchange.getRequestMethod() + " " + uri + " " + body);
            if (uri.startsWith("/Service/PostSubscriptionReceipt.php")) {
                byte[] answer = ("<result status=\"0\" message=\"\" subscriptionState=\"3\""
                        + " subscriptionPlatform=\"howl-android\"/>").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } else {
                // A length of -1 sends headers and no body. Only PostUsage.php answers with
                // usageStatus; every other path gets 200.
                exchange.sendResponseHeaders(uri.startsWith("/Service/PostUsage.php") ? usageStatus : 200, -1);
            }
            exchange.close();
        });
        server.start();
        AppConfig.BACKEND_URL = "http://127.0.0.1:" + server.getAddress().getPort();

    }

    @After
    public void tearDown() {
        AppConfig.BACKEND_URL = null;
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096-byte chunks until read returns 0 or -1 and returns everything read, or an
        // empty array for an empty body.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Runs the PostService intents the app has started, the way the system would. */
    private static void runStartedPosts() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains every started service and skips any that is not PostService. An intent started
        // while a post runs is still picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PostService.class.getName().equals(intent.getComponent().getClassName())) {
                // The service is built and created for its lifecycle, then onHandleIntent is
                // called directly, so the post's work runs here on the test thread.
                Robolectric.buildService(PostService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    private static void post(String action) {
        // Every post these tests send uses feed 7 and episode 42; only the action changes.
        StitcherApp.launchService(new Intent(StitcherApp.getAppContext(), PostService.class)
                .setAction(action).putExtra("feedId", 7L).putExtra("episodeId", 42L));
        runStartedPosts();
    }

    @SuppressWarnings("unchecked")
    private static List<PendingPost> pending() {
        // The double cast through a raw List views getPendingPosts' result as List<PendingPost>;
        // it is unchecked, hence the suppression.
        return (List<PendingPost>) (List) PlaylistStore.getInstance().getPendingPosts();
    }

    /**
     * Counts the log entries that contain part, iterating a copy so the handler thread can keep
     * appending meanwhile.
     */
    private int count(String part) {
        int n = 0;
        for (String request : new ArrayList<>(requests)) {
            if (request.contains(part)) n++;
        }
        return n;
    }

    @Test
    public void usagePostReachesTheBackendAndLeavesTheQueue() {
        PostService.ActionIntents.sendDownloadSucceeded(7L, 42L);
        runStartedPosts();

        // A single request: the post went out once, to PostAction.php, with no retry.
        assertEquals(1, requests.size());
        String request = requests.get(0);
        assertTrue(request, request.startsWith("POST /Service/PostAction.php?"));
        // trim drops the trailing space that a bodiless request leaves, so endsWith can test the
        // query's tail.
        request = request.trim();
        assertTrue(request, request.contains("fid=7") && request.contains("eid=42"));
        // A first send carries postAttempt=0, and the 200 answer takes the post off the queue.
        assertTrue(request, request.contains("&action=episodeCached") && request.endsWith("&postAttempt=0"));
        assertTrue(pending().isEmpty());
    }

    @Test
    public void refusedPostStaysForRetryAndIsDroppedAfterFiveFailedAttempts() {
        // An error status is a failed attempt too: the post stays, its attempt counted.
        usageStatus = 500;
        // PAUSE goes to PostUsage.php, where the 500 leaves it queued with attempts 1.
        post("PAUSE");
        assertEquals(1, pending().size());
        assertEquals(1, pending().get(0).getAttempts());

        // Any other answer than 200 counts as a failed attempt. Each later post (accepted) flushes
        // the queue again, retrying the refused one.
        usageStatus = 204;
        // Trace: each THUMBS_DOWN is accepted and triggers a flush that retries the PAUSE post,
        // which gets 204 again. Its attempts go from 1 to 6, PostUsage.php sees 6 requests in all,
        // and the last of them carries postAttempt=5.
        for (int i = 0; i < 5; i++) {
            post("THUMBS_DOWN");
        }
        assertEquals(1, pending().size());
        assertEquals(6, pending().get(0).getAttempts());
        assertEquals(6, count("/Service/PostUsage.php"));
        assertEquals(1, count("&pause&postAttempt=5"));

        // More than five attempts: the post is dropped without being sent again.
        post("THUMBS_DOWN");
        assertTrue(pending().isEmpty());
        assertEquals(6, count("/Service/PostUsage.php"));
    }

    @Test
    public void purchaseReceiptIsPostedAndTheBackendsSubscriptionIsKept() throws Exception {
        // Entry point PREMIUM_PAGE, an auth URL whose query holds cid=5, and a receipt containing
        // '&', which has to be URL-encoded in the body.
        StitcherApp.launchService(new Intent(StitcherApp.getAppContext(), PostService.class)
                .setAction("SUCCESSFUL_PURCHASE")
                .putExtra("authSource", SortOptions.EntryPoint.PREMIUM_PAGE)
                .putExtra("authMethod", "x://subscriptionLogin?cid=5")
                .putExtra("EXTRA_PURCHASE_RECEIPT", "token&1"));
        runStartedPosts();

        // the answer comes back on the main thread
        for (int i = 0; i < 250 && !pending().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(pending().isEmpty());
        String request = requests.get(0);
        // PREMIUM_PAGE is sent as source=PremiumHome, and cid is taken from the auth URL's query.
        assertTrue(request, request.startsWith("POST /Service/PostSubscriptionReceipt.php?source=PremiumHome&cid=5"));
        // The receipt travels in the body, with its '&' encoded as %26.
        assertTrue(request, request.endsWith(" &receipt=token%261"));
        assertEquals(SortOptions.SubscriptionState.ACTIVE, cu.a().u());
        assertEquals("howl-android", cu.a().w());
    }
}
