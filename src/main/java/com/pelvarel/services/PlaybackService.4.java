package com.pelvarel.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.do_;
import android.text.TextUtils;
import com.android.volley.toolbox.ImageLoader;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.AudioPlayer;
import com.pelvarel.app.PlayerControl;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.cast.CastManager;
import com.pelvarel.cast.CastPlayer;
import com.pelvarel.utils.AdCartManager;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions;
import com.pelvarel.utils.StitcherLogger;

import java.io.File;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Playback state lives in static fields shared by every caller. The public static readers take the
 * PlaybackService.class lock before reading it.
 */
@TargetApi(21)
public class PlaybackService extends Service implements
        AudioManager.OnAudioFocusChangeListener,
        ImageLoader.ImageListener,
        PlayerControl.PlayerListener
{
    private static do_ messageHandler;
    private static int bookmarkPosition;
    private static int bufferingPercent;
    private static boolean isBuffering;
    private static boolean isSeeking;
    private static boolean isAuthPrompted;
    private static boolean isChangingSource;
    private static boolean isDurationUnknown;
    private static boolean isLive;
    private static boolean wasIncomplete;
    private static boolean autoStartPlayback;
    private static int liveTimeSeconds;
    private static int lastRealTimePosition;
    private static int lastWatchdogBufferingPercent;
    private static long lastHeardEpisodeId;
    private static Episode nextEpisode;
    private static int playlistIndex;
    private static Episode currentEpisode;
    private static final String TAG = PlaybackService.class.getSimpleName();
    private static boolean currentEpisodeIsCached;
    private static int currentEpisodeRetries;
    private static long stationId;
    private static int feedIdCache;
    private static boolean isAutoRetryEnabled;
    private static PlaybackService instance;
    private static CastManager castManager;
    private static AudioDownloader audioDownloadThread = null;
    private static PlayerState playerState = PlayerState.IDLE;
    private static int randomId = new Random().nextInt();
    private static PlayerControl mediaPlayer = null;
    private static WakeLock wakeLock = null;
    private static WifiLock wifiLock = null;
    private static NotificationManager notificationManager = null;
    private static PlaylistStore playlist = null;
    private static cr appSettings = null;
    private static cu userSettings = null;
    private static AdCartManager adCartManager = null;
    private static AudioManager audioManager = null;
    private static AudioPlayer audioPlayer = null;
    private static boolean isPlaybackPending = false;
    private static boolean artworkPending = false;

    public enum PlaybackStatus {
        PLAYING,
        PAUSED,
        NO_FEED_LOADED,
        LOADING
    }

    public enum PlayerState {
        IDLE,
        INITIALIZED,
        LOADING,
        LOADER,
        LOADED,
        STARTED,
        PAUSED,
        STOPPED,
        ERROR,
        FINISHED
    }

    /**
     * Returns false only in a busy state where both a media player and a current episode exist.
     */
    public static boolean isPlaybackReady() {
        boolean isReady = true;
        synchronized(PlaybackService.class) {
            switch (PlaybackService.playerState) {
                case INITIALIZED:
                case FINISHED:
                case IDLE:
                case ERROR:
                    isReady = true;
                    break;
                default:
                    isReady = PlaybackService.mediaPlayer == null;
                    if (!isReady && PlaybackService.currentEpisode == null) {
                        isReady = true;
                    }
                    break;
            }
        }
        return isReady;
    }

    private void seekTo(int seekPosition) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "seekTo() ... PlayerState: " + playerState);
        }
        // While loading, the seek is refused. The unchanged episode offset is broadcast so
        // listeners return to it, and seeking is disabled.
        if (PlayerState.LOADING.equals(playerState) || PlayerState.LOADER.equals(playerState)) {
            StitcherApp.broadcast(new Intent("TIME_UPDATE").putExtra("time", currentEpisode.getOffset()));
            broadcastSeekDisabled();
            return;
        } else if (!isReadyToPlay()) {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "seekTo() cant play");
                return;
            }
            return;
        } else if (requestAudioFocus()) {
            cancelPendingTimeUpdate();
            updateSegmentAndPostUsage(isStartedWithEpisode() ? "PLAY_PAUSE_TOGGLE" : null);
            // The absolute offset is the episode start time plus the requested position within the
            // episode.
            updateSegmentAbsoluteOffset(currentEpisode.getStartTime() + clamp(0, seekPosition, currentEpisode.getDuration()));
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "seekTo()---------------------> NEW SEGMENT start = " + bookmarkPosition + " : LIVE TIME seconds = " + liveTimeSeconds);
            }
            Episode episodeAtIndex = playlist.getEpisode(playlistIndex);
            // The seek happens in place unless the playlist holds the same episode id, the current
            // episode is not cached, and that playlist copy has a local file. Only in that case is
            // the copy reloaded at the new offset.
            if (episodeAtIndex == null || episodeAtIndex.getId() != currentEpisode.getId() || currentEpisodeIsCached || !hasLocalFile(episodeAtIndex)) {
                if (isDurationUnknown) {
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "seekTo()---------------------> SEEK-TO DISABLED because UNKNOWN DURATION");
                    }
                    scheduleStatusCheck();
                    broadcastSeekDisabled();
                } else if (isSeekable()) {
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "seekTo isSeekable...");
                    }
                    // The seeking flag, the watchdog and the buffer-start event are all set before
                    // the player is asked to seek. A slow seek is then already being tracked.
                    isSeeking = true;
                    startWatchdogTimer();
                    sendBufferEvent(true);
                    // bookmarkPosition is in seconds, and the player takes milliseconds. For
                    // example, 630 s becomes 630000 ms.
                    mediaPlayer.seekTo((int) TimeUnit.MILLISECONDS.convert((long) bookmarkPosition, TimeUnit.SECONDS));
                } else {
                    resumePlayback(currentEpisode);
                }
            } else {
                // The playlist holds an updated copy of the current episode with a local file: reload it at the new offset
                episodeAtIndex.setOffset(episodeAtIndex.getStartTime() + clamp(0, seekPosition, episodeAtIndex.getDuration()));
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "seekTo()---------------------> SEEK-TO DETECTED UPDATED CURRENT EPISODE : RELOADING at offset = " + episodeAtIndex.getOffset() + " : name = " + episodeAtIndex.getTitle());
                }
                setPlaybackSource(episodeAtIndex);
            }
            // Runs after either branch, so a download is queued even when the source was reloaded.
            startAudioDownloadAsync(currentEpisode);
            return;
        } else {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "seekTo()-------------> Unable to gain audio focus!");
                return;
            }
            return;
        }
    }

    private void resumePlayback(Episode episode) {
        if (episode == null) {
            return;
        }
        if (requestAudioFocus()) {
            boolean isAuthRequired = isAuthRequired(episode);
            // Compares instances with ==, not ids. A reloaded copy of the same episode therefore
            // goes through setPlaybackSource again.
            boolean isSameInstance = !isAuthRequired && episode == currentEpisode;
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "resumePlayback()-------------> sPlayerState = " + playerState + " : isAuthRequired = " + isAuthRequired + " : isSameInstance = " + isSameInstance + " : sAudioFocusResumePlayback = " + isPlaybackPending + " : sIsSeeking = " + isSeeking + " : sIsBuffering = " + isBuffering + " : feed = " + episode.getFeedName());
            }
            if (isSameInstance) {
                switch (playerState) {
                    case LOADED:
                    case PAUSED:
                        startPlayingAsync();
                        return;
                    case STARTED:
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "resumePlayback()-------------> Player already playing this content!");
                        }
                        broadcastStarted();
                        return;
                    default:
                        break;
                }
            }
            // Set before any source change, including the auth branches.
            isSeeking = true;
            if (isAuthRequired) {
                Intent promptAuthenticationIntent;
                // When appSettings.aa() holds, the episode is skipped with a forced next instead
                // of prompting.
                if (appSettings.aa()) {
                    if (AppConfig.DEBUG) {
                        StitcherLogger.i(TAG, "resumePlayback(): SKIPPING episode because AUTH REQUIRED and KEYGUARD or LOCK SCREEN is active");
                    }
                    nextEpisodeAsync(true);
                } else {
                    if (AppConfig.DEBUG) {
                        StitcherLogger.i(TAG, "resumePlayback(): PROMPT FOR AUTHENTICATION because AUTH REQUIRED");
                    }
                    isAuthPrompted = true;
                    promptAuthenticationIntent = new Intent("PROMPT_FOR_AUTHENTICATION");
                    promptAuthenticationIntent.putExtra("authMethod", episode.getAuthMethod());
                    promptAuthenticationIntent.putExtra("episodeId", episode.getId());
                    promptAuthenticationIntent.putExtra("feedId", episode.getFeedId());
                    promptAuthenticationIntent.putExtra("feedName", episode.getFeedName());
                    StitcherApp.broadcast(promptAuthenticationIntent);
                }
                // The source is set even after prompting or skipping.
                setPlaybackSource(episode);
                return;
            } else if (currentEpisode != null && currentEpisode.getId() == episode.getId()) {
                // The same episode in a new instance keeps the old offset. If a cast player is
                // playing that id, its position wins when above 0. For example, 95000 ms becomes
                // 95 s.
                episode.setOffset(currentEpisode.getOffset());
                if (CastManager.isConnected()) {
                    CastPlayer castPlayer = castManager.getCastPlayer();
                    if (castPlayer != null && castPlayer.getPlayingEpisodeId() == episode.getId()) {
                        int offsetSeconds = (int) TimeUnit.SECONDS.convert(castPlayer.getCurrentPosition(), TimeUnit.MILLISECONDS);
                        if (offsetSeconds > 0) {
                            if (AppConfig.DEBUG) {
                                StitcherLogger.i(TAG, "resumePlayback(): UPDATING EPISODE OFFSET to match current remote offset = " + offsetSeconds);
                            }
                            episode.setOffset(offsetSeconds);
                        }
                    }
                }
                setPlaybackSource(episode);
                return;
            } else {
                setPlaybackSourceWithAudioNotice(episode);
            }
        } else {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "resumePlayback()-------------> Unable to gain audio focus or cannot play!");
            }
            // A failure to gain audio focus is reported through error message 14.
            errorAsync();
        }
    }

    /**
     * The LOADED, STARTED and PAUSED cases fall through to false unless a player exists and the
     * current episode has no error.
     */
    public static boolean isSeekable() {
        synchronized(PlaybackService.class) {
            switch (PlaybackService.playerState) {
                case LOADED:
                case STARTED:
                case PAUSED:
                    if (PlaybackService.mediaPlayer != null && PlaybackService.currentEpisode != null && !PlaybackService.currentEpisode.hasError()) {
                        return true;
                    }
                default:
                    return false;
            }
        }
    }

    /**
     * Reports NO_FEED_LOADED when no service instance exists.
     */
    public static PlaybackStatus getPlaybackStatus() {
        PlaybackStatus status;
        synchronized(PlaybackService.class) {
            PlaybackService service = getInstance();
            if (service == null) {
                status = PlaybackStatus.NO_FEED_LOADED;
            } else {
                status = service.computePlaybackStatus();
            }
        }
        return status;
    }

    /**
     * Playback stops before the index changes, so the stop acts on the old episode.
     */
    private void switchToIndex(int index) {
        getPlaylist(playlist.getFeedId());
        stopPlaybackAsync("STOP");
        playlistIndex = index;
        play(true);
    }

    /**
     * commit() writes synchronously, so the id is stored before this returns.
     */
    private static void saveCurrentEpisodeId(long id) {
        StitcherApp.getAppContext().getSharedPreferences("StitcherPrefs", 0).edit().putLong("currently_playing_episode_id", id).commit();
    }

    /**
     * Returns false for null, for an episode that needs auth, and for heard status 2 when
     * userSettings.C() holds.
     */
    private static boolean isNextAuthorizedEpisode(Episode episode) {
        boolean isAuthorized = false;
        if (episode == null) {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "isNextAuthorizedEpisode(): ERROR episode is NULL : episode = " + episode);
            }
        } else if (isAuthRequired(episode)) {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "isNextAuthorizedEpisode(): SKIPPING PREMIUM episode because user is NOT AUTHENTICATED : episode = " + episode);
            }
        } else if (!userSettings.C() || episode.getHeardStatus() != 2) {
            return true;
        } else if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "isNextAuthorizedEpisode(): SKIPPING episode because isPlayNewOnly and HEARD : episode = " + episode);
        }
        return isAuthorized;
    }

    /**
     * Returns -1 when nothing is stored but 0 when reading fails.
     */
    public static long getCurrentFeedId() {
        try {
            return StitcherApp.getAppContext().getSharedPreferences("StitcherPrefs", 0).getLong("currently_playing_feed_id", -1);
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
            return 0;
        }
    }

    private void playAtIndex(int index) {
        playlistIndex = index;
        play(true);
    }

    private static void saveCurrentFeedId(long feedId) {
        StitcherApp.getAppContext().getSharedPreferences("StitcherPrefs", 0).edit().putLong("currently_playing_feed_id", feedId).commit();
    }

    @SuppressLint("WifiManagerLeak")
    private void updateWakeLocks(boolean isPlaying) {
        if (isPlaying) {
            if (wakeLock == null) {
                wakeLock = ((PowerManager)StitcherApp.getAppContext().getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName() + ".WakeLock");
                wakeLock.acquire();
            }
            if (wifiLock == null) {
                wifiLock = ((WifiManager)StitcherApp.getAppContext().getSystemService("wifi")).createWifiLock(3, this.getClass().getName() + ".WifiLock");
                wifiLock.acquire();
            }
        } else {
            if (wifiLock != null) {
                wifiLock.release();
                wifiLock = null;
            }
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    private static boolean isAuthRequired(Episode episode) {
        if (episode != null) {
            // The non-short-circuit & evaluates the subscription check even for episodes that are
            // not premium. A null episode never requires auth.
            return episode.isPremium() & (episode.isSubscriptionLocked() || !SortOptions.SubscriptionState.ACTIVE.equals(userSettings.u()));
        } else {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "isAuthRequired(): ERROR episode is NULL : episode = " + episode);
            }
            return false;
        }
    }

    /**
     * Same sentinels as the feed id: -1 when nothing is stored, 0 when reading fails.
     */
    public static long getCurrentEpisodeId() {
        try {
            return StitcherApp.getAppContext().getSharedPreferences("StitcherPrefs", 0).getLong("currently_playing_episode_id", -1);
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
            return 0;
        }
    }

    private void selectIndex(int index) {
        synchronized(PlaybackService.this) {
            isChangingSource = false;
            // Clears the source-change flag together with storing the validated index.
            playlistIndex = playlist.getValidIndex(index);
        }
    }

    private void selectEpisodeById(long episodeId) {
        synchronized(PlaybackService.this) {
            isChangingSource = false;
            playlistIndex = playlist.indexOfEpisode(episodeId);
        }
    }

    /**
     * nextEpisode is stored before the early return, so it is recorded even while the audio player
     * is busy.
     */
    private void setPlaybackSourceWithAudioNotice(Episode episode) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "setPlaybackSourceWithAudioNotice()");
        }
        nextEpisode = episode;
        if (audioPlayer != null) {
            return;
        }
        if (episode == null) {
            finishPlayback();
        } else if (!episode.hasError() && !hasLocalFile(episode) && !appSettings.e()) {
            broadcastSkipping();
            nextEpisodeAsync(true);
        } else if (CastManager.isConnected() || isBuffering || episode.hasError() || episode.getHeardStatus() == 0 || episode.getOffset() - episode.getStartTime() < 15) {
            setPlaybackSource(episode);
        } else {
            playAudioNotice(2131230726, episode);
        }
    }

    private void onCompletionImpl(boolean playNext) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "onCompletionImpl(): ON COMPLETION player state = " + playerState + " : sWasLive = " + isLive + " : sCurrentEpisode = " + currentEpisode);
        }
        switch (playerState) {
            case FINISHED:
            case ERROR:
                if (currentEpisode != null) {
                    try {
                        if (mediaPlayer != null && mediaPlayer.isPlaying() && !CastManager.isConnected()) {
                            mediaPlayer.stop();
                        }
                    } catch (Exception e) {
                        StitcherLogger.e(TAG, e);
                        setPlayerState(PlayerState.ERROR);
                    }
                    cancelPendingTimeUpdate();
                    stopWatchdogTimers();
                    dispatchMessages();
                    // Keeps the reported position between the segment start and the episode end.
                    // Example: start 30 and duration 600 give an endpoint of 630, so a real-time
                    // position of 700 is cut to 630. The endpoint check is skipped when it is 0 or
                    // less.
                    if (lastRealTimePosition < bookmarkPosition) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "onCompletionImpl(): ON COMPLETION - ADJUSTING sLastRealTimePosition ( " + lastRealTimePosition + " ) to sCurrentSegmentOffset = ( " + bookmarkPosition + " )");
                        }
                        lastRealTimePosition = bookmarkPosition;
                    }
                    int segmentOffset = bookmarkPosition;
                    int startTime = currentEpisode.getStartTime();
                    int endpoint = currentEpisode.getDuration() + startTime;
                    if (endpoint > 0 && lastRealTimePosition > endpoint) {
                        lastRealTimePosition = endpoint;
                    }
                    int realTimePosition = lastRealTimePosition;
                    // Live streams get more retries than regular episodes
                    int maxRetries = isLive ? 9 : 4;
                    boolean retryEnabled = isAutoRetryEnabled;
                    int retries = currentEpisodeRetries;
                    currentEpisodeRetries = retries + 1;
                    isAutoRetryEnabled = (retries < maxRetries) & retryEnabled;
                    // The |= makes this flag sticky. A live stream or an ERROR state marks the
                    // episode incomplete even if an earlier completion did not.
                    wasIncomplete |= isLive;
                    wasIncomplete |= PlayerState.ERROR.equals(playerState);
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "onCompletionImpl(): ON COMPLETION episode endpoint = " + endpoint + " : real time position = " + realTimePosition + " : segment offset = " + segmentOffset + " : sWasIncomplete = " + wasIncomplete + " : sIsAutoRetryEnabled = " + isAutoRetryEnabled + " : sCurrentEpisodeRetries = " + currentEpisodeRetries + " : sWasLive = " + isLive);
                    }
                    // Usage is posted before the player is released and the state becomes
                    // FINISHED, so it still sees the final positions.
                    updateSegmentAndPostUsage("PLAY_PAUSE_TOGGLE");
                    endBuffering();
                    releaseMediaPlayer();
                    setPlayerState(PlayerState.FINISHED);
                    if (wasIncomplete && isAutoRetryEnabled) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "onCompletionImpl()-----------> RETRYING LAST EPISODE : sCurrentEpisodeRetries = " + currentEpisodeRetries);
                        }
                        // A retry reloads the playlist's copy at the current index, not the stored
                        // currentEpisode instance.
                        setPlaybackSource(resolveEpisode(playlist.getEpisode(playlistIndex), false));
                        return;
                    }
                    if (wasIncomplete) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "onCompletionImpl()-----------> RETRYING LAST EPISODE : GIVING UP");
                        }
                        // Giving up removes the episode, resets the retry state and reports the
                        // failure. The feed id is 0 when the episode has no feed.
                        playlist.removeEpisode(currentEpisode);
                        broadcastPlaybackFailed();
                        resetRetryState();
                        updateNotification();
                        long feedId;
                        if (currentEpisode.getFeed() == null) {
                            feedId = 0L;
                        } else {
                            feedId = currentEpisode.getFeed().getId();
                        }
                        PostService.ActionIntents.sendPlaybackFailed(feedId, currentEpisode.getId());
                        return;
                    }
                    markEpisodeFinished();
                    if (playNext) {
                        // An ad that finishes advances without ad insertion, so one ad is not
                        // followed directly by another.
                        if (currentEpisode.isAd()) {
                            if (AppConfig.DEBUG) {
                                StitcherLogger.d(TAG, "onCompletionImpl()-----------> CURRENT EPISODE IS AD : PLAYING NEXT EPISODE");
                            }
                            nextEpisodeAsync(false);
                            return;
                        }
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "onCompletionImpl()-----------> CURRENT EPISODE ENDED : PLAYING NEXT EPISODE WITH AD INSERTION");
                        }
                        nextEpisodeAsyncWithAdInsertion(false);
                        return;
                    }
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "onCompletionImpl()-----------> CURRENT EPISODE ENDED : FINISHED because playNext = " + playNext);
                        return;
                    }
                    break;
                }
            // This is also reached by fall-through when currentEpisode is null in FINISHED or
            // ERROR.
            default:
                StitcherLogger.e(TAG, "onCompletionImpl(): NON SEQUITUR sPlayerState = " + playerState);
                break;
        }
    }

    public static Episode getCurrentEpisode() {
        Episode episode;
        synchronized(PlaybackService.class) {
            episode = currentEpisode;
        }
        return episode;
    }

    /**
     * reloadCurrentEpisode is passed on to resolveEpisode. Two user settings flags are reset on
     * every call.
     */
    private void play(boolean reloadCurrentEpisode) {
        boolean isBuffering = isSeekingOrLoading();
        boolean isPlaying = isStartedWithEpisode();
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** play( reloadCurrentEpisode = " + reloadCurrentEpisode + " ): isPlaying = " + isPlaying + " : isBuffering = " + isBuffering);
        }
        userSettings.r(false);
        userSettings.s(false);
        // While seeking or loading, only the ad timeout is cancelled and the player is not
        // reinitialized.
        if (isBuffering) {
            cancelAdTimeout();
        } else {
            initializeMediaPlayer();
        }
        // Any negative index is normalized to -1 before moving to the next episode.
        if (playlistIndex < 0) {
            playlistIndex = -1;
            playNextEpisode();
            return;
        }
        Episode toPlay = resolveEpisode(playlist.getEpisode(playlistIndex), reloadCurrentEpisode);
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** play(): toPlay = " + (toPlay == null ? "null" : toPlay.getId() + " : " + toPlay.getTitle()));
        }
        if (toPlay == null) {
            finishPlayback();
        } else {
            resumePlayback(toPlay);
        }
    }

    /**
     * True if either the audio file name or the local file name exists in the audio directory. A
     * null directory or null episode gives false.
     */
    private static boolean hasLocalFile(Episode episode) {
        boolean hasLocalFile = false;
        if (episode != null) {
            File audioDir = appSettings.K();
            if (audioDir != null && ((!TextUtils.isEmpty(episode.getAudioFileName()) && new File(audioDir, episode.getAudioFileName()).exists()) || (!TextUtils.isEmpty(episode.getLocalFile()) && new File(audioDir, episode.getLocalFile()).exists()))) {
                hasLocalFile = true;
            }
        }
        return hasLocalFile;
    }

    /**
     * The ad cart is always reset. A forced call plays next whatever userSettings.l() returns.
     * Otherwise, with continuous play off, a PAUSE is broadcast.
     */
    private static void nextEpisodeAsync(boolean forceContinuousPlay) {
        synchronized (PlaybackService.class) {
            adCartManager.reset();
            if (!forceContinuousPlay && !userSettings.l()) {
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "nextEpisodeAsync()-----------> CONTINUOUS PLAY DISABLED");
                }
                StitcherApp.broadcast(new Intent("PAUSE"));
            } else {
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "nextEpisodeAsync()-----------> CONTINUOUS PLAY ENABLED OR FORCED");
                }
                StitcherApp.broadcast(new Intent("NEXT_EPISODE"));
            }
        }
    }

    /**
     * True only while a download is running for an episode with the same id.
     */
    private static boolean isAudioFileFor(Episode episode) {
        boolean isAlreadyCached = false;
        synchronized(AudioDownloader.class) {
            if (isAudioDownloadRunning() && episode != null && episode.getId() == audioDownloadThread.episode.getId()) {
                isAlreadyCached = true;
            }
        }
        return isAlreadyCached;
    }

    public static void errorAsync() {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** errorAsync()");
        }
        messageHandler.a(14);
    }

    /**
     * No download is queued while casting. Message 6 is delayed by 2345 ms.
     */
    private static void startAudioDownloadAsync(Episode episode) {
        if (CastManager.isConnected()) {
            return;
        }
        if (AppConfig.DEBUG_DOWNLOADS) {
            logEpisodeInfo(episode, ">> startAudioDownloadAsync()");
        }
        messageHandler.a(messageHandler.obtainMessage(6, episode), 2345L);
    }

    private void sendBufferEvent(boolean isStart) {
        String action;
        if (isStart) {
            action = "BUFFER_START";
        } else {
            action = "BUFFER_END";
        }
        sendPlayerIntent(new Intent(action));
    }

    private void startAudioDownload(Episode episode) {
        if (AppConfig.DEBUG_DOWNLOADS) {
            logEpisodeInfo(episode, ">> startAudioDownload()");
        }
        synchronized(AudioDownloader.class) {
            try {
                Episode nextEpisodeToPlay = findNextPlayableEpisode();
                boolean isCurrent = episode != null && currentEpisode != null && episode.getId() == currentEpisode.getId();
                boolean isCurrentEpisodeBuffered = isCurrent && bufferingPercent >= 100;
                boolean isCellular = !appSettings.i();
                boolean isSkipping = isCellular && !userSettings.h();
                // A non-current episode, including null, always goes to the download branch. For
                // the current episode, the branch is entered only if it is not skipped for
                // cellular, not fully buffered, has no local file, no error, and is not an ad.
                if (!isCurrent || (!isSkipping && !isCurrentEpisodeBuffered && episode != null && !hasLocalFile(episode) && !episode.hasError() && !episode.isAd())) {
                    if (isAudioDownloadRunning()) {
                        // A running download is kept when it serves this episode or the next
                        // playable one. Otherwise it is stopped.
                        if ((episode != null && episode.getId() == audioDownloadThread.episode.getId()) || (nextEpisodeToPlay != null && nextEpisodeToPlay.getId() == audioDownloadThread.episode.getId())) {
                            if (AppConfig.DEBUG_DOWNLOADS) {
                                logEpisodeInfo(episode, ">> CONTINUING AUDIO FILE");
                            }
                            return;
                        }
                        if (AppConfig.DEBUG_DOWNLOADS) {
                            logEpisodeInfo(episode, ">> STOPPING AUDIO FILE");
                        }
                        stopAudioDownload();
                    }
                    Episode download = episode;
                    // With no episode given, the next playable episode is downloaded, but only
                    // when isCellular is false.
                    if (episode == null && !isCellular) {
                        download = nextEpisodeToPlay;
                    }
                    if (download == null) {
                        if (AppConfig.DEBUG_DOWNLOADS) {
                            logEpisodeInfo(download, ">> NO CURRENT EPISODE or END OF PLAYLIST");
                        }
                        return;
                    }
                    if (AppConfig.DEBUG_DOWNLOADS) {
                        logEpisodeInfo(download, ">> DOWNLOADING AUDIO FILE");
                    }
                    audioDownloadThread = new AudioDownloader(download);
                    audioDownloadThread.start();
                    return;
                }
                if (AppConfig.DEBUG_DOWNLOADS) {
                    logEpisodeInfo(episode, ">> SKIPPING AUDIO FILE" + (isSkipping ? " because MINIMIZE CELLULAR" : "") + " : isCurrentEpisodeBuffered = " + isCurrentEpisodeBuffered);
                }
                // After skipping the current episode, the next one is prefetched only if it is a
                // different, error-free, non-ad episode without a local file and isCellular is
                // false.
                if (isCellular || episode == null || nextEpisodeToPlay == null || hasLocalFile(nextEpisodeToPlay) || nextEpisodeToPlay.hasError() || nextEpisodeToPlay.isAd() || nextEpisodeToPlay.getId() == episode.getId()) {
                    if (AppConfig.DEBUG_DOWNLOADS) {
                        logEpisodeInfo(nextEpisodeToPlay, ">> SKIPPING NEXT AUDIO FILE" + (isCellular ? " because MINIMIZE CELLULAR" : ""));
                    }
                } else {
                    startAudioDownloadAsync(nextEpisodeToPlay);
                }
            } catch (Exception e) {
                StitcherLogger.e(TAG, e);
            }
        }
    }

    /**
     * Returns false only when no handler exists yet. Otherwise it posts message 18 and returns
     * true. The delay is 4000 ms while a cast session is still connecting or within 10000 ms of
     * launch, and 10 ms otherwise.
     */
    public static boolean switchToRemotePlayingAsync() {
        boolean needsDelay = false;
        if (messageHandler == null) {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "*** switchToRemotePlayingAsync(): ERROR sPlaybackHandler = null");
            }
            return false;
        }
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** switchToRemotePlayingAsync()");
        }
        if (CastManager.isConnecting() || StitcherApp.getTimeSinceLaunch() < 10000L) {
            needsDelay = true;
        }
        do_ handler = messageHandler;
        long delay = needsDelay ? 4000L : 10L;
        handler.a(18, delay);
        return true;
    }
}
