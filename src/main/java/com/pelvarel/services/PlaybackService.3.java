package com.pelvarel.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.do_;
import android.text.TextUtils;
import com.android.volley.toolbox.ImageLoader;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.app.PlayerControl;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.cast.CastManager;
import com.pelvarel.utils.AdCartManager;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;
import java.io.Serializable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@TargetApi(21)
public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener, ImageLoader.ImageListener, PlayerControl.PlayerListener {

    public enum PlaybackStatus {
        PLAYING, PAUSED, NO_FEED_LOADED, LOADING
    }

    public enum PlayerState {
        IDLE, INITIALIZED, LOADING, LOADER, LOADED, STARTED, PAUSED, STOPPED, ERROR, FINISHED
    }

    private static do_ messageHandler;

    private static AudioDownloader audioDownloadThread = null;

    private static final long audioWatchdogDelay = TimeUnit.MILLISECONDS.convert(33L, TimeUnit.SECONDS);
    private static final long STALL_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(7L, TimeUnit.SECONDS);
    /**
     * This wait is used when playback can proceed or the network test passes; the one below is
     * used otherwise.
     */
    private static final long reconnectTimeoutMs = TimeUnit.MILLISECONDS.convert(42L, TimeUnit.SECONDS);
    private static final long WAIT_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);

    private static int randomId = new Random().nextInt();
    private static PlayerControl mediaPlayer = null;
    private static WifiManager.WifiLock wifiLock = null;
    private static NotificationManager notificationManager = null;
    private static PlaylistStore connectivityChecker = null;
    private static cr appSettings = null;
    private static cu bufferHelper = null;
    private static boolean isNotificationEnabled;
    private static AdCartManager adCartManager = null;
    private static AudioManager audioManager = null;
    private static RemoteControlClient remoteControlClient = null;
    private static final String TAG = PlaybackService.class.getSimpleName();

    private static boolean artworkPending = false;

    private static PlayerState playerState = PlayerState.IDLE;
    private static boolean isLoadOnly;
    private static boolean isUnknownDuration;
    private static boolean isLive;
    private static boolean isSeeking;

    private static int segmentPosition;
    private static int lastRealTimePosition;
    private static int liveTimeSeconds;
    private static int adCartCheckPosition;
    private static boolean wasIncomplete;
    private static int lastWatchdogPosition;

    private static int lastWatchdogBufferingPercent;

    private static boolean currentEpisodeIsCached;

    private static int bufferingPercent;

    private static boolean bufferComplete;

    private static float playbackRate;

    private static boolean isBuffering;

    private static boolean wasHeardStatusChanged;
    private static long stationId;
    private static long listId;
    private static int playlistIndex;
    private static boolean autoStartPlayback;
    private static int currentEpisodeRetries;

    private static Episode currentEpisode;
    private static Episode nextEpisode;

    private static PlaybackService instance;
    private static CastManager castManager;

    private void startMediaPlayingAsync2() {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** startMediaPlayingAsync()");
        }
        messageHandler.a(9);
    }

    private void startMediaPlaying2() {
        boolean start = false;
        // Any state other than LOADED, STARTED or PAUSED, or a player that is not ready, stops
        // playback instead.
        switch (playerState) {
            case LOADED:
            case STARTED:
            case PAUSED:
                start = isReadyToPlay();
                break;
            default:
                break;
        }
        if (start) {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "startMediaPlaying(): STARTING PLAYBACK");
            }
            mediaPlayer.start();
            return;
        }
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "startMediaPlaying(): STOPPING PLAYBACK");
        }
        stopPlayback();
    }

    private void schedulePositionCheck() {
        messageHandler.a(2, STALL_TIMEOUT_MS);
    }

    private void cancelPositionCheck() {
        messageHandler.removeMessages(2);
    }

    private void stopWatchdogTimers2() {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "stopWatchdogTimers()");
        }
        cancelPositionCheck();
        messageHandler.removeMessages(3);
    }

    private void startWatchdogTimer2() {
        // These snapshot the position and buffer level at the moment the timer is armed.
        lastWatchdogPosition = lastRealTimePosition;
        lastWatchdogBufferingPercent = bufferingPercent;
        boolean ready = isReadyToPlay() && !isSeekingOrLoading();
        boolean fastNet = appSettings.g() && !appSettings.f();
        // The wait is 42 seconds when the player can play and is not seeking or loading, or when
        // the network test passes; otherwise it is 5 minutes.
        long timeout = (ready || fastNet) ? reconnectTimeoutMs : WAIT_TIMEOUT_MS;
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "startWatchdogTimer(): sLastWatchdogPosition = " + lastWatchdogPosition + " : sLastWatchdogBufferingPercent = " + lastWatchdogBufferingPercent + " : delay = " + timeout + " : canPlay = " + ready + " : fastNet = " + fastNet + " : sPlayerState = " + playerState);
        }
        messageHandler.a(3, timeout);
    }

    private void updatePlaybackSpeed2() {
        // setPlaybackParams needs API 23. Live streams and ads always keep normal speed.
        if (Build.VERSION.SDK_INT >= 23 && hasPendingEpisode() && !currentEpisode.isLive() && !currentEpisode.isAd()) {
            try {
                float requestedSpeed = bufferHelper.aF();
                // The speed is only pushed when it differs from the stored rate. playbackRate is
                // updated only after setPlaybackParams succeeds, so a failed change is tried again
                // on the next call.
                if (requestedSpeed != playbackRate) {
                    // speed is kept between 0.5x and 2x
                    float setSpeed = requestedSpeed < 0.5f ? 0.5f : requestedSpeed > 2.0f ? 2.0f : requestedSpeed;
                    mediaPlayer.setPlaybackParams(setSpeed, 1.0f);
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "updatePlaybackSpeed(): speed = " + setSpeed);
                    }
                    playbackRate = setSpeed;
                }
            } catch (Exception e) {
                StitcherLogger.e(TAG, "updatePlaybackSpeed(): EXEPTION", e);
                // A speed failure only ends the episode while it is actively started; in other
                // states it is just logged.
                if (PlayerState.STARTED.equals(playerState)) {
                    setPlayerState2(PlayerState.ERROR);
                    onCompletion3(mediaPlayer, false);
                }
            }
        }
    }

    private void handlePlaybackError() {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** error()");
        }
        // Buffering is ended and the player released before the state becomes ERROR.
        endBuffering();
        releaseMediaPlayer2();
        setPlayerState2(PlayerState.ERROR);
        onBufferError();
        broadcastStopped();
        onSourceError();
    }

    private void finishPlayback() {
        try {
            // A failing stop is logged and ignored so that the release and cleanup below still
            // run.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
        releaseMediaPlayer2();
        setPlayerState2(PlayerState.FINISHED);
        onEndOfPlaylist();
        // audio notice resource
        playAudioNotice2(2131230723, null);
        abandonAudioFocus2();
        updateWakeLocks(false);
        closeNotification2();
        scheduleProgressUpdate();
    }

    private void togglePlayPause() {
        if (isStartedWithEpisode()) {
            String action = "PLAY_PAUSE_TOGGLE";
            // A live stream is stopped instead of paused.
            if (currentEpisode != null && currentEpisode.isLive()) {
                action = "STOP";
            }
            pausePlayback2(action);
            return;
        }
        play2(false);
    }

    private void startPlayingAsync2() {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** startPlayingAsync()");
        }
        messageHandler.a(7);
    }

    private void startPlaying2() {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** startPlaying()");
        }
        switch (playerState) {
            case LOADED:
            case PAUSED: {
                // Per-play flags are reset each time playback starts.
                currentEpisodeIsCached = hasLocalFile(currentEpisode);
                isLoadOnly = false;
                wasIncomplete = false;
                liveTimeSeconds = 0;
                if (isReadyToPlay()) {
                    updateWakeLocks(true);
                    updateSegmentAbsoluteOffset2(currentEpisode.getPosition());
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "*** startPlaying()---------------> NEW SEGMENT start = " + segmentPosition + " : LIVE TIME seconds = " + liveTimeSeconds + " : sCurrentEpisodeIsCached = " + currentEpisodeIsCached);
                    }
                    // isSeeking is raised before either a real seek or a direct onSeekComplete2
                    // call.
                    isSeeking = true;
                    if (currentEpisode.isLive()) {
                        isUnknownDuration = true;
                        onSeekComplete2(mediaPlayer);
                        return;
                    } else if (isPlayerPrepared()) {
                        try {
                            int durationSeconds;
                            if (CastManager.isConnected()) {
                                durationSeconds = currentEpisode.getDuration();
                            } else {
                                // The player's milliseconds are truncated to whole seconds. A
                                // result of 0 or below marks the duration unknown. While casting,
                                // the episode's stored duration is used instead.
                                durationSeconds = (int) TimeUnit.SECONDS.convert(mediaPlayer.getDuration(), TimeUnit.MILLISECONDS);
                            }
                            isUnknownDuration = durationSeconds <= 0;
                            // Only a whole on-demand episode with no start or stop clip overwrites
                            // its stored duration with the player's.
                            boolean isFullOnDemandEpisode = !isUnknownDuration && !isLive && currentEpisode.getStartTime() <= 0 && currentEpisode.getStopTime() <= 0;
                            if (AppConfig.DEBUG) {
                                StitcherLogger.d(TAG, "*** startPlaying()---------------> sIsLoadOnly = " + isLoadOnly + " : isFullOnDemandEpisode = " + isFullOnDemandEpisode + " : sIsUnknownDuration = " + isUnknownDuration + " : media player duration seconds = " + durationSeconds + " : current episode duration seconds = " + currentEpisode.getDuration());
                            }
                            if (isFullOnDemandEpisode) {
                                currentEpisode.setDuration(durationSeconds);
                            }
                        } catch (Exception e) {
                            isUnknownDuration = true;
                            StitcherLogger.e(TAG, e);
                        }
                        // This is computed once per source. setPlaybackSource2 sets it back to -1
                        // when the episode, URL or file changes. Ads store -1, so for an ad it is
                        // recomputed on every start.
                        if (adCartCheckPosition < 0) {
                            int checkPosition;
                            if (currentEpisode.isAd()) {
                                checkPosition = -1;
                            } else {
                                // check for ads 30 seconds before the episode ends
                                checkPosition = currentEpisode.getStartTime() + Math.max(0, currentEpisode.getDuration() - 30);
                            }
                            adCartCheckPosition = checkPosition;
                            StitcherLogger.d(TAG, "*** startPlaying()---------------> sAdCartCheckPosition = " + adCartCheckPosition);
                        }
                        startWatchdogTimer2();
                        sendBufferEvent(true);
                        // While casting an episode that is already playing, the segment start
                        // follows the remote position.
                        if (CastManager.isConnected() && mediaPlayer.isPlaying()) {
                            segmentPosition = (int) TimeUnit.SECONDS.convert(mediaPlayer.getCurrentPosition(), TimeUnit.MILLISECONDS);
                        }
                        // The target is half a second before the segment start, floored at 0, in
                        // milliseconds. A segment at 120 s gives 119500 ms. A player already at
                        // 117000 ms is within 5000 ms, so it skips the seek and goes straight to
                        // onSeekComplete2.
                        int start = Math.max(0, ((int) TimeUnit.MILLISECONDS.convert(segmentPosition, TimeUnit.SECONDS)) - 500);
                        // Live streams and streams of unknown length are never seeked here.
                        if (!isLiveOrUnknownDuration() && Math.abs(start - mediaPlayer.getCurrentPosition()) >= 5000) {
                            mediaPlayer.seekTo(start);
                            return;
                        }
                        onSeekComplete2(mediaPlayer);
                        return;
                    } else {
                        setPlaybackSource2(currentEpisode);
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
        // This is reached for any state other than LOADED or PAUSED, or when the player is not
        // ready.
        StitcherLogger.e(TAG, "*** startPlaying(): NON SEQUITUR sPlayerState = " + playerState);
    }

    private void stopPlayback() {
        pausePlayback2("STOP");
    }

    private void skipEpisode() {
        // With no current episode, skipping is always allowed.
        if (currentEpisode == null || currentEpisode.isSkippable()) {
            updateSegmentAndPostUsage2("SKIP");
            nextEpisodeAsyncWithAdInsertion2(true);
        }
    }

    private void nextEpisode2() {
        synchronized (this) {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "nextEpisode()");
            }
            pausePlayback2(null);
            artworkPending = false;
            // The sleep-timer flag is cleared before stopping, so it ends playback only once.
            if (bufferHelper.aI()) {
                bufferHelper.m(false);
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "nextEpisode()----------------> SLEEP TIMER FULL STOP");
                }
                stopPlayback();
                StitcherApp.sendLocalBroadcast(new Intent("SLEEP_TIMER_DONE"));
                return;
            }
            int originalPlaylistIndex = playlistIndex;
            // The loop walks forward from the current index until getEpisodeAt returns null. When
            // appSettings.c() is set, it skips entries without a local file. playlistIndex is left
            // on the episode that is resumed.
            while (true) {
                Episode next = connectivityChecker.getEpisodeAt(playlistIndex + 1);
                if (next == null) {
                    break;
                }
                playlistIndex++;
                if (!appSettings.c() || hasLocalFile(next)) {
                    if (isNextAuthorizedEpisode2(next)) {
                        resumePlayback2(next);
                        return;
                    }
                }
            }
            // If nothing playable follows, the index is put back before finishing, so it still
            // names the last played entry.
            playlistIndex = originalPlaylistIndex;
            finishPlayback();
        }
    }

    /**
     * This does not move playlistIndex and does not apply the local-file filter that nextEpisode2
     * uses. The final null is also passed to isNextAuthorizedEpisode2 before the loop ends.
     */
    private static Episode findNextPlayableEpisode() {
        synchronized (PlaybackService.class) {
            int next_index = playlistIndex;
            Episode next;
            do {
                next_index++;
                next = connectivityChecker.getEpisodeAt(next_index);
                if (isNextAuthorizedEpisode2(next)) {
                    return next;
                }
            } while (next != null);
            return null;
        }
    }

    public static long getNextCurrentEpisodeId(long currentEpisodeId) {
        long nextEpisodeId = 0;
        try {
            List<Episode> episodeList = getPlaylist(currentEpisodeId);
            // The loop stops one short of the end because the last entry has no successor. The
            // result is 0 when the id is absent, is last, or the lookup throws.
            for (int i = 0; i < episodeList.size() - 1; i++) {
                if (episodeList.get(i).getId() == currentEpisodeId) {
                    nextEpisodeId = episodeList.get(i + 1).getId();
                    break;
                }
            }
        } catch (Exception e) {
            StitcherLogger.e(TAG, "getNextPlaylistEpisodeId exception: " + e.getMessage());
        }
        if (AppConfig.DEBUG) {
            StitcherLogger.i(TAG, "getNextCurrentEpisodeId returning " + nextEpisodeId);
        }
        return nextEpisodeId;
    }

    public static int getEpisodeIndex(long episodeId) {
        return Episode.indexOf(Long.valueOf(episodeId), connectivityChecker.getEpisodes());
    }

    private static void updateNotificationAsync2(int delay, boolean force) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** updateNotificationAsync(): delay = " + delay + " : force = " + force);
        }
        // A forced update turns notifications on; nothing here turns them back off.
        if (force) {
            isNotificationEnabled = true;
        }
        messageHandler.a(12, delay);
        messageHandler.a(13, delay);
    }

    private void broadcastFeedHeardStatus(long feedId, int status) {
        Intent intent = new Intent("FEED_HEARD_STATUS_UPDATED");
        intent.putExtra("feedId", feedId);
        intent.putExtra("heardStatus", status);
        StitcherApp.sendLocalBroadcast(intent);
    }

    private void broadcastWidgetUpdate(Intent broadcastIntent) {
        try {
            Intent intent = new Intent("WIDGET_HAS_NEW_DATA");
            intent.putExtra("widgetAction", broadcastIntent.getAction());
            intent.putExtra("playbackStatus", (Serializable) broadcastIntent.getSerializableExtra("playbackStatus"));
            intent.putExtra("albumArt", broadcastIntent.getStringExtra("albumArt"));
            intent.putExtra("live", broadcastIntent.getBooleanExtra("live", false));
            // A missing percent is forwarded as 100.
            intent.putExtra("percent", broadcastIntent.getIntExtra("percent", 100));
            intent.putExtra("feedName", broadcastIntent.getStringExtra("feedName"));
            intent.putExtra("title", broadcastIntent.getStringExtra("title"));
            intent.putExtra("playlistIndex", broadcastIntent.getIntExtra("playlistIndex", 0));
            sendBroadcast(intent);
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
    }

    private static void logEpisodeInfo(Episode episode, String tag) {
        StitcherLogger.i(TAG, tag + " : eid = " + (episode == null ? "null" : Long.valueOf(episode.getId())) + " : retries = " + (episode == null ? "null" : (Object) episode.getRetries()) + " : name = \"" + (episode == null ? "null" : episode.getTitle()) + "\" : URL = " + (episode == null ? "null" : episode.getUrl()));
    }

    private static void setPlayerState2(PlayerState newState) {
        synchronized (PlaybackService.class) {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "setPlayerState(): current state = " + playerState + " : new state = " + newState + " : sIsSeeking = " + isSeeking);
            }
            playerState = newState;
        }
    }

    private static void storeCurrentPlaylistId(String playlistId) {
        StitcherApp.savePreference("currently_playing_playlist_id", playlistId);
    }

    public static boolean isSeekingOrLoading() {
        boolean result;
        synchronized (PlaybackService.class) {
            result = isBuffering || isSeeking;
        }
        return result;
    }

    private void cancelAdTimeout() {
        messageHandler.removeMessages(5);
    }

    private void resetAdTimeout() {
        cancelAdTimeout();
        if (isLive) {
            // The ad timeout only runs for live streams, 30 seconds after each reset. Cancelling
            // first keeps at most one pending.
            messageHandler.sendEmptyMessageDelayed(5, 30000L);
        }
    }

    private static void startAudioWatchdog2() {
        if (AppConfig.VERBOSE) {
            StitcherLogger.d(TAG, ">> startAudioWatchdog()");
        }
        messageHandler.a(1, audioWatchdogDelay);
    }

    private static void stopAudioWatchdog2() {
        if (AppConfig.VERBOSE) {
            StitcherLogger.d(TAG, ">> stopAudioWatchdog()");
        }
        messageHandler.removeMessages(1);
    }

    private static boolean isAudioDownloadRunning() {
        boolean running = false;
        synchronized (AudioDownloader.class) {
            if (audioDownloadThread != null && !audioDownloadThread.stopRequested
                    && audioDownloadThread.isAlive()) {
                running = true;
            }
        }
        return running;
    }

    private static void stopAudioDownload2() {
        if (AppConfig.VERBOSE) {
            StitcherLogger.d(TAG, ">> stopAudioDownload()");
        }
        // isAudioDownloadRunning takes the same lock again, and Java monitors are reentrant. The
        // check and the abort therefore happen under one hold of the lock.
        synchronized (AudioDownloader.class) {
            if (isAudioDownloadRunning()) {
                audioDownloadThread.abort();
            }
        }
    }

    private void updateSegmentAbsoluteOffset2(int startTime) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "updateSegmentAbsoluteOffset(): offset = " + startTime);
        }
        lastRealTimePosition = startTime;
        segmentPosition = startTime;
        saveSegmentPosition((String) null);
    }

    private static void postIntentMessage(Intent updateIntent) {
        // Intent messages are delivered through the handler after 123 ms rather than sent at once.
        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(11, updateIntent), 123L);
    }

    private void postUsageAction(String action) {
        if (currentEpisode != null && !currentEpisode.isFeedAvailable()) {
            Intent intent = new Intent(StitcherApp.getContext(), PostService.class);
            intent.setAction(action);
            intent.putExtra("feedId", currentEpisode.getUsageFeedId());
            intent.putExtra("stationId", stationId);
            intent.putExtra("listId", listId);
            intent.putExtra("episodeId", currentEpisode.getId());
            intent.putExtra("premium", currentEpisode.isPremium());
            intent.putExtra("isAd", currentEpisode.isAd());
            intent.putExtra("startTime", segmentPosition);
            // For live streams the stop time is the listened seconds, not a position.
            intent.putExtra("stopTime", currentEpisode.isLive() ? liveTimeSeconds : currentEpisode.getPosition());
            if (currentEpisode.hasNewsId()) {
                intent.putExtra("newsid", currentEpisode.getNewsId());
            }
            StitcherApp.startBackgroundService(intent);
        }
    }

    public static boolean isStartedWithEpisode() {
        boolean started = false;
        synchronized (PlaybackService.class) {
            switch (playerState) {
                case STARTED:
                    if (mediaPlayer != null && currentEpisode != null) {
                        started = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return started;
    }

    private int saveSegmentPosition(String action) {
        if (currentEpisode != null) {
            // The position is not saved for live streams or after the heard status was changed
            // during this episode. Ads update the object but are never persisted.
            if (!wasHeardStatusChanged && !currentEpisode.isLive()) {
                currentEpisode.setPosition(lastRealTimePosition);
                if (!currentEpisode.isAd()) {
                    connectivityChecker.saveEpisode(currentEpisode);
                }
            }
            if (action != null) {
                postUsageAction(action);
            }
            // Live streams and a missing episode report position 0.
            if (!currentEpisode.isLive()) {
                return lastRealTimePosition;
            }
        }
        return 0;
    }

    private void broadcastNowPlayingInfo(Intent intent) {
        if (intent == null) {
            intent = new Intent("NOW_PLAYING_INFO");
        }
        intent.putExtras(buildPlaybackBundle());
        StitcherApp.sendLocalBroadcast(intent);
        broadcastWidgetUpdate(intent);
        updateNotificationAsync2(0, false);
    }

    public static boolean isLiveOrUnknownDuration() {
        boolean result;
        synchronized (PlaybackService.class) {
            result = isUnknownDuration || isLive;
        }
        return result;
    }

    private static boolean updateBufferedPercent(int percent) {
        synchronized (PlaybackService.class) {
            // Updates are dropped once the buffer has reached 100, and otherwise unless they rise
            // by more than 5 points; 100 itself is always accepted. From 40, a report of 45 is
            // ignored and 46 is stored. Only an accepted update posts BUFFER_UPDATE.
            if (bufferComplete || (percent != 100 && percent - bufferingPercent <= 5)) {
                return false;
            }
            bufferComplete = percent >= 100;
            bufferingPercent = percent;
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, ">>>>>> BUFFERED = " + bufferingPercent + " percent");
            }
            postIntentMessage(new Intent("BUFFER_UPDATE"));
            return true;
        }
    }

    private void postPlaybackStatus(int status) {
        messageHandler.a(messageHandler.obtainMessage(16, status, 0));
    }

    private void setPlaybackSource2(Episode episode) {
        if (episode == null) {
            return;
        }
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "setPlaybackSource(): sPlayerState = " + playerState + " : sIsLoadOnly = " + isLoadOnly + " : is ad = " + episode.isAd() + " : episode url = " + episode.getUrl());
        }
        endBuffering();
        initializeMediaPlayer();
        try {
            boolean isDifferentEpisode = currentEpisode == null || currentEpisode.getId() != episode.getId();
            // The heard-status flag is kept across reloads of the same episode.
            if (isDifferentEpisode) {
                wasHeardStatusChanged = false;
            }
            // The retry count and the ad check point reset on a new episode, a changed URL or file
            // path, or a negative retry count. A retry of the same source keeps its count.
            if (currentEpisodeRetries < 0 || isDifferentEpisode || !TextUtils.equals(currentEpisode.getUrl(), episode.getUrl()) || !TextUtils.equals(currentEpisode.getFilePath(), episode.getFilePath())) {
                currentEpisodeRetries = 0;
                adCartCheckPosition = -1;
                connectivityChecker.resetEpisode(episode);
            }
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "setPlaybackSource()----------> isDifferentEpisode = " + isDifferentEpisode + " : sWasHeardStatusChanged = " + wasHeardStatusChanged + " : sCurrentEpisodeRetries = " + currentEpisodeRetries);
            }
            currentEpisode = episode;
            if (!currentEpisode.isAd()) {
                saveCurrentEpisodeId(currentEpisode.getId());
                saveCurrentFeedId(currentEpisode.getFeedId());
            }

            Episode storedEpisode = connectivityChecker.findEpisode(currentEpisode.getId());
            // The stored heard status and direction override whatever the incoming episode object
            // carries.
            if (storedEpisode != null) {
                currentEpisode.setHeardStatus(storedEpisode.getHeardStatus());
                currentEpisode.setHeardDirection(storedEpisode.getHeardDirection());
            }

            updateSegmentAbsoluteOffset2(clamp(currentEpisode.getStartTime(), currentEpisode.getPosition(), currentEpisode.getStartTime() + currentEpisode.getDuration()));
            currentEpisodeIsCached = hasLocalFile(currentEpisode);
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "setPlaybackSource()----------> NEW SEGMENT start = " + segmentPosition + " : LIVE TIME seconds = " + liveTimeSeconds + " : sCurrentEpisodeIsCached = " + currentEpisodeIsCached);
            }
            // A cached file counts as fully buffered, so updateBufferedPercent ignores all later
            // reports.
            bufferingPercent = currentEpisodeIsCached ? 100 : 0;
            bufferComplete = bufferingPercent >= 100;
            isBuffering = false;
            isLive = currentEpisode.isLive();
            liveTimeSeconds = 0;
            // A source needs a local file or a non-empty URL. Otherwise the exception below is
            // caught at the end and routed to errorAsync2.
            if (currentEpisodeIsCached || !TextUtils.isEmpty(currentEpisode.getUrl())) {
                // In load-only mode the flag is consumed and nothing is loaded; only a null intent
                // message is posted.
                if (isLoadOnly) {
                    isLoadOnly = false;
                    postIntentMessage((Intent) null);
                } else {
                    startLoading2();
                }
                adCartManager.onSourceChanged();
                return;
            }
            throw new RuntimeException("URL is missing for episode " + currentEpisode.getId() + " of feed " + currentEpisode.getFeedId());
        } catch (Exception e) {
            StitcherLogger.breadcrumb(TAG, "setPlaybackSource(): episode = " + episode, e);
            errorAsync2();
        }
    }

    private void updateSegmentAndPostUsage2(String action) {
        if (currentEpisode != null && !currentEpisode.isFeedAvailable()) {
            int position = saveSegmentPosition(action);
            if (action != null) {
                int segmentTime = position;
                if (currentEpisode != null) {
                    if (currentEpisode.isLive()) {
                        segmentTime = liveTimeSeconds;
                    }
                }
                // Usage seconds never go negative. A segment from 100 to 160 adds 60, and the next
                // segment then starts at 160.
                int seconds = Math.max(0, segmentTime - segmentPosition);
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "updateSegmentAndPostUsage()--> ADD METRICS start = " + segmentPosition + " : position = " + position + " : seconds = " + seconds);
                }
                bufferHelper.d(seconds);
                liveTimeSeconds = 0;
                segmentPosition = position;
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "updateSegmentAndPostUsage()--> NEW SEGMENT start = " + segmentPosition + " : LIVE TIME seconds = " + liveTimeSeconds);
                }
            }
            if (!wasHeardStatusChanged && !currentEpisode.isLive() && !currentEpisode.isAd()) {
                int segmentEnd = currentEpisode.getPosition();
                int start = currentEpisode.getStartTime();
                if (start < 0) {
                    // A negative start time is treated as 0 for the percentage.
                    start = 0;
                }
                int duration = currentEpisode.getDuration();
                // Integer division truncates the percentage, and a duration of 0 gives 0 rather
                // than a division error. For example, start 0, position 1620 and duration 1800
                // give exactly 90, which counts as fully heard.
                int heardPercent = duration == 0 ? 0 : (segmentEnd - start) * 100 / duration;
                int heardStatus = 0;
                // under 15 seconds heard no bookmark is kept; 90 percent counts as fully heard
                if (segmentEnd < 15 || heardPercent >= 90) {
                    if (heardPercent >= 90) {
                        heardStatus = 2;
                        connectivityChecker.setHeardStatus(currentEpisode, heardStatus);
                    }
                } else {
                    // An episode already marked 2 is not downgraded to 1, but the bookmark is
                    // still posted.
                    if (currentEpisode.getHeardStatus() != 2) {
                        connectivityChecker.setHeardStatus(currentEpisode, 1);
                        heardStatus = 1;
                    }
                    postUsageAction("ADD_BOOKMARK");
                }
                Podcast podcast = connectivityChecker.getPodcast(currentEpisode.getFeedId());
                int feedHeardStatus = podcast != null ? connectivityChecker.getPodcastHeardStatus(podcast) : 0;
                broadcastEpisodeHeardStatus(currentEpisode.getId(), heardStatus);
                if (podcast != null) {
                    broadcastFeedHeardStatus(currentEpisode.getFeedId(), feedHeardStatus);
                }
            }
        }
    }
}
