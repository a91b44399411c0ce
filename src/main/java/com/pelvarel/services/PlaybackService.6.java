package com.pelvarel.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.Rating;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.do_;
import android.view.KeyEvent;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.flurry.android.FlurryAgent;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.PlayerControl;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.cast.CastManager;
import com.pelvarel.cast.CastPlayer;
import com.pelvarel.receivers.MediaButtonReceiver;
import com.pelvarel.utils.AdCartManager;
import com.pelvarel.utils.BitmapCache;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * The SDK check in onCreate still matters: below API 21 no MediaSession is created and
 * mediaSession stays null, which onDestroy allows for.
 */
@TargetApi(21)
public class PlaybackService extends Service
    implements OnAudioFocusChangeListener, ImageListener, PlayerControl.PlayerListener {
  private static final String TAG = PlaybackService.class.getSimpleName();

  @SuppressWarnings("unused")
  private static final class AudioDownloader extends Thread {
    private static final String TAG = AudioDownloader.class.getSimpleName();

    /**
     * In milliseconds: 33 s gives 33000 and 123 s gives 123000.
     */
    private static final long CONNECT_TIMEOUT =
        TimeUnit.MILLISECONDS.convert(33L, TimeUnit.SECONDS);
    private static final long READ_TIMEOUT = TimeUnit.MILLISECONDS.convert(123L, TimeUnit.SECONDS);
    /**
     * Static, so one retry budget is shared by every downloader instance rather than reset per
     * episode.
     */
    private static int retriesLeft = 4;

    public final Episode episode;
    public boolean stopRequested;

    private HttpURLConnection connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Starts at -1, before any length is known.
     */
    private long contentLength = -1;
    private long bytesWritten = 0;
    private long bytesProcessed = 0;
    File directory = null;
    File tempFile = null;
    File cacheFile = null;
    private DownloadService.DownloadResult downloadState = DownloadService.DownloadResult.NULL;
    private boolean isDownloading = false;

    public AudioDownloader(Episode episode) {
      super(AudioDownloader.class.getSimpleName());
      this.stopRequested = false;
      this.episode = episode;
    }

  }

  public enum PlaybackStatus2 {
    PLAYING, PAUSED, NO_FEED_LOADED, LOADING
  }

  public enum PlayerState {
    IDLE, INITIALIZED, LOADING, LOADER, LOADED, STARTED, PAUSED, STOPPED, ERROR, FINISHED
  }

  /**
   * All playback state is static, so it outlives one service object; instance is set in onCreate
   * and cleared in onDestroy.
   */
  private static PlaybackService instance = null;
  private static do_ messageHandler = null;
  private static AudioDownloader audioDownloadThread = null;
  private static int bufferingPercent = 0;
  private static boolean bufferComplete = false;
  private static boolean adCartPending = false;
  private static final long STALL_TIMEOUT_MS =
      TimeUnit.MILLISECONDS.convert(7L, TimeUnit.SECONDS);
  private static boolean wasIncomplete = false;
  private static int lastWatchdogPosition = 0;
  private static int lastWatchdogBufferingPercent = 0;
  private static int lastRealTimePosition = 0;
  private static Episode currentEpisode = null;
  private static Episode previousEpisode = null;
  private static int currentIndex;
  private static boolean currentEpisodeIsCached = false;
  private static PlayerState playerState = PlayerState.IDLE;
  private static long feedId;
  private static long listId;
  /**
   * Random fallback id; on API 21 and above onCreate replaces it with a real audio session id.
   */
  private static int randomId = new Random().nextInt();
  private static boolean autoStartPlayback = false;
  private static CastManager castManager = null;
  private static PlayerControl mediaPlayer = null;

  private static WifiLock wifiLock = null;
  private static NotificationManager notificationManager = null;
  private static ImageLoader imageLoader = null;
  private static PlaylistStore connectivityChecker = null;
  private static cr appSettings = null;
  private static cu bufferHelper = null;
  private static AdCartManager adCartManager = null;
  private static AudioManager audioManager = null;
  private static ComponentName mediaButtonComponent = null;
  private static MediaSession mediaSession = null;
  private static RemoteControlClient remoteControlClient = null;
  private static boolean artworkPending = false;

  private class MediaSessionCallbackImpl extends MediaSession.Callback {
    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
      try {
        // A null intent is tolerated and falls through to the logging branch.
        String action = (mediaButtonIntent == null ? null : mediaButtonIntent.getAction());
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
          KeyEvent keyEvent =
              (KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
          if (keyEvent == null) {
            StitcherLogger.d(TAG, "*** MediaSession onMediaButtonEvent(): action = " + action
                + " : no key event extras");
            return true;
          }

          int keyCode = keyEvent.getKeyCode();
          int keyAction = keyEvent.getAction();
          if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** MediaSession onMediaButtonEvent(): action = " + action
                + " : keyCode = " + keyCode + " (" + KeyEvent.keyCodeToString(keyCode)
                + ") : keyAction = " + keyAction);
          }

          // Media keys are re-sent as an explicit broadcast to MediaButtonReceiver, so one
          // receiver handles keys from the session and from the system.
          sendBroadcast(mediaButtonIntent.setComponent(mediaButtonComponent));
        } else {
          if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** MediaSession onMediaButtonEvent(): action = " + action
                + " : extras = "
                + (mediaButtonIntent == null ? "null" : mediaButtonIntent.getExtras()));
          }
        }
      } catch (Exception e) {
        StitcherLogger.e(TAG, e);
      }

      return true;
    }

    @Override
    public void onCommand(String command, Bundle args, ResultReceiver result) {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onCommand(): IGNORING command = " + command + " : args = " + args + " : result receiver = " + result);
      }
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onCustomAction(): IGNORING action = " + action + " : extras = " + extras);
      }
    }

    @Override
    public void onFastForward() {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onFastForward(): IGNORING");
      }
    }

    @Override
    public void onPause() {
      Episode episode = getCurrentEpisode();
      // An episode in error cannot be paused, so a pause request becomes STOP for it.
      boolean hasError = (episode != null) && episode.hasError();

      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onPause(): " + (hasError ? "MediaIntent.STOP" : "MediaIntent.PAUSE"));
      }

      StitcherApp.sendLocalBroadcast(new Intent(hasError ? "STOP" : "PAUSE"));
    }

    @Override
    public void onPlay() {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onPlay(): MediaIntent.PLAY");
      }

      StitcherApp.sendLocalBroadcast(new Intent("PLAY"));
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onPlayFromMediaId(): NO_RESULTS_ERROR mediaId = " + mediaId + " : extras = " + extras);
      }

      StitcherApp.sendLocalBroadcast(new Intent("NO_RESULTS_ERROR"));
    }

    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onPlayFromSearch(): NO_RESULTS_ERROR query = " + query + " : extras = " + extras);
      }

      StitcherApp.sendLocalBroadcast(new Intent("NO_RESULTS_ERROR"));
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onPlayFromUri(): NO_RESULTS_ERROR uri = " + uri + " : extras = " + extras);
      }

      StitcherApp.sendLocalBroadcast(new Intent("NO_RESULTS_ERROR"));
    }

    @Override
    public void onRewind() {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onRewind(): IGNORING");
      }
    }

    @Override
    public void onSeekTo(long pos) {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onSeekTo(): IGNORING pos = " + pos);
      }
    }

    @Override
    public void onSetRating(Rating rating) {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onSetRating(): IGNORING rating = " + rating);
      }
    }

    @Override
    public void onSkipToNext() {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onSkipToNext(): MediaIntent.SKIP");
      }

      StitcherApp.sendLocalBroadcast(new Intent("SKIP"));
    }

    @Override
    public void onSkipToPrevious() {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onSkipToPrevious() MediaIntent.THIRTY_BACK");
      }

      StitcherApp.sendLocalBroadcast(new Intent("THIRTY_BACK"));
    }

    @Override
    public void onSkipToQueueItem(long position) {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onSkipToQueueItem(): NO_RESULTS_ERROR");
      }

      StitcherApp.sendLocalBroadcast(new Intent("NO_RESULTS_ERROR"));
    }

    @Override
    public void onStop() {
      if (AppConfig.DEBUG) {
        StitcherLogger.d(TAG, "*** MediaSession onStop(): MediaIntent.STOP");
      }

      StitcherApp.sendLocalBroadcast(new Intent("STOP"));
    }
  } // MediaSessionCallbackImpl(Callback)

  @Override
  public void onCreate() {
    if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onCreate ...");

    super.onCreate();

    // Set first so the static helpers that follow can reach the running service.
    instance = this;

    StitcherApp.setApplication(getApplication());

    // Analytics failures are logged and must not stop the service from starting.
    try {
      FlurryAgent.onStartSession(this);
    } catch (Exception e) {
      StitcherLogger.e(TAG, e);
    }

    resetState();

    notificationManager = NotificationManager.class.cast(StitcherApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE));
    imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());

    connectivityChecker = PlaylistStore.getInstance();
    appSettings = cr.a();
    bufferHelper = cu.a();
    adCartManager = AdCartManager.getInstance();
    castManager = CastManager.getInstance();

    audioManager = (AudioManager) AudioManager.class.cast(StitcherApp.getContext().getSystemService(Context.AUDIO_SERVICE));

    mediaButtonComponent = new ComponentName(StitcherApp.getContext(), MediaButtonReceiver.class);

    // Only API 21 and above get an audio session id and a MediaSession.
    if (VERSION.SDK_INT >= 21) {
      randomId = audioManager.generateAudioSessionId();

      mediaSession = new MediaSession(StitcherApp.getContext(), PlaybackService.class.getName());
      MediaSessionCallbackImpl sessionCallback = new MediaSessionCallbackImpl();
      mediaSession.setCallback(sessionCallback);
    }

    // Bound to the main looper, so every message runs on the main thread whatever thread sent it.
    // Each message is wrapped in try/catch, so one failure is logged and the next message still
    // runs.
    messageHandler = new do_(Looper.getMainLooper()) {
      @Override
      public void handleMessage(final Message msg) {
        try {
          switch (msg.what) {
            case 1:
              // The check and the call hold the same lock, so the static download thread cannot be
              // swapped or cleared between them by code that uses that lock.
              synchronized (AudioDownloader.class) {
                if (isAudioDownloadRunning()) {
                  audioDownloadThread.reportProgress();
                }
              } // synchronized (AudioDownloader.class)
              break;

            case 2:
              if (isStartedWithEpisode()) {
                if (AppConfig.DEBUG) StitcherLogger.d(TAG, "handleMessage( MESSAGE_WATCHCAT ): WATCHCAT IS WATCHING THE MEDIA PLAYER ("+(PlaybackService.mediaPlayer.isPlaying() ? "ALREADY" : "NOT")+" PLAYING)");
              } else {
                if (AppConfig.DEBUG) StitcherLogger.d(TAG, "handleMessage( MESSAGE_WATCHCAT ): WATCHCAT IS WATCHING WHILE THE MEDIA PLAYER WAITS");
              }
              break;

            case 3:
            {
              final boolean hasTimeChanged = (lastWatchdogPosition != lastRealTimePosition);
              // Buffer progress only counts while loading, when bufferHelper.h() is true and
              // buffering has not finished. A buffer that keeps filling keeps the watchdog quiet
              // even if the position does not move.
              final boolean hasBufferChanged =  (PlayerState.LOADING.equals(playerState) && bufferHelper.h() && !bufferComplete
                  && (lastWatchdogBufferingPercent != bufferingPercent));

              // Either sign of progress is enough. Otherwise the player is treated as stalled.
              final boolean isHappy = hasTimeChanged | hasBufferChanged;

              if (AppConfig.DEBUG) StitcherLogger.d(TAG, "handleMessage( MESSAGE_WATCHDOG ): sLastWatchdogPosition = "+lastWatchdogPosition+" : sLastRealTimePosition = "+lastRealTimePosition+" : sLastWatchdogBufferingPercent = "+lastWatchdogBufferingPercent+" : sBufferingPercent = "+bufferingPercent+" : sBufferingCompleted = "+bufferComplete+" : sWasIncomplete = "+wasIncomplete+" : isHappy = "+isHappy+" : sPlayerState = "+playerState);

              if (isHappy) {
                // While playback is moving, the position is saved, the timer is re-armed and the
                // incomplete flag is cleared on every check.
                saveSegmentPosition(null);
                startWatchdogTimer2();
                wasIncomplete = false;
                break;
              }

              if (AppConfig.DEBUG) StitcherLogger.d(TAG, "handleMessage( MESSAGE_WATCHDOG ): WATCHDOG IS RESTARTING CURRENT EPISODE because the playback position has not changed");
              // There is no break, so after marking ERROR this case runs case 4 with the same
              // msg.arg1.
              setPlayerState2(PlayerState.ERROR);
            }
              // A stalled player is stopped the same way as a completed one.
            case 4:
            {
              if (AppConfig.DEBUG) StitcherLogger.d(TAG, "handleMessage( MESSAGE_COMPLETE ): STOPPING MEDIA PLAYER");
              // arg1 == 1 is passed through as the only flag for onCompletionImpl2.
              onCompletionImpl2(msg.arg1 == 1);
              broadcastNowPlayingInfo(null);
              break;
            }

            case 5:
            {
              if (AppConfig.DEBUG) StitcherLogger.d(TAG, "handleMessage( MESSAGE_AUTOSTOP ): AUTO-STOPPING MEDIA PLAYER");
              // An auto-stop that arrives after playback has already ended does nothing.
              if (isActive()) {
                stopPlayback();
              }
              break;
            }

            case 6:
              startAudioDownload2(Episode.class.cast(msg.obj));
              break;

            case 7:
              startPlaying2();
              break;

            case 8:
              startMediaLoading2();
              break;

            case 9:
              startMediaPlaying2();
              break;

            case 10:
              updatePlaybackSpeed2();
              break;

            case 11:
              broadcastNowPlayingInfo(Intent.class.cast(msg.obj));
              break;

            case 12:
              updateNotification2();
              break;

            case 13:
              updateMediaSessionMetadata();
              break;

            case 14:
              handlePlaybackError();
              break;

            case 15:
              // Restores the last played episode only when nothing is active, so it never replaces
              // current playback.
              if (!isActive()) {
                restoreLastPlayed();
              }
              break;

            case 16:
              seekTo3(msg.arg1);
              break;

            case 17:
              // Runs again every second.
              messageHandler.a(17, 1000L);
              updatePlaybackTime();
              break;

            case 18:
            {
              // Read before pausePlayback2, which would change it.
              final boolean wasPlaying = hasPendingEpisode();

              final long castedEpisodeId = castManager.getCurrentEpisodeId();
              boolean cancelPlay = false;

              // An id of 0 means the cast device reports no episode. Then local state is kept and
              // only the play decision below applies.
              if (castedEpisodeId != 0) {
                if (CastPlayer.playlistIdsEqual()) {
                  if (AppConfig.DEBUG) StitcherLogger.d(TAG, "MESSAGE_SWITCH_TO_REMOTE updating Current Episode ID to " + castedEpisodeId);

                  // With matching playlists the casting episode becomes the current one before the
                  // playlist is restored.
                  saveCurrentEpisodeId(castedEpisodeId);

                  if (AppConfig.DEBUG) StitcherLogger.d(TAG, "MESSAGE_SWITCH_TO_REMOTE calling setPlaylistForLastPlayed");
                  restoreLastPlayed();
                } else {
                  if (AppConfig.DEBUG) StitcherLogger.d(TAG, "MESSAGE_SWITCH_TO_REMOTE cancelling play due to different playlistIds");
                  cancelPlay = true;
                }
              }

              pausePlayback2("PLAY_PAUSE_TOGGLE");
              initializeMediaPlayer();

              // Resumes on the new player only when something was playing and the cast playlist
              // did not conflict.
              if (!cancelPlay && (wasPlaying || mediaPlayer.isPlaying())) {
                if (AppConfig.DEBUG) StitcherLogger.d(TAG, "MESSAGE_SWITCH_TO_REMOTE switch to playing on cast...");
                startLoading2();
              }
              break;
            }

            case 19:
              // Focus is given up first, before the local player is paused and rebuilt.
              abandonAudioFocus2();
              pausePlayback2("PLAY_PAUSE_TOGGLE");
              initializeMediaPlayer();
              break;

            default:
              break;
            } // switch (msg.what)
        } catch (Exception e) {
          StitcherLogger.e(TAG, e);
        }
      } // handleMessage(Message)
    }; // messageHandler

    // Clears any notification left over from an earlier run of the service.
    closeNotification2();

    localReceiver.registerLocalReceiver();
    broadcastReceiver.registerBroadcastReceiver();

    restoreLastPlayed();

    castManager.initialize();

    if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onCreate done.");
  } // onCreate


  @Override
  public int onStartCommand(android.content.Intent intent, int flags, int startId) {
    // Sticky: if the system kills the service it recreates it, and the start intent is ignored
    // anyway.
    return START_STICKY;
  } // onStartCommand

  @Override
  public void onDestroy() {
    if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onDestroy() ...");

    // The download is stopped and queued messages are dropped first, so no pending message,
    // including the one-second tick, runs against objects released below.
    stopAudioDownload2();
    messageHandler.removeCallbacksAndMessages(null);
    abandonAudioFocus2();
    closeNotification2();

    if (audioManager != null && remoteControlClient != null) {
      audioManager.unregisterRemoteControlClient(remoteControlClient);
      remoteControlClient = null;
    }
    if (mediaSession != null) {
      mediaSession.release();
      mediaSession = null;
    }
    updateWakeLocks(false);
    broadcastReceiver.unregisterBroadcastReceiver();
    localReceiver.unregisterLocalReceiver();

    releaseMediaPlayer2();

    try {
      FlurryAgent.onEndSession(this);
    } catch (Exception e) {
      StitcherLogger.e(TAG, e);
    }
    // Cleared before super.onDestroy so static callers stop seeing a dead service.
    instance = null;

    super.onDestroy();
    if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onDestroy() done.");
  } // onDestroy

  @Override
  public void onErrorResponse(VolleyError error) {
    if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onErrorResponse(): " + error.getLocalizedMessage());

    // Clears the pending flag, so a response that arrives later for this request is ignored.
    artworkPending = false;
  } // onErrorResponse

  @Override
  public void onResponse(ImageContainer image, boolean isFresh) {
    // Responses are applied only while a request is pending and only for the current episode's
    // image URL. A late reply for an earlier episode is dropped.
    if (artworkPending && currentEpisode != null && currentEpisode.getImageUrl().equals(image.getRequestUrl())) {
      artworkPending = false;
      Bitmap bitmap = image.getBitmap();
      // The episode keeps its own immutable ARGB_8888 copy, not the bitmap held by the image
      // cache.
      currentEpisode.setBitmap(bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false));
      updateNotificationAsync2(345, false);
    }
  } // onResponse

} // PlaybackService
