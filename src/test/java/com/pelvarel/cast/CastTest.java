/*
 * Casting is exercised in Robolectric, with the cast framework driven through test sessions. setUp
 * registers the cast options provider in the package metadata, stores feed 100 with two episodes
 * and creates PlaybackService before the cast context is built. Each test then drives the app with
 * local broadcasts, notification actions or the menu. It reads results back from the session's
 * RemoteMediaClient, PlaybackService's static state and CastManager. Time moves only when the
 * paused main looper is idled, so each check comes after an idle long enough for the queued
 * handlers to run. tearDown ends any session and destroys the service, so cast and playback state
 * do not reach the next test.
 */
package com.pelvarel.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.cu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.example.backend.StandInBackend;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.app.LaunchContainer;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.PlaylistStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Casting as the app does it, with the cast framework's stand-in: a session started while an
 * episode plays on the phone moves it to the device, the controls reach the device, and the end
 * of the session brings playback back to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private Application app;
    /**
     * Created once in setUp and destroyed in tearDown; the tests reach the service only through
     * broadcasts and its static accessors.
     */
    private ServiceController<PlaybackService> service;
    /**
     * The shared CastContext's session manager; the tests start and end sessions on it to stand
     * for the user picking or dropping a device.
     */
    private SessionManager sessions;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The manifest's cast options provider entry, which the cast framework reads.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The package's metadata bundle can be null, and putString on it would then throw.
        if (info.applicationInfo.metaData == null) info.applicationInfo.metaData = new Bundle();
        // This must run before CastContext.getSharedInstance below, which reads the provider's
        // class name from this metadata.
        info.applicationInfo.metaData.putString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY, CastOptionsProvider.class.getName());
        // Episodes play straight from their URLs (no download first).
        app.getSharedPreferences(StitcherApp.PREFERENCES_NAME, 0).edit().putBoolean("stream_on_cellular", false).commit();

        Podcast feed = new Podcast(100, "Show");
        // Episodes are listed newest first, so 502 plays first and a skip to the next episode
        // lands on 501.
        feed.setEpisodes(Arrays.asList(episode(502, "2020-02-01 08:00:00"), episode(501, "2020-01-01 08:00:00")));
        PlaylistStore.getInstance().saveFeed(feed);

        // The service exists before the session manager is fetched, so it is already running when
        // a session starts.
        service = Robolectric.buildService(PlaybackService.class).create();
        sessions = CastContext.getSharedInstance(app).getSessionManager();
    }

    @After
    public void tearDown() {
        sessions.endTestSession();
        service.destroy();
    }

    private static Episode episode(long id, String pubDate) {
        Episode episode = new Episode(id, "Episode " + id, "About " + id, "http://media.test/" + id + ".mp3", "");
        episode.setPubDate(pubDate);
        episode.setStatusCode(600);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode.getUrl()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        return episode;
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due; the tests use
     * this as their only way of waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Delivers the action straight to CastMediaIntentReceiver, as a tap on the cast notification
     * would, and then gives the device 2 s to react.
     */
    private void notificationAction(String action) {
        new CastMediaIntentReceiver().onReceive(app, new Intent(action));
        idle(2000);
    }

    @Test
    public void castSessionTakesThePlayingEpisodeAndGivesItBack() throws Exception {
        // Starts the first episode of feed 100, which is 502.
        StitcherApp.sendLocalBroadcast(new Intent("PLAY_FEED").putExtra("feedId", 100L));
        idle(2000);
        assertTrue(PlaybackService.isPlaying());
        assertEquals(502, PlaybackService.getCurrentEpisodeId());
        // The offset is in seconds: 120 here becomes about 120000 ms on the device.
        StitcherApp.sendLocalBroadcast(new Intent("SEEK_TO").putExtra("offset", 120));
        idle(1000);

        // The user picks the cast device: the episode moves to it, where it was, with its metadata.
        RemoteMediaClient device = sessions.startTestSession().getRemoteMediaClient();
        // Runs single tasks, up to 1000, until the device first reports a status. The start
        // position is then read before a long idle can move it.
        for (int i = 0; i < 1000 && device.getMediaStatus() == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        long start = device.getMediaStatus().getStreamPosition();
        int shown = CastManager.getInstance().getCastPlayer().getCurrentPosition();
        // Seeking to 120 s and idling 1 s gives a range of 119500 to under 130000 ms. The app's
        // player must show within 1 s of the device's position.
        assertTrue("device starts at " + start + ", app shows " + shown, start >= 119500 && start < 130000 && Math.abs(shown - start) < 1000);
        // Lets the device finish loading and start playing.
        idle(6000);
        assertTrue(CastManager.isRemote());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getPlayerState());
        MediaQueueItem item = device.getCurrentItem();
        assertEquals("502", item.getCustomData().getString("episodeID"));
        assertEquals("http://media.test/502.mp3", item.getMedia().getContentId());
        assertEquals("Episode 502", item.getMedia().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("About 502", item.getMedia().getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals(600000, item.getMedia().getStreamDuration());
        // While casting, PlaybackService still reports itself as playing.
        assertTrue(PlaybackService.isPlaying());

        // Skip and pause from the cast notification, seek from the player screen.
        notificationAction(MediaIntentReceiver.ACTION_SKIP_NEXT);
        // The next item is 501, the older episode in the feed.
        assertEquals("501", device.getCurrentItem().getCustomData().getString("episodeID"));
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getPlayerState());
        // The phone's current episode follows the device.
        assertEquals(501, PlaybackService.getCurrentEpisodeId());

        notificationAction(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.getPlayerState());
        assertFalse(PlaybackService.isPlaying());

        // A seek sent while paused also reaches the device, which stays close to 120 s because it
        // is not playing.
        StitcherApp.sendLocalBroadcast(new Intent("SEEK_TO").putExtra("offset", 120));
        idle(2000);
        long position = device.getMediaStatus().getStreamPosition();
        assertTrue("device at " + position, position >= 119500 && position < 125000);

        // Stopping the cast brings the episode back to the phone, paused where the device was.
        sessions.endTestSession();
        idle(1000);
        assertFalse(CastManager.isRemote());
        assertFalse(PlaybackService.isPlaying());
        // Collects the "time" extra (-1 if absent) of each TIME_UPDATE. It is registered only
        // after the session ends, so the list holds only phone-side updates.
        final List<Integer> times = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                times.add(intent.getIntExtra("time", -1));
            }
        }, new IntentFilter("TIME_UPDATE"));
        StitcherApp.sendLocalBroadcast(new Intent("PLAY"));
        idle(2000);
        assertTrue(PlaybackService.isPlaying());
        assertEquals(501, PlaybackService.getCurrentEpisodeId());
        // The last update is in seconds: 119 to under 130 means the phone resumed near the
        // device's 120 s.
        int localTime = times.get(times.size() - 1);
        assertTrue("phone at " + localTime, localTime >= 119 && localTime < 130);
        // Once playback is back on the phone, the device is left idle.
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, device.getPlayerState());
    }

    /** Runs the main looper and the LoaderService requests the app starts, until the condition holds. */
    private void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Runs at most 300 rounds, about 30 s of looper time. Each round creates and starts a
        // LoaderService for every queued started-service intent, since Robolectric only records
        // them. It then idles 100 ms and sleeps 20 ms of real time so replies from the backend's
        // threads can arrive.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildService(LoaderService.class, started).create().startCommand(0, 1);
            }
            idle(100);
            Thread.sleep(20);
        }
        // Fails with the condition's name if it never held.
        assertTrue("no " + what, condition.getAsBoolean());
    }

    /**
     * From the stand-in backend: the skipped episode gives way to a sponsor's ad, then the next
     * episode plays; cast, it seeks and skips on the device, and comes back to the phone after.
     */
    @Test
    public void castEpisodeAfterAnAdSeeksAndSkipsOnTheDevice() throws Exception {
        StandInBackend backend = new StandInBackend();
        backend.start();
        // Requests go to the local backend until the finally block resets the URL and stops the
        // backend.
        AppConfig.BACKEND_URL = backend.getBaseUrl();
        try {
            // As the app comes: episodes download before they play (an ad streams).
            app.getSharedPreferences(StitcherApp.PREFERENCES_NAME, 0).edit().putBoolean("stream_on_cellular", true).commit();
            // Answers each prepare according to the episode current at that moment: 1000 ms if it
            // is an ad, so the ad ends after 1 s, and 600000 ms otherwise.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PlaybackService.getCurrentEpisode().isAd() ? 1000 : 600000, 0));
            LoaderService.ProtocolLoader.loadFeed(103L, true);
            runUntil("Set Three", () -> PlaybackService.isPlaying() && PlaybackService.getCurrentEpisodeId() == 1031);
            // Skipping Set Three plays an ad first; the wait below passes only once 1032 is
            // playing.
            StitcherApp.sendLocalBroadcast(new Intent("SKIP"));
            runUntil("Set Two after the ad", () -> PlaybackService.isPlaying() && PlaybackService.getCurrentEpisode().getId() == 1032);

            RemoteMediaClient device = sessions.startTestSession().getRemoteMediaClient();
            idle(6000);
            assertEquals("1032", device.getCurrentItem().getCustomData().getString("episodeID"));
            assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getPlayerState());
            // A 90 s seek on the device gives 89500 to under 92000 ms after a 1 s idle.
            StitcherApp.sendLocalBroadcast(new Intent("SEEK_TO").putExtra("offset", 90));
            idle(1000);
            long position = device.getMediaStatus().getStreamPosition();
            assertTrue("device at " + position, position >= 89500 && position < 92000);
            // SKIP while casting moves the device to the next episode, 1033.
            StitcherApp.sendLocalBroadcast(new Intent("SKIP"));
            idle(1000);
            assertEquals("1033", device.getCurrentItem().getCustomData().getString("episodeID"));

            sessions.endTestSession();
            idle(1000);
            // After the session ends, PLAY resumes 1033 on the phone; this can need downloads,
            // hence runUntil rather than a fixed idle.
            StitcherApp.sendLocalBroadcast(new Intent("PLAY"));
            runUntil("Set One on the phone", () -> PlaybackService.isPlaying() && PlaybackService.getCurrentEpisode().getId() == 1033);
        } finally {
            // Reset even when an assertion fails, so other tests do not reach a stopped backend.
            AppConfig.BACKEND_URL = null;
            backend.stop();
        }
    }

    /** While a session runs, the main screen shows the cast button and its overlay; the button ends the session. */
    @Test
    public void castButtonShowsWhileCastingWithItsOverlayAndEndsTheSession() {
        cu.a().i(true);
        LaunchContainer screen = Robolectric.buildActivity(LaunchContainer.class).setup().get();
        // Without a session the cast button is hidden.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.media_route_menu_item).isVisible());

        sessions.startTestSession();
        idle(1000);
        MenuItem button = shadowOf(screen).getOptionsMenu().findItem(R.id.media_route_menu_item);
        assertTrue(button.isVisible());
        // Starting the session opens the overlay for a result.
        Intent overlay = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CastOverlayActivity.class.getName(), overlay.getComponent().getClassName());
        // The overlay is built from the intent the screen sent, shown for 4 s, dismissed with back
        // and torn down.
        ActivityController<CastOverlayActivity> shown = Robolectric.buildActivity(CastOverlayActivity.class, overlay).setup();
        idle(4000);
        shown.get().onBackPressed();
        shown.pause().stop().destroy();
        // Hands the overlay's result back to the main screen, as the system would.
        shadowOf(screen).receiveResult(overlay, Activity.RESULT_OK, null);

        // Selecting the button is handled (true) and ends the session.
        assertTrue(screen.onOptionsItemSelected(button));
        idle(1000);
        assertFalse(CastManager.isSessionActive());
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.media_route_menu_item).isVisible());
    }
}
