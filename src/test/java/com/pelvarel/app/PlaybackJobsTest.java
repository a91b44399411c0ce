package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.example.backend.StandInBackend;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.receivers.MediaButtonReceiver;
import com.pelvarel.receivers.WidgetPlayer;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackService.PlaybackStatus2;
import com.pelvarel.sleepTimer.CountdownThread;
import com.pelvarel.sleepTimer.SleepTimerService;
import com.pelvarel.utils.PlaylistStore;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What acts on an episode playing from the stand-in backend besides the player screen: the media
 * buttons, the home-screen widget, the notification, the sleep timer, and a source that fails.
 * The tests run in name order: the widget keeps its manager in statics for the process, so its
 * test comes first, and the service given up on a failing source is left loading (in statics), so
 * that test comes last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaybackJobsTest {

    private Application app;
    private StandInBackend backend;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        this.backend = new StandInBackend();
        this.backend.start();
        AppConfig.BACKEND_URL = this.backend.getBaseUrl();
        // the emulated player knows every source (the episodes and the notices) as a minute of audio
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter("SLEEP_TIMER_DONE");
        filter.addAction("PLAYBACK_SOURCE_ERROR");
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        this.services.put(PlaybackService.class, Robolectric.buildService(PlaybackService.class).create());
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : this.services.values()) {
            service.destroy();
        }
        AppConfig.BACKEND_URL = null;
        this.backend.stop();
    }

    /** Runs the main looper (the clock by ms) and the services the app starts, as the system would. */
    private void run(long ms) {
        Intent started;
        while ((started = shadowOf(this.app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = this.services.get(type);
                if (service == null) {
                    this.services.put(type, service = Robolectric.buildService(type, started).create());
                }
                service.withIntent(started).startCommand(0, this.services.size());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the app until the condition holds (the loads take real time), at most 50 s of its clock. */
    private void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            run(100);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + what);
    }

    private void runUntil(PlaybackStatus2 status) throws InterruptedException {
        runUntil(status.name(), () -> PlaybackService.getPlaybackStatus() == status);
    }

    /** Feed 101 is loaded to play; its newest episode starts. */
    private void playFeed() throws InterruptedException {
        LoaderService.ProtocolLoader.loadFeed(101L, true);
        runUntil(PlaybackStatus2.PLAYING);
    }

    /** A press of a headset key, as the system hands it to the app's media button receiver. */
    private void press(int keyCode) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            this.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(this.app, MediaButtonReceiver.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
    }

    @Test
    public void aPlayingEpisodeShowsInItsNotificationAndWidgetAndTheButtonsPauseAndResumeIt() throws Exception {
        int widgetId = shadowOf(AppWidgetManager.getInstance(this.app)).createWidget(WidgetPlayer.class, R.layout.widget_player);
        playFeed();
        String title = PlaybackService.getCurrentEpisode().getTitle();

        // The notification (the app is in the background) names the episode.
        Notification notification = shadowOf((NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        View shown = notification.contentView.apply(this.app, new FrameLayout(this.app));
        assertEquals(title, ((TextView) shown.findViewById(R.id.txtPodTitle)).getText().toString());

        // So does the widget, and its play/pause button pauses.
        View widget = shadowOf(AppWidgetManager.getInstance(this.app)).getViewFor(widgetId);
        assertEquals(title, ((TextView) widget.findViewById(R.id.widgetEpisodeName)).getText().toString());
        widget.findViewById(R.id.widgetPlayPause).performClick();
        runUntil(PlaybackStatus2.PAUSED);

        // The media button resumes, and pauses again.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        runUntil(PlaybackStatus2.PLAYING);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        runUntil(PlaybackStatus2.PAUSED);
    }

    /** The stored feed's episodes are skippable (the backend says so): the next key skips. */
    @Test
    public void mediaNextKeySkipsTheEpisode() throws Exception {
        playFeed();
        long first = PlaybackService.getCurrentEpisode().getId();
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        runUntil("the skip", () -> PlaybackService.getCurrentEpisode().getId() != first);
    }

    /** At an episode's end the service asks for an ad cart; the sponsor's ad plays, then the next episode. */
    @Test
    public void endedEpisodeGoesOnToTheNextAfterTheAd() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PlaybackService.getCurrentEpisode().isAd() ? 1000 : 60000, 0));
        playFeed();
        long first = PlaybackService.getCurrentEpisodeId();
        run(60000);
        runUntil("the next episode", () -> PlaybackService.getCurrentEpisodeId() != first && PlaybackService.isPlaying());
    }

    /** A stored episode clipped to its first 10 s (of ten minutes) ends there; the next episode follows. */
    @Test
    public void endOfAClipGoesOnToTheNextEpisode() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PlaybackService.getCurrentEpisode().isAd() ? 1000 : 600000, 0));
        LoaderService.ProtocolLoader.loadFeed(101L, false);
        runUntil("the stored feed", () -> PlaylistStore.getInstance().getEpisode(1011L) != null);
        Episode clip = PlaylistStore.getInstance().getEpisode(1011L);
        clip.setStartTime(0);
        clip.setStopTime(10);
        PlaylistStore.getInstance().updateEpisode(clip);
        PlaybackService.PlayIntents.playFeed(101L, false);
        runUntil(PlaybackStatus2.PLAYING);
        assertEquals(1011L, PlaybackService.getCurrentEpisodeId());
        run(12000);
        runUntil("the next episode", () -> PlaybackService.getCurrentEpisodeId() != 1011L && PlaybackService.isPlaying());
    }

    @Test
    public void sleepTimerFromThePlayerStopsPlaybackWhenItRunsOut() throws Exception {
        playFeed();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        shadowOf(player).clickMenuItem(R.id.action_sleep_timer);
        // The system binds the timer screen to the timer service it creates.
        ServiceController<SleepTimerService> timer = Robolectric.buildService(SleepTimerService.class).create();
        this.services.put(SleepTimerService.class, timer);
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, SleepTimerService.class), timer.get().onBind(null));
        SleepTimerActivity screen = Robolectric.buildActivity(SleepTimerActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
        run(100);

        screen.findViewById(R.id.fifteen_minutes).performClick();
        screen.findViewById(R.id.action_button).performClick();
        run(100);
        CountdownThread countdown = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof CountdownThread) {
                countdown = (CountdownThread) thread;
            }
        }
        // The countdown sleeps a real second per step; an interrupt ends a step's sleep early.
        for (int i = 0; countdown.isAlive() && i < 100000; i++) {
            countdown.interrupt();
            Thread.yield();
        }
        countdown.join(2000);
        run(100);

        assertTrue(this.heard.contains("SLEEP_TIMER_DONE"));
        assertFalse(PlaybackService.isPlaying());
    }

    @Test
    public void sourceThatFailsGivesASourceError() throws Exception {
        // the emulated player fails a second into the audio, each time the service retries it
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
            broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            return broken;
        });
        LoaderService.ProtocolLoader.loadFeed(101L, true);
        runUntil("source error", () -> this.heard.contains("PLAYBACK_SOURCE_ERROR"));
    }
}
