package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.cu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.backend.StandInBackend;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The player screens against the stand-in backend: an episode started from a screen with the mini
 * player (ArtworkActivity) opens the player, whose controls drive PlaybackService; the mini player
 * shows what plays and opens the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private Application app;
    private StandInBackend backend;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /** The media players the app creates, last one last. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        this.backend = new StandInBackend();
        this.backend.start();
        AppConfig.BACKEND_URL = this.backend.getBaseUrl();
        // The feed played below: Tuesday Briefing (3 s), then Monday Briefing (2 s).
        media("/Audio/1011.wav", 3000);
        media("/Audio/1012.wav", 2000);
        // The copy the app downloads before it plays (a file of its own) lasts as long as the episode.
        ShadowMediaPlayer.setMediaInfoProvider(source -> (PlaybackService.getCurrentEpisode() == null) ? null
                : new ShadowMediaPlayer.MediaInfo(PlaybackService.getCurrentEpisode().getDuration() * 1000, 100));
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // The notices the service plays (a raw sound is a slice of the package; left open).
        for (int raw : new int[]{R.raw.notice_end_of_playlist, R.raw.notice_playback_error, R.raw.notice_resuming}) {
            AssetFileDescriptor sound = this.app.getResources().openRawResourceFd(raw);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.players.add(shadow));
        // The player's first-run overlay has been seen.
        cu.a().a("SEEN_OVERLAY_PLAYER", true);
        // The playback service of the app's process.
        this.services.add(Robolectric.buildService(PlaybackService.class).create());
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.setCreateListener(null);
        for (ServiceController<? extends Service> service : this.services) {
            service.destroy();
        }
        AppConfig.BACKEND_URL = null;
        this.backend.stop();
    }

    private void media(String path, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this.backend.getBaseUrl() + path), new ShadowMediaPlayer.MediaInfo(ms, 100));
    }

    /** Runs the main looper (the clock by steps of ms) and the services the app starts. */
    private void run(long ms) {
        Intent started;
        while ((started = shadowOf(this.app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                if (type != PlaybackService.class) {
                    this.services.add(Robolectric.buildService(type, started).create().startCommand(0, this.services.size()));
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the app until the condition holds (the loads and the audio take real time), at most 10 s. */
    private void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            run(20);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + what);
    }

    /** The player the screen opens; other screens it starts on the way (a roadblock ad) are passed over. */
    private PlayerActivity playerOpenedBy(Activity screen) throws InterruptedException {
        Intent[] player = new Intent[1];
        runUntil("player opened from " + screen, () -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if ((next != null) && PlayerActivity.class.getName().equals(next.getComponent().getClassName())) {
                player[0] = next;
            }
            return player[0] != null;
        });
        return Robolectric.buildActivity(PlayerActivity.class, player[0]).setup().get();
    }

    private void runUntilPlaying() throws InterruptedException {
        runUntil("playback", () -> PlaybackService.getPlaybackStatus() == PlaybackService.PlaybackStatus2.PLAYING);
    }

    /** From a screen with the mini player, the first episode of feed 101 starts playing. */
    private ArtworkActivity startEpisode() throws InterruptedException {
        ArtworkActivity screen = Robolectric.buildActivity(ArtworkActivity.class).setup().get();
        screen.beginPlayback(false);
        LoaderService.ProtocolLoader.loadFeed(101L, true);
        return screen;
    }

    @Test
    public void startedEpisodeOpensThePlayerWhoseControlsDrivePlayback() throws Exception {
        PlayerActivity player = playerOpenedBy(startEpisode());
        runUntilPlaying();

        // The player shows what plays, and its seek bar follows the time.
        long episodeId = PlaybackService.getCurrentEpisodeId();
        String title = PlaybackService.getCurrentEpisode().getTitle();
        assertNotNull(title);
        assertEquals(title, player.getSupportActionBar().getTitle());
        assertEquals(title, ((TextView) player.findViewById(R.id.player_title)).getText().toString());
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.player_seek_bar);
        int before = seekBar.getProgress();
        run(1500);
        assertTrue(seekBar.getProgress() > before);

        // Play/pause pauses the service.
        player.findViewById(R.id.player_play_pause).performClick();
        run(200);
        assertEquals(PlaybackService.PlaybackStatus2.PAUSED, PlaybackService.getPlaybackStatus());

        // Letting go of the seek bar seeks the service's player to its position.
        seekBar.setProgress(2);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, this.players.get(this.players.size() - 1).getCurrentPositionRaw());

        // Skip moves on to the next episode, and the player follows it.
        player.findViewById(R.id.player_skip).performClick();
        runUntil("next episode", () -> PlaybackService.getCurrentEpisodeId() != episodeId);
        run(200);
        assertEquals(PlaybackService.getCurrentEpisode().getTitle(), player.getSupportActionBar().getTitle());
        assertNotEquals(title, player.getSupportActionBar().getTitle());
    }

    @Test
    public void firstVisitOverlayStaysClosedAfterBack() throws Exception {
        cu.a().a("SEEN_OVERLAY_PLAYER", false);
        PlayerActivity player = playerOpenedBy(startEpisode());
        runUntilPlaying();
        Intent overlay = overlayStartedBy(player);
        assertNotNull(overlay);
        Robolectric.buildActivity(PlayerOverlayActivity.class, overlay).setup().get().onBackPressed();
        shadowOf(player).receiveResult(overlay, Activity.RESULT_OK, null);

        // The player lays out again as it plays; the overlay does not come back.
        player.getWindow().getDecorView().requestLayout();
        run(1500);
        assertNull(overlayStartedBy(player));
    }

    private static Intent overlayStartedBy(Activity screen) {
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (PlayerOverlayActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void miniPlayerShowsWhatPlaysAndOpensThePlayer() throws Exception {
        ArtworkActivity screen = startEpisode();
        playerOpenedBy(screen);
        runUntilPlaying();

        View miniPlayer = screen.findViewById(R.id.mini_player);
        assertEquals(View.VISIBLE, miniPlayer.getVisibility());
        TextView title = (TextView) miniPlayer.findViewById(R.id.player_title);
        assertEquals(PlaybackService.getCurrentEpisode().getTitle(), title.getText().toString());

        ((ViewGroup) screen.findViewById(R.id.fragmentBody)).getChildAt(0).performClick();
        playerOpenedBy(screen);
    }
}
