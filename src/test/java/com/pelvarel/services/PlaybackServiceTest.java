/*
 * Checks the whole play path end to end. The test starts a local StandInBackend, points the static
 * AppConfig.BACKEND_URL at it, and listens for the local PLAYBACK_STARTED broadcast. It asks
 * LoaderService.ProtocolLoader to load feed 101 for playback and runs the LoaderService intent
 * that call started. It then pumps the main looper until a broadcast arrives, which must come
 * exactly once and carry feed 101 and the title "Tuesday Briefing". The backend and BACKEND_URL
 * are shared static state, so tearDown clears both.
 */
package com.pelvarel.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.example.backend.StandInBackend;
import com.pelvarel.api.classes.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback as the app joins it: a feed loaded to play goes from LoaderService to PlaybackService,
 * which fetches the episode's audio from the stand-in backend and plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private StandInBackend backend;

    @After
    public void tearDown() {
        // Cleared before the server stops, so a later test in the same JVM does not pick up the
        // address of a server that is gone.
        AppConfig.BACKEND_URL = null;
        backend.stop();
    }

    @Test
    public void aFeedLoadedToPlayPlaysItsNewestEpisode() throws Exception {
        backend = new StandInBackend();
        backend.start();
        AppConfig.BACKEND_URL = backend.getBaseUrl();
        // the emulated player knows every source as 3 s of audio
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        final List<Intent> started = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started.add(intent);
            }
        }, new IntentFilter("PLAYBACK_STARTED"));
        // PlaybackService is created before the load request, so it is in place by the time
        // LoaderService hands the feed over.
        Robolectric.buildService(PlaybackService.class).create();

        // loadFeed only leaves a LoaderService start intent on the application. Nothing runs until
        // the test builds the service from that intent and calls startCommand.
        LoaderService.ProtocolLoader.loadFeed(101L, true);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(LoaderService.class, request).create().startCommand(0, 1);
        // At most 300 rounds, each advancing the emulated main-looper clock by 100 ms and sleeping
        // 20 ms of real time so background work against the backend can finish. That is up to 30 s
        // of looper time and about 6 s of wall time. The loop stops at the first broadcast.
        for (int i = 0; i < 300 && started.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        // One load request gives exactly one start, and its extras carry the feed id and the
        // episode's title.
        assertEquals(1, started.size());
        assertEquals(101L, started.get(0).getLongExtra("feedId", 0L));
        assertEquals("Tuesday Briefing", started.get(0).getStringExtra("title"));
    }
}
