package com.pelvarel.services;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.do_;
import com.android.volley.toolbox.ImageLoader;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.AudioPlayer;
import com.pelvarel.app.PlayerControl;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.cast.CastManager;
import com.pelvarel.utils.AdCartManager;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;
import java.util.Random;

/**
 * Service driving episode playback. Each player callback first checks that the reporting player is
 * sPlayer, then that sPlayerState is one it expects. Events from any other player, or from a state
 * the callback does not expect, are logged as NON SEQUITUR and dropped.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener,
        ImageLoader.ImageListener,
        PlayerControl.PlayerListener {
    public enum PlaybackStatus2 {
        PLAYING, PAUSED, NO_FEED_LOADED, LOADING,
    }
    /**
     * State is kept in static fields, so it is shared by all instances and outlives any one
     * service object for as long as the process lives.
     */
    private static final String TAG = PlaybackService.class.getSimpleName();
    private static boolean sIsLive;
    private static boolean sIsSeeking;
    private static boolean isAuthPrompted;
    private static int sLastRealTimePosition;
    private static int sLastWatchdogPosition;
    private static int sStartupFailCount;
    private static long sStationId;
    private static boolean sBufferComplete;
    private static boolean sIsBuffering;
    private static boolean sWasIncomplete;
    private static boolean sHasPlaybackError;
    private static boolean sIsStartPending;
    private static boolean sAutoStartPlayback;
    private static int sBufferingPercent;
    private static Episode sCurrentEpisode;
    private static boolean sCurrentEpisodeIsCached;
    private static int sCurrentEpisodeRetries;
    private static int sAdCartCheckPosition;
    private static int sLastWatchdogBufferingPercent;
    private static do_ sPlaybackHandler;
    private static PlayerState sPlayerState = PlayerState.IDLE;
    private static Episode sPreviousEpisode;
    private static Episode sNextEpisode;
    /**
     * Fixed once per process and used as the audio session id for notice players.
     */
    private static int sRandomId = new Random().nextInt();
    private static PlayerControl sPlayer = null;
    private static WifiManager.WifiLock sWifiLock = null;
    private static ImageLoader sImageLoader = null;
    private static PlaylistStore sPlaylistStore = null;
    private static cr sAppSettings = null;
    private static cu sNotificationHelper = null;
    private static AdCartManager sAdCartManager = null;
    private static AudioManager sAudioManager = null;
    private static ComponentName sMediaButtonComponent = null;
    private static MediaSession sMediaSession = null;
    private static AudioPlayer sAudioPlayer = null;
    private static RemoteControlClient sRemoteControlClient = null;
    private static boolean sIsPlaybackPending = false;
    private static boolean sArtworkPending = false;

    /**
     * The order seen in these callbacks is LOADER to LOADED (onPrepared2), then STARTED or PAUSED
     * (onSeekComplete2), then FINISHED or ERROR (onCompletion3).
     */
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
     * This returns false on both paths, so callers cannot tell whether the pause was posted.
     * Messages 19 and 12 are posted in that order.
     */
    public static boolean pausePlaybackAsync2() {
        if (sPlaybackHandler == null) {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "*** pausePlaybackAsync(): ERROR sPlaybackHandler = null");
            }
            return false;
        }
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** pausePlaybackAsync()");
        }
        sPlaybackHandler.a(19);
        sPlaybackHandler.a(12);
        return false;
    }

    public static String getCurrentlyPlayingPlaylistId() {
        // Returns an empty string when no playlist id is stored.
        return StitcherApp.getStringPreference("currently_playing_playlist_id", "");
    }

    public void playAudioNotice2(int resId, final Episode nextEpisode) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "playAudioNotice( resId = " + resId + " )" +
                    ": sIsSeeking = " + sIsSeeking +
                    " : nextEpisode = " + nextEpisode);
        }
        // While casting, no notice is played locally. A pending seek goes straight to the next
        // episode.
        if (CastManager.isCasting()) {
            if (sIsSeeking && nextEpisode != null) {
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "playAudioNotice calling setPlaybackSource...");
                }
                setPlaybackSource2(nextEpisode);
            }
            return;
        }
        // This is stored before the null check below. A second call while a notice is still
        // playing starts no new sound, but it does replace the episode queued to follow.
        sNextEpisode = nextEpisode;
        if (sAudioPlayer == null) {
            sAudioPlayer = new AudioPlayer();
            try {
                sAudioPlayer.setAudioSessionId(sRandomId);
                // A raw resource is a slice of the package file, so the start offset and length
                // select the sound. The value named end is the length.
                AssetFileDescriptor descriptor = getResources().openRawResourceFd(resId);
                long off = descriptor.getStartOffset();
                long end = descriptor.getLength();
                sAudioPlayer.setDataSourceFile(descriptor.getFileDescriptor(), off, end);
                sAudioPlayer.setListener(new PlayerControl.PlayerListener() {
                    @Override
                    public void onSeekComplete2(com.pelvarel.app.PlayerControl mp) {
                    }
                    @Override
                    public void onBufferingUpdate2(com.pelvarel.app.PlayerControl mp, int percent) {
                    }
                    @Override
                    public void onCompletion3(com.pelvarel.app.PlayerControl mp, boolean isIntermediate) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "playAudioNotice() onCompletion(): sPlayerState = " + sPlayerState);
                        }
                        try {
                            // The field is cleared before release so a later notice can create a
                            // new player even if release throws.
                            sAudioPlayer = null;
                            mp.release2();
                        } catch (Exception e) {
                            StitcherLogger.e(TAG, "playAudioNotice() onCompletion(): EXCEPTION while sPlayerState = " + sPlayerState, e);
                        } finally {
                            // The pending episode is taken and cleared in one step, so it is
                            // handed on at most once. It is handed on only while a seek is still
                            // in progress.
                            Episode nextEpisode = sNextEpisode;
                            sNextEpisode = null;
                            if (sIsSeeking && nextEpisode != null) {
                                setPlaybackSource2(nextEpisode);
                            }
                        }
                    }
                    @Override
                    public void onPrepared2(com.pelvarel.app.PlayerControl mp) {
                    }
                    @Override
                    public void onPlayerStateChanged(com.pelvarel.app.PlayerControl mp, boolean isPlaying) {
                    }
                    @Override
                    public boolean onInfo2(com.pelvarel.app.PlayerControl mp, int what, int extra) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "playAudioNotice onInfo() - what: " + what + " extra: " + extra);
                        }
                        return false;
                    }
                    @Override
                    public boolean onError3(com.pelvarel.app.PlayerControl mp, int what, int extra) {
                        // Same error split as onError3 below: the three fatal codes return false,
                        // and any other code is reported as handled.
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "playAudioNotice onError() - what: " + what + ", extra: " + extra);
                        }
                        switch (what) {
                            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                                return false;
                            default:
                                return true;
                        }
                    }
                });
                sAudioPlayer.prepare();
                sAudioPlayer.start2();
            } catch (Exception e) {
                StitcherLogger.e(TAG, "playAudioNotice(): EXCEPTION while sPlayerState = " + sPlayerState, e);
                Episode pendingEpisode = sNextEpisode;
                sNextEpisode = null;
                if (sAudioPlayer != null) {
                    sAudioPlayer.release2();
                    sAudioPlayer = null;
                }
                if (sIsSeeking && pendingEpisode != null) {
                    setPlaybackSource2(pendingEpisode);
                }
            }
        }
    }

    @Override
    public void onSeekComplete2(final com.pelvarel.app.PlayerControl mp) {
        if (mp == null || mp != sPlayer) {
            StitcherLogger.e(TAG, "onSeekComplete(): NON SEQUITUR INVOCATION");
            return;
        }
        switch (sPlayerState) {
            case LOADED:
            case STARTED:
            case PAUSED:
                if (sIsSeeking) {
                    stopWatchdogTimers2();
                    // A cached or errored episode counts as fully buffered. When
                    // sCurrentEpisodeIsCached is false, sCurrentEpisode must be non-null here.
                    if (sCurrentEpisodeIsCached || sCurrentEpisode.hasError()) {
                        sBufferingPercent = 100;
                    }
                    sBufferComplete = sBufferingPercent >= 100;
                    // Buffering is ended before the readiness check, so a seek that lands before
                    // prepare still leaves no buffering state behind.
                    endBuffering();
                    if (!isReadyToPlay()) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "onSeekComplete()-------------> before player is prepared");
                        }
                        return;
                    }
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "onSeekComplete()------------->" +
                                " episode start = " + sCurrentEpisode.getStartTime() +
                                " : episode end = " + sCurrentEpisode.getStopTime() +
                                " : episode offset = " + sCurrentEpisode.getDownloadState() +
                                " : player offset = " + sLastRealTimePosition);
                    }
                    // One-shot flag: it is consumed here, and playback lands in PAUSED instead of
                    // starting.
                    if (isAuthPrompted) {
                        isAuthPrompted = false;
                        setPlayerState2(PlayerState.PAUSED);
                        postIntentMessage((Intent) null);
                        return;
                    }
                    // The state is set to STARTED before the update is posted and the timers are
                    // started, so those steps see the new state.
                    setPlayerState2(PlayerState.STARTED);
                    sPlaylistStore.setLastPlayedEpisode(sCurrentEpisode);
                    postPlayerStateUpdate();
                    startMediaPlayingAsync2();
                    scheduleStatusCheck();
                    startWatchdogTimer2();
                    broadcastStarted();
                    return;
                }
                break;
        }
        StitcherLogger.e(TAG, "onSeekComplete(): NON SEQUITUR" +
                " sPlayerState = " + sPlayerState +
                " : sIsSeeking = " + sIsSeeking);
    }

    @Override
    public void onBufferingUpdate2(final com.pelvarel.app.PlayerControl mp, int percent) {
        if (mp == null || mp != sPlayer) {
            StitcherLogger.e(TAG, "onBufferingUpdate(): NON SEQUITUR INVOCATION");
            return;
        }
        switch (sPlayerState) {
            case LOADED:
            case STARTED:
            case PAUSED:
            case STOPPED:
            case LOADING:
            case LOADER:
            case ERROR:
                int bufferingPercent = 100;
                // This block holds the AudioDownloader class monitor, so it does not interleave
                // with other code locking on that class. An episode with an error keeps the 100
                // set above.
                synchronized (AudioDownloader.class) {
                    if (sCurrentEpisode == null || !sCurrentEpisode.hasError()) {
                        // Downloaded episodes have no streaming progress to track. Percentages
                        // outside 0..100, or any update after sWasIncomplete is set, are ignored.
                        if (isEpisodeDownloaded(sCurrentEpisode)) {
                            return;
                        }
                        if (percent < 0 || percent > 100 || sWasIncomplete) {
                            return;
                        }
                        bufferingPercent = percent;
                    }
                }
                // When the percentage changes, a BUFFERING_END is synthesized through onInfo2,
                // which passes the identity check because it uses sPlayer.
                if (updateBufferingPercent(bufferingPercent)) {
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "onBufferingUpdate(): media player percent = " + percent + " : sBufferingPercent = " + sBufferingPercent);
                    }
                    onInfo2(sPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                }
                return;
            default:
                StitcherLogger.e(TAG, "onBufferingUpdate(): NON SEQUITUR sPlayerState = " + sPlayerState);
                return;
        }
    }

    @Override
    public void onCompletion3(final com.pelvarel.app.PlayerControl mp, boolean isIntermediate) {
        if (mp == null || mp != sPlayer) {
            StitcherLogger.e(TAG, "onCompletion(): NON SEQUITUR INVOCATION");
            return;
        }
        switch (sPlayerState) {
            case PAUSED:
                sAutoStartPlayback = false;
                // falls through: a completion while paused is treated as a loading error
            case LOADED:
            case LOADING:
            case LOADER:
                StitcherLogger.breadcrumb(TAG, "onCompletion(): LOADING ERROR" +
                        " sPlayerState = " + sPlayerState +
                        " : sWasLive = " + sIsLive +
                        " : sCurrentEpisode = " + sCurrentEpisode);
                setPlayerState2(PlayerState.ERROR);
                break;
            case STARTED:
                // Endpoint is the episode start time plus getStatusCode(), in the same units as
                // the player positions. It is 0 when there is no episode.
                int endpoint = sCurrentEpisode == null ? 0 : sCurrentEpisode.getStartTime()
                        + sCurrentEpisode.getStatusCode();
                // A completion while STARTED counts as an error only when the watchdog shows a
                // stall far from the end. That means sLastWatchdogPosition is positive, equals
                // sLastRealTimePosition, and more than 15000 position units remain before
                // endpoint. Example: endpoint = 60000 + 1800000 = 1860000. At position 1850000
                // only 10000 remain, so the state is FINISHED. Stalled at 900000, 960000 remain,
                // so the state is ERROR.
                if (sCurrentEpisode == null || sLastWatchdogPosition <= 0 ||
                        sLastWatchdogPosition != sLastRealTimePosition ||
                        endpoint - sLastRealTimePosition <= 15000) {
                    setPlayerState2(PlayerState.FINISHED);
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "onCompletion(): ON COMPLETION" +
                                " sPlayerState = " + sPlayerState +
                                " : sLastWatchdogPosition = " + sLastWatchdogPosition +
                                " : sLastRealTimePosition = " + sLastRealTimePosition +
                                " : endpoint = " + endpoint +
                                " : sWasLive = " + sIsLive +
                                " : sCurrentEpisode = " + sCurrentEpisode);
                    }
                    break;
                }
                setPlayerState2(PlayerState.ERROR);
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "onCompletion(): WATCHDOG ERROR because NO PROGRESS" +
                            " player state = " + sPlayerState +
                            " : sLastWatchdogPosition = " + sLastWatchdogPosition +
                            " : sLastRealTimePosition = " + sLastRealTimePosition +
                            " : endpoint = " + endpoint +
                            " : sWasLive = " + sIsLive +
                            " : sCurrentEpisode = " + sCurrentEpisode);
                }
                break;
            case ERROR:
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "onCompletion(): ON COMPLETION" +
                            " sPlayerState = " + sPlayerState +
                            " : sLastWatchdogPosition = " + sLastWatchdogPosition +
                            " : sLastRealTimePosition = " + sLastRealTimePosition +
                            " : sWasLive = " + sIsLive +
                            " : sCurrentEpisode = " + sCurrentEpisode);
                }
                break;
            default:
                StitcherLogger.breadcrumb(TAG, "onCompletion(): NON SEQUITUR" +
                        " sPlayerState = " + sPlayerState +
                        " : sWasLive = " + sIsLive +
                        " : sCurrentEpisode = " + sCurrentEpisode);
                return;
        }
        // Shared tail for the FINISHED, ERROR and PAUSED/loading cases only; the default case
        // returns before reaching it. Message 4 is posted after a 3000 delay when the episode has
        // an error or a retry is under way, otherwise after 999. Its arg1 is 1 only for an
        // intermediate completion.
        cancelPendingTimeUpdate();
        stopWatchdogTimers2();
        boolean hasError = sCurrentEpisode != null && sCurrentEpisode.hasError();
        long delay = hasError || sCurrentEpisodeRetries > 0 ? 3000L : 999L;
        sPlaybackHandler.a(sPlaybackHandler.obtainMessage(4, isIntermediate ? 1 : 0, 0, null), delay);
    }

    public void setMediaButtonEventReceiver2(boolean register) {
        try {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "*** setMediaButtonEventReceiver( enable = " + register + " )");
            }
            // On Lollipop and later, the media session is activated as well as the legacy media
            // button receiver being registered. Failures are logged, not thrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && sMediaSession != null) {
                sMediaSession.setActive(register);
            }
            if (sAudioManager != null && sMediaButtonComponent != null) {
                if (register) {
                    sAudioManager.registerMediaButtonEventReceiver(sMediaButtonComponent);
                } else {
                    sAudioManager.unregisterMediaButtonEventReceiver(sMediaButtonComponent);
                }
            }
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
    }

    @Override
    public boolean onError3(final com.pelvarel.app.PlayerControl mp, int what, int extra) {
        if (mp == null || mp != sPlayer) {
            StitcherLogger.e(TAG, "onError(): NON SEQUITUR INVOCATION" +
                    " what = " + what +
                    " : extra = " + extra +
                    " : sPlayerState = " + sPlayerState);
            // True means an error from another player is treated as handled and goes no further.
            return true;
        }
        switch (sPlayerState) {
            case LOADED:
            case STARTED:
            case PAUSED:
            case STOPPED:
            case LOADING:
            case LOADER:
            case ERROR:
                StitcherLogger.breadcrumb(TAG, "onError(): what = " + what +
                        " : extra = " + extra +
                        " : sPlayerState = " + sPlayerState +
                        " : sCurrentEpisode = " + sCurrentEpisode);
                // The three fatal codes move the state to ERROR and return false, which reports
                // the error as unhandled as MediaPlayer's listener does. Any other code is
                // absorbed: autostart is turned off, the error flag is set, and the watchdog
                // restarts.
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        setPlayerState2(PlayerState.ERROR);
                        return false;
                    default:
                        sAutoStartPlayback = false;
                        sHasPlaybackError = true;
                        startWatchdogTimer2();
                        return true;
                }
            default:
                StitcherLogger.breadcrumb(TAG, "onError(): NON SEQUITUR" +
                        " what = " + what +
                        " : extra = " + extra +
                        " : sPlayerState = " + sPlayerState +
                        " : sCurrentEpisode = " + sCurrentEpisode);
                return true;
        }
    }

    @Override
    public void onPrepared2(final com.pelvarel.app.PlayerControl mp) {
        if (mp == null || mp != sPlayer) {
            StitcherLogger.e(TAG, "onPrepared(): NON SEQUITUR INVOCATION");
            return;
        }
        switch (sPlayerState) {
            // Only a player being loaded may report prepared. The prepared episode becomes
            // sPreviousEpisode, which checkForNewAdCart2 uses as the earlier bound.
            case LOADER:
                setPlayerState2(PlayerState.LOADED);
                sPreviousEpisode = sCurrentEpisode;
                // Deleted episodes and casting sessions never autostart.
                sAutoStartPlayback = !sCurrentEpisode.isDeleted() && !CastManager.isCasting();
                sIsSeeking = false;
                postPlayerStateUpdate();
                handleEpisodePrepared();
                updateMediaMetadata(sCurrentEpisode);
                return;
            default:
                StitcherLogger.e(TAG, "onPrepared(): NON SEQUITUR sPlayerState = " + sPlayerState);
                return;
        }
    }

    @Override
    public void onPlayerStateChanged(com.pelvarel.app.PlayerControl mp, boolean isPlaying) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "onPlayerStateChanged playing: "
                    + isPlaying + " -- PlayerState: " + sPlayerState);
        }
        // This brings sPlayerState in line with play or pause reported by the player itself. A
        // report that matches the current state is ignored, so the service's own start and pause
        // do not loop back here.
        if (isPlaying && (sPlayerState == PlayerState.PAUSED || sPlayerState == PlayerState.STOPPED)) {
            resumePlayback(true);
        } else if (!isPlaying && sPlayerState == PlayerState.STARTED) {
            handleCommand("STOP");
        }
    }

    public void nextEpisodeAsyncWithAdInsertion2(boolean force) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "nextEpisodeAsyncWithAdInsertion():" +
                    " isForceNext = " + force +
                    " : isAdCartReady = " + sAdCartManager.isAdCartReady() +
                    " isRemote: " + CastManager.isCasting());
        }
        // Ads are not inserted while casting.
        if (CastManager.isCasting()) {
            nextEpisodeAsync2(force);
            return;
        }
        // A ready ad cart plays in place of the next episode.
        if (sAdCartManager.isAdCartReady()) {
            handleCommand(null);
            sAdCartManager.startAdCart();
            setPlaybackSource2(sAdCartManager.getAdEpisode());
        }
        else {
            // A non-negative sAdCartCheckPosition allows one ad cart request. After a request it
            // becomes -1, so this path requests at most once until the value is set non-negative
            // again. The step to the next episode is skipped while the request is outstanding.
            if (sAdCartCheckPosition >= 0) {
                if (checkForNewAdCart2(force)) {
                    sAdCartCheckPosition = -1;
                    handleCommand(null);
                    return;
                }
            }
            nextEpisodeAsync2(force);
        }
    }

    @Override
    public boolean onInfo2(final com.pelvarel.app.PlayerControl mp, int what, int extra) {
        // Buffering events are also dropped when playback is not active.
        if (mp == null || mp != sPlayer || !isPlaybackActive()) {
            StitcherLogger.e(TAG, "onInfo(): NON SEQUITUR INVOCATION");
            return false;
        }
        boolean handled = false;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // A start is acted on only once per buffering spell, and not while seeking or
                // paused.
                if (sIsBuffering || sIsSeeking || !isPlaying()) {
                    break;
                }
                handled = true;
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "onInfo(): what = MEDIA_INFO_BUFFERING_START" +
                            " : extra = " + extra +
                            " : sIsBuffering = " + sIsBuffering +
                            " : sBufferingPercent = " + sBufferingPercent +
                            " : sIsSeeking = " + sIsSeeking +
                            " : isPlaying() = " + isPlaying());
                }
                sIsBuffering = true;
                startBufferingTimer();
                startWatchdogTimer2();
                setStatusMessage((String)null);
                broadcastBufferingState(true);
                updateMediaMetadata(sCurrentEpisode);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // An end without a matching start is ignored, so broadcasts stay paired.
                if (!sIsBuffering) {
                    break;
                }
                handled = true;
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "onInfo(): what = MEDIA_INFO_BUFFERING_END" +
                            " : extra = " + extra +
                            " : sIsBuffering = " + sIsBuffering +
                            " : sBufferingPercent = " + sBufferingPercent +
                            " : sIsSeeking = " + sIsSeeking +
                            " : isPlaying() = " + isPlaying());
                }
                sIsBuffering = false;
                broadcastBufferingState(false);
                stopBufferingTimer();
                break;
            default:
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "onInfo(): what = " + what +
                            " : extra = " + extra +
                            " : sIsBuffering = " + sIsBuffering +
                            " : sBufferingPercent = " + sBufferingPercent +
                            " : sIsSeeking = " + sIsSeeking +
                            " : isPlaying() = " + isPlaying());
                }
                break;
        }
        return handled;
    }

    public boolean checkForNewAdCart2(boolean force) {
        // The return value is whether a request was sent, not whether an ad cart exists.
        boolean availible = sAdCartManager.shouldRequestAdCart();
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "checkForNewAdCart():" +
                    " requestAdCart = " + availible +
                    " : sAdCartCheckPosition = " + sAdCartCheckPosition +
                    " : sLastRealTimePosition = " + sLastRealTimePosition);
        }
        if (availible) {
            // A missing previous or next episode leaves its date and id bounds at 0.
            long earlierDate = 0;
            long laterDate = 0;
            long earlierId = 0;
            long laterId = 0;
            Episode nextEpisode = findNextPlayableEpisode();
            if (sPreviousEpisode != null) {
                earlierDate = sPreviousEpisode.getDateMillis();
                earlierId = sPreviousEpisode.getId();
            }
            if (nextEpisode != null) {
                laterDate = nextEpisode.getDateMillis();
                laterId = nextEpisode.getId();
            }
            LoaderService.ProtocolLoader.requestAdCart(force,
                    false, false, sStationId,
                    earlierDate, earlierId, laterDate, laterId);
        }
        return availible;
    }

    public void postPlayerStateUpdate() {
        sPlaybackHandler.a(10);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            boolean isCasting = CastManager.isCasting();
            boolean hasFocus = sAppSettings.U();
            boolean isPlaying = isPlaying();

            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "*** onAudioFocusChange( AudioManager.AUDIOFOCUS_GAIN ): isPlaying = "
                                + isPlaying + " : isFocused = "
                                + hasFocus + " Casting: "
                                + isCasting);
                    }
                    // While casting, audio focus changes are ignored.
                    if (isCasting) {
                        return;
                    }
                    sAppSettings.f(true);
                    updateAudioFocusState(0, true);
                    // Only a transient loss that paused playback sets the pending flag. It is
                    // cleared in finally, so a failed resume does not retry on the next gain.
                    if (sIsPlaybackPending)
                    {
                        try
                        {
                            resumePlayback(false);
                        }
                        finally
                        {
                            sIsPlaybackPending = false;
                        }
                    }

                    if (sPlayer == null)
                    {
                        break;
                    }

                    // Restores full volume after ducking.
                    sPlayer.setVolume(1.0f, 1.0f);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "*** onAudioFocusChange( AudioManager.AUDIOFOCUS_LOSS ): isPlaying = "
                                + isPlaying + " : isFocused = "
                                + hasFocus + " Casting: "
                                + isCasting);
                    }
                    if (isCasting) {
                        return;
                    }
                    // A permanent loss pauses and gives up focus without setting the pending flag,
                    // so a later gain does not resume.
                    handleCommand("PAUSE");
                    abandonAudioFocus();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "*** onAudioFocusChange( AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ): isPlaying = "
                                + isPlaying + " : isFocused = "
                                + hasFocus + " Casting: "
                                + isCasting);
                    }
                    if (isCasting) {
                        return;
                    }
                    if (!sNotificationHelper.k()) {
                        sIsPlaybackPending = false;
                        if (isPlaying) {
                            // Ducking keeps playback running at 20% volume. It clears any pending
                            // resume.
                            sPlayer.setVolume(0.2f, 0.2f);
                        }
                        break;
                    }
                    // falls through: handled like a transient loss when ducking is not wanted

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "*** onAudioFocusChange( AUDIOFOCUS_LOSS_TRANSIENT ): isPlaying = "
                                + isPlaying + " : isFocused = "
                                + hasFocus + " Casting: "
                                + isCasting);
                    }
                    if (isCasting) {
                        return;
                    }
                    if (isPlaying) {
                        handleCommand("PAUSE");
                        handleTransientPause();
                    }
                    sIsSeeking = false;
                    // Remembers whether audio was playing, so a gain resumes only in that case.
                    sIsPlaybackPending = isPlaying;
                    break;

                default:
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "*** onAudioFocusChange( focusChange = "
                                + focusChange + " )");
                    }
                    break;
            }
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
