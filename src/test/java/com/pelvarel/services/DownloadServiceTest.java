/*
 * DownloadService runs against an in-process HttpServer on a free loopback port. Saving the
 * listen-later list offline queues a DOWNLOAD_EPISODES start. The tests pull it from Robolectric's
 * started-service queue, run it by hand and poll until the service stops itself. The /slow path
 * and two latches hold a download mid-transfer so that a cancel can be sent while it runs.
 */
package com.pelvarel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.cr;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.OfflineManager;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.UrlUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads of the listen-later list, saved for offline listening, from a small local media
 * server: /fast answers a whole file, /slow sends a part and then stalls.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * The Content-Length each response announces. /fast writes all 3000 bytes; /slow writes 1000
     * (SIZE / 3) and then holds the connection.
     */
    private static final int SIZE = 3000;

    private HttpServer server;
    private String base;
    /**
     * Counted down once the slow handler has flushed its first part, so the download is known to
     * be under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Lets a stalled slow handler finish. tearDown counts it down; otherwise the handler waits up
     * to 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private PlaylistStore store;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            exchange.sendResponseHeaders(200, SIZE);
            OutputStream body = exchange.getResponseBody();
            try {
                body.write(new byte[slow ? SIZE / 3 : SIZE]);
                body.flush();
                if (slow) {
                    slowStarted.countDown();
                    // A write failure while the client has gone lands in the catch below.
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (Exception ex) {
                // the client went away
            }
            exchange.close();
        });
        // A cached pool keeps a stalled /slow exchange from blocking other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        store = PlaylistStore.getInstance();
        // Robolectric's network is cellular: the user allowed downloads over it
        cr.a().a(true);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** An episode of the listen-later list, which the user then saves for offline listening. */
    private Episode saveOffline(long id, String path) {
        // base + path picks the fast or slow handler.
        Episode episode = new Episode(id, "Episode " + id, "About", base + path, null);
        episode.setFeed(new Podcast(100, "Show"));
        store.saveStationEpisodes(13, 0, Collections.singletonList(episode), true, false);
        // Marking the list offline is what queues the DOWNLOAD_EPISODES start the tests pull next.
        OfflineManager.setListOffline(13, 0, true, false);
        return episode;
    }

    /**
     * Drains the started-service queue up to the first intent with this action. Intents before it
     * are dropped, and null means none was queued.
     */
    private static Intent nextStarted(String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /**
     * Creates a fresh service and runs one start command on it.
     */
    private static DownloadService start(Intent intent) {
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Polls for stopSelf up to 500 times at 20 ms, about 10 s of real time.
     */
    private static void awaitStop(DownloadService service) throws InterruptedException {
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue("download session did not end", shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void downloadStoresTheEpisodeFileAndMarksItDownloaded() throws Exception {
        Episode episode = saveOffline(1, "/fast/1.mp3");
        DownloadService service = start(nextStarted("DOWNLOAD_EPISODES"));
        awaitStop(service);

        File file = new File(cr.a().K(), UrlUtils.episodeAudioName(episode));
        // The saved file must hold the whole 3000-byte body.
        assertEquals(SIZE, file.length());
        assertTrue(store.getEpisode(1).hasLocalFile());
        // the backend hears of it
        Intent report = nextStarted("DOWNLOAD_SUCCEEDED");
        assertEquals(1L, report.getLongExtra("episodeId", 0));
    }

    /** Offline, a start of the downloads gives up at once: the main thread does not wait for the network. */
    @Test
    public void offlineStartStopsWithoutWaitingOnTheMainThread() throws Exception {
        saveOffline(3, "/fast/3.mp3");
        Intent download = nextStarted("DOWNLOAD_EPISODES");
        // Removes the active network before the service starts.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        long started = System.nanoTime();
        DownloadService service = start(download);
        // The start command must return within 2 s of wall time, and the service has already
        // stopped itself by then.
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(store.getEpisode(3).hasLocalFile());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        Episode episode = saveOffline(2, "/slow/2.mp3");
        DownloadService service = start(nextStarted("DOWNLOAD_EPISODES"));
        // Waits until the slow server has sent its first third, so the cancel arrives
        // mid-transfer.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        StitcherApp.launchService(new Intent(StitcherApp.getAppContext(), DownloadService.class).setAction("CANCEL_DOWNLOAD"));
        // The cancel runs as its own start command on a newly built service instance.
        start(nextStarted("CANCEL_DOWNLOAD"));
        awaitStop(service);

        // Neither the finished file nor the in-progress file may remain after the cancel.
        assertFalse(new File(cr.a().K(), UrlUtils.episodeAudioName(episode)).exists());
        assertFalse(new File(cr.a().K(), "((active.download))").exists());
        assertFalse(store.getEpisode(2).hasLocalFile());
    }
}
