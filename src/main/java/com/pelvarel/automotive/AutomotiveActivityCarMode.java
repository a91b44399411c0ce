package com.pelvarel.automotive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.cr;
import android.support.v7.cu;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The car-mode screen: the front page (the play queue) or now playing (AutomotivePlayerFragment),
 * with a message line over either. AutomotiveActivityCarMode$1 turns the playback broadcasts into
 * calls on it; $2/$3 warn of a slow or lost network, $4 redraws and $5 runs the protocol check
 * (those are this class's runnables, kept as top-level files).
 */
public class AutomotiveActivityCarMode extends FragmentActivity implements AutomotiveHost {

    private static final String TAG = AutomotiveActivityCarMode.class.getSimpleName();

    private static final long SLOW_NETWORK_DELAY_MS = 15000;
    private static final long NO_NETWORK_DELAY_MS = 5000;
    private static final long PROTOCOL_CHECK_DELAY_MS = 2000;
    private static final String PLAYER_TAG = "AutomotivePlayerFragment";

    /** The now-playing state kept by saveNowPlaying for the next car-mode screen. */
    private static Intent savedNowPlaying = null;
    private static boolean savedLoading = false;
    private static PlaybackService.PlaybackStatus2 savedStatus = null;

    boolean loading = false;
    boolean loginRequested = false;
    boolean autoSkip = false;
    Intent nowPlaying = new Intent();
    /** The item the player fragment shows; the same Intent as nowPlaying. */
    Intent statusIntent = nowPlaying;
    PlaybackService.PlaybackStatus2 playbackStatus = PlaybackService.PlaybackStatus2.NO_FEED_LOADED;
    final Handler handler = new Handler();

    final Account account = new Account();
    final ScreenUpdater screenUpdater = new ScreenUpdater();
    final EpisodeList episodeList = new EpisodeList();
    final ConnectionState connectionState = new ConnectionState();
    final PodcastRepository podcastRepository = new PodcastRepository();

    private final Runnable slowNetworkTask = new AutomotiveActivityCarMode$2(this);
    private final Runnable noNetworkTask = new AutomotiveActivityCarMode$3(this);
    private final Runnable updateTask = new AutomotiveActivityCarMode$4(this);
    private final Runnable checkTask = new AutomotiveActivityCarMode$5(this);
    private final Runnable hideMessageTask = this::hideMessage;
    private AutomotiveActivityCarMode$1 receiver;

    private AutomotiveActivityCarMode$CarModeScreen screen = AutomotiveActivityCarMode$CarModeScreen.UNKNOWN;
    private AutomotivePlayerFragment playerFragment;
    private View nowPlayingView;
    private ListView frontPageView;
    private View messageView;
    private TextView messageTitleView;
    private TextView messageTextView;
    private boolean controlsBound = false;

    public static String getLogTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "onCreate()"); }

        setContentView(R.layout.automotive_car_mode);
        frontPageView = (ListView) findViewById(R.id.car_front_page);
        nowPlayingView = findViewById(R.id.car_now_playing);
        messageView = findViewById(R.id.car_message);
        messageTitleView = (TextView) findViewById(R.id.car_message_title);
        messageTextView = (TextView) findViewById(R.id.car_message_text);

        frontPageView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        frontPageView.setOnItemClickListener((parent, view, position, id) ->
                StitcherApp.sendLocalBroadcast(new Intent("PLAY_FROM_PLAYLIST").putExtra("position", position)));
        messageView.setOnClickListener(view -> hideMessage());

        playerFragment = (AutomotivePlayerFragment) getSupportFragmentManager().findFragmentByTag(PLAYER_TAG);
        if (playerFragment == null) {
            playerFragment = new AutomotivePlayerFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.car_now_playing, playerFragment, PLAYER_TAG).commitNow();
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("nowPlaying")) {
            updateNowPlaying(savedInstanceState.getBoolean("loading"), (Intent) savedInstanceState.getParcelable("nowPlaying"),
                    (PlaybackService.PlaybackStatus2) savedInstanceState.getSerializable("playbackStatus"));
        } else if (savedNowPlaying != null) {
            updateNowPlaying(savedLoading, savedNowPlaying, savedStatus);
        }

        receiver = new AutomotiveActivityCarMode$1(this, "CarModeReceiver");
        receiver.registerLocalReceiver();

        episodeList.reload();
        if (PlaybackService.PlaybackStatus2.NO_FEED_LOADED.equals(playbackStatus)) {
            showFrontPage(false);
        } else {
            showScreen(AutomotiveActivityCarMode$CarModeScreen.NOW_PLAYING);
        }
        // The playback service answers with NOW_PLAYING_INFO for whatever it holds.
        StitcherApp.sendLocalBroadcast(new Intent("GET_NOW_PLAYING_INFO"));
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        bindControls();
        if (connectionState.isProtocolConnected()) {
            connectionState.setProtocolCheckPending(true);
            handler.removeCallbacks(checkTask);
            handler.postDelayed(checkTask, PROTOCOL_CHECK_DELAY_MS);
        }
        screenUpdater.refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveNowPlaying(loading, outState);
    }

    @Override
    protected void onDestroy() {
        receiver.unregisterLocalReceiver();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** The player's buttons send the same actions as the phone's player controls. */
    private void bindControls() {
        if (controlsBound || playerFragment.playPauseButton == null) {
            return;
        }
        controlsBound = true;
        playerFragment.rewindButton.setOnClickListener(view -> StitcherApp.sendLocalBroadcast(new Intent("THIRTY_BACK")));
        playerFragment.playPauseButton.setOnClickListener(view -> StitcherApp.sendLocalBroadcast(new Intent("PLAY_PAUSE_TOGGLE")));
        playerFragment.forwardButton.setOnClickListener(view -> StitcherApp.sendLocalBroadcast(new Intent("THIRTY_FORWARD")));
        playerFragment.nextButton.setOnClickListener(view -> StitcherApp.sendLocalBroadcast(new Intent("SKIP")));
        playerFragment.favoriteButton.setOnClickListener(view -> StitcherApp.sendLocalBroadcast(new Intent("TOGGLE_FAVORITE")));
    }

    /**
     * A now-playing Intent built from the extras of a playback broadcast.
     */
    Intent createNowPlayingInfo(Intent intent) {
        Intent info = new Intent();
        if (intent != null && intent.getExtras() != null) {
            info.putExtras(intent.getExtras());
        }
        return info;
    }

    /**
     * A null info clears the item; a null status keeps the current one. A new item switches to the
     * now-playing screen, and a load that takes long ends in a slow-network warning.
     */
    void updateNowPlaying(boolean loading, Intent info, PlaybackService.PlaybackStatus2 status) {
        boolean newItem = (info != null) && (info != nowPlaying) && (info.getLongExtra("episodeId", 0) != 0);
        this.loading = loading;
        nowPlaying = (info == null) ? new Intent() : info;
        statusIntent = nowPlaying;
        if (status != null) {
            playbackStatus = status;
        }

        handler.removeCallbacks(slowNetworkTask);
        if (loading) {
            handler.postDelayed(slowNetworkTask, SLOW_NETWORK_DELAY_MS);
        }
        if (newItem && screen != AutomotiveActivityCarMode$CarModeScreen.UNKNOWN) {
            showScreen(AutomotiveActivityCarMode$CarModeScreen.NOW_PLAYING);
        }
    }

    /**
     * Keeps the now-playing state in outState, or for the next car-mode screen when outState is
     * null.
     */
    void saveNowPlaying(boolean loading, Bundle outState) {
        if (outState != null) {
            outState.putBoolean("loading", loading);
            outState.putParcelable("nowPlaying", nowPlaying);
            outState.putSerializable("playbackStatus", playbackStatus);
        } else {
            savedLoading = loading;
            savedNowPlaying = nowPlaying;
            savedStatus = playbackStatus;
        }
    }

    void refreshDownloads() {
        episodeList.reload();
    }

    /**
     * @param reload read the queue again before showing it
     */
    void showFrontPage(boolean reload) {
        if (reload) {
            episodeList.reload();
        }
        showScreen(AutomotiveActivityCarMode$CarModeScreen.FRONT_PAGE);
    }

    private void showScreen(AutomotiveActivityCarMode$CarModeScreen newScreen) {
        screen = newScreen;
        boolean nowPlayingShown = (newScreen == AutomotiveActivityCarMode$CarModeScreen.NOW_PLAYING);
        nowPlayingView.setVisibility(nowPlayingShown ? View.VISIBLE : View.GONE);
        frontPageView.setVisibility(nowPlayingShown ? View.GONE : View.VISIBLE);
    }

    void showMessage(AutomotiveActivityCarMode$MessageLevel level, String title, String text, String detail) {
        showTimedMessage(level, title, text, detail, -1);
    }

    /**
     * @param detail an extra line under the text; null or empty for none
     * @param timeoutMs how long the message stays; -1 keeps it until it is tapped
     */
    void showTimedMessage(AutomotiveActivityCarMode$MessageLevel level, String title, String text, String detail, int timeoutMs) {
        if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "showMessage(" + level + "): " + title + " - " + text); }

        int color;
        switch (level) {
            case ERROR: color = android.R.color.holo_red_dark; break;
            case WARNING: color = android.R.color.holo_orange_dark; break;
            default: color = android.R.color.darker_gray; break;
        }
        messageView.setBackgroundColor(getResources().getColor(color));
        messageTitleView.setText(title);
        messageTextView.setText(TextUtils.isEmpty(detail) ? text : text + "\n" + detail);
        messageView.setVisibility(View.VISIBLE);

        handler.removeCallbacks(hideMessageTask);
        if (timeoutMs >= 0) {
            handler.postDelayed(hideMessageTask, timeoutMs);
        }
    }

    private void hideMessage() {
        messageView.setVisibility(View.GONE);
    }

    /**
     * Plays the station, from the feed of the given episode when there is one.
     */
    void playStation(long stationId, long episodeId) {
        PlaylistStore store = PlaylistStore.getInstance();
        long listId = store.getListId((int) stationId);
        Podcast feed = (episodeId == 0) ? null : store.getFeedForEpisode(episodeId);
        long feedId = (feed == null) ? 0 : feed.getPodcastId();

        updateNowPlaying(true, nowPlaying, playbackStatus);
        screenUpdater.refresh();
        if (cr.a().c()) {
            PlaybackService.PlayIntents.playStation(stationId, listId, feedId);
        } else {
            LoaderService.ProtocolLoader.loadStation(stationId, listId, feedId, true, null, true, false, false);
        }
    }

    /**
     * A lost network (outside offline mode) turns into a NO_NETWORK warning unless it comes back
     * within a few seconds.
     */
    void updateNetworkState() {
        handler.removeCallbacks(noNetworkTask);
        if (!connectionState.isNetworkAvailable() && !cr.a().c()) {
            handler.postDelayed(noNetworkTask, NO_NETWORK_DELAY_MS);
        }
    }

    void runPendingUpdate() {
        screenUpdater.pending = false;
        if (playerFragment.getView() != null) {
            playerFragment.refreshViews();
        }
        episodeList.selectEpisode(nowPlaying.getLongExtra("episodeId", 0), false);
    }

    void runPendingCheck() {
        if (connectionState.isProtocolCheckPending() && connectionState.isProtocolConnected() && connectionState.isNetworkAvailable()) {
            connectionState.setProtocolCheckPending(false);
            LoaderService.ProtocolLoader.checkProtocolConnection(connectionState.getProtocol());
        }
    }

    /** The signed-in state the screen follows. */
    class Account {
        boolean isLoginRequired() {
            return cu.a().r();
        }
    }

    /** Redraws the screen; several requests in one pass of the main loop make one redraw. */
    class ScreenUpdater {
        boolean pending = false;

        void refresh() {
            if (!pending) {
                pending = true;
                handler.post(updateTask);
            }
        }

        void refreshProgress() {
            if (playerFragment.getView() != null) {
                playerFragment.updateProgress();
            }
        }

        void refreshPlaybackState() {
            if (playerFragment.getView() != null) {
                playerFragment.updateControls();
                playerFragment.updateProgress();
            }
        }

        void refreshFavorite() {
            if (playerFragment.getView() != null) {
                playerFragment.updateMetadata();
            }
        }
    }

    /** The front page: the episodes of the play queue, the playing one checked. */
    class EpisodeList {
        private final List<Episode> episodes = new ArrayList<>();

        void reload() {
            episodes.clear();
            episodes.addAll(PlaylistStore.getInstance().getPlaylistEpisodes());
            List<String> titles = new ArrayList<>();
            for (Episode episode : episodes) {
                titles.add(episode.getSortTitle());
            }
            frontPageView.setAdapter(new ArrayAdapter<String>(AutomotiveActivityCarMode.this, android.R.layout.simple_list_item_activated_1, titles));
            selectEpisode(nowPlaying.getLongExtra("episodeId", 0), false);
        }

        /**
         * @param scroll also scroll the episode into view
         */
        void selectEpisode(long episodeId, boolean scroll) {
            frontPageView.clearChoices();
            for (int i = 0; i < episodes.size(); i++) {
                if (episodes.get(i).getId() == episodeId) {
                    frontPageView.setItemChecked(i, true);
                    if (scroll) {
                        frontPageView.setSelection(i);
                    }
                    return;
                }
            }
        }
    }

    /** The head-unit connection this screen serves and the check of it with the service. */
    class ConnectionState {
        private boolean protocolCheckPending = false;

        boolean isProtocolConnected() {
            cr settings = cr.a();
            return settings.X() || settings.Y() || settings.V();
        }

        boolean isNetworkAvailable() {
            return cr.a().d();
        }

        boolean isProtocolCheckPending() {
            return protocolCheckPending;
        }

        void setProtocolCheckPending(boolean pending) {
            protocolCheckPending = pending;
        }

        /** The protocol the app last recorded for its head unit. */
        String getProtocol() {
            return cr.a().t();
        }
    }

    /** The podcasts and episodes the screen reads and marks. */
    class PodcastRepository {
        Podcast getPodcast(long feedId) {
            return PlaylistStore.getInstance().getPodcast(feedId);
        }

        void toggleFavorite(Podcast podcast, long episodeId) {
            PlaylistStore.getInstance().favoriteFeed(podcast, episodeId);
        }

        /** The newest stored episode of the station, or 0. */
        long getLastEpisodeId(long stationId) {
            PlaylistStore store = PlaylistStore.getInstance();
            List<Episode> episodes = store.getStationEpisodes(stationId, store.getListId((int) stationId), true);
            return episodes.isEmpty() ? 0 : episodes.get(0).getId();
        }
    }
}
