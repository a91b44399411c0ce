/*
 * Plays podcast episodes from a long-lived Android service. Actions from the app, the
 * notification, widgets and media buttons arrive through handleAction. There they set a playlist
 * index, and play, resumePlayback and setPlaybackSource then drive a chain of handler message
 * codes that load, prepare, seek and start the player. Almost all state lives in static fields
 * shared by the service, the player callbacks, the main-looper handler and the AudioDownloader
 * thread; playerState, changed only through setPlayerState2, is the value every step checks before
 * acting. The handler also runs the one-second position tick, the stall watchdog, completion and
 * retry handling, and notification and media-session refreshes. An AudioDownloader thread can
 * fetch the current or next episode into a local file, after which loading continues from that
 * file; onCreate must run first, since it builds the handler, the managers and the receivers that
 * most methods use without null checks.
 */
package com.pelvarel.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.Rating;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager.WifiLock;
import android.net.wifi.WifiManager;
import android.os.Build.VERSION;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager.WakeLock;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.do_;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.ImageLoader;
import com.flurry.android.FlurryAgent;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Playlist2;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.app.AudioPlayer;
import com.pelvarel.app.PlayerActivity;
import com.pelvarel.app.PlayerControl;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.automotive.AutomotiveActivityCarMode;
import com.pelvarel.automotive.AutomotiveActivityLockoutMode;
import com.pelvarel.cast.CastManager;
import com.pelvarel.cast.CastPlayer;
import com.pelvarel.receivers.MediaButtonReceiver;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.utils.AdCartManager;
import com.pelvarel.utils.BitmapCache;
import com.pelvarel.utils.HashUtils;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Service driving episode playback. Each player callback first checks that the reporting player is
 * mediaPlayer, then that playerState is one it expects. Events from any other player, or from a state
 * the callback does not expect, are logged as NON SEQUITUR and dropped.
 * The SDK check in onCreate still matters: below API 21 no MediaSession is created and
 * mediaSession stays null, which onDestroy allows for.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PlaybackService extends Service
		implements OnAudioFocusChangeListener, ImageListener, PlayerControl.PlayerListener {
	/**
	 * Built in onCreate on the main looper. Every *Async method and timer here passes its message
	 * code to it, and the switch in handleMessage maps each code to the step it runs. It is static
	 * so that static helpers such as errorAsync and startAudioDownloadAsync can reach it, which
	 * means they depend on onCreate having run.
	 */
	private static do_ messageHandler;
	/**
	 * True once updateNotification2 has called startForeground. Later posts then go through
	 * notify, and removal goes through stopForeground rather than a plain cancel.
	 */
	private static boolean isForegroundService;
	/**
	 * Gate for updateNotification2. pausePlayback2 sets it, and so does updateNotificationAsync2
	 * when force is true; closeNotification and the remote-cast branch clear it.
	 */
	private static boolean isNotificationEnabled;
	private static Notification notification;
	/**
	 * Speed last applied by updatePlaybackSpeed2. releaseMediaPlayer2 and resetState put it back
	 * to 0, so the next speed check sees a difference and applies the requested speed to the new
	 * player.
	 */
	private static float playbackRate;
	/**
	 * Start, in absolute episode seconds, of the listening segment now being measured.
	 * updateSegmentAndPostUsage counts seconds from it, postUsageAction sends it as startTime, and
	 * startPlaying2 seeks to half a second before it.
	 */
	private static int bookmarkPosition;
	/**
	 * Kept in the range 0 to 100. It is raised through updateBufferedPercent by the player and the
	 * downloader, and set straight to 100 for cached or erroring sources in setPlaybackSource,
	 * onSeekComplete and the downloader's success path.
	 */
	private static int bufferingPercent;
	/**
	 * Once true, updateBufferedPercent drops every further report. setPlaybackSource and
	 * onSeekComplete recompute it from bufferingPercent.
	 */
	private static boolean bufferComplete;
	/**
	 * isBuffering and isSeeking are read together by isSeekingOrLoading. endBuffering clears both
	 * and sends BUFFER_END only if one of them was set, so the UI gets one end event per start.
	 */
	private static boolean isBuffering;
	/**
	 * Raised before a seek, before a source is loaded, or before the direct onSeekComplete call in
	 * startPlaying2. onSeekComplete acts only while it is set, and a pending audio-notice episode
	 * is loaded only if it is still set when the notice ends.
	 */
	private static boolean isSeeking;
	/**
	 * Set when restoreLastPlayed finds the saved episode in the store; resetState clears it.
	 */
	private static boolean restoredLastPlayed;
	/**
	 * True only after loadPlaylist. Every other index setter clears it, and it is reported to the
	 * UI as recoPlaylist.
	 */
	private static boolean isRecoPlaylist;
	private static boolean ignoreClipEnd;
	/**
	 * Copied from currentEpisode.isLive() in setPlaybackSource. It picks 9 retries instead of 4 in
	 * onCompletionImpl, arms the 30-second auto-stop in resetAdTimeout, and makes every live
	 * completion count as incomplete.
	 */
	private static boolean isLive;
	/**
	 * Marks the last completion as not a true end of the episode. onCompletionImpl ORs in the live
	 * and ERROR cases, and the watchdog clears the flag whenever it sees progress. While it is
	 * set, completion retries or gives up instead of advancing, and onBufferingUpdate ignores the
	 * player's percent.
	 */
	private static boolean wasIncomplete;
	/**
	 * True when onEpisodeUpdated saw the loaded episode reach heard status 2 from elsewhere. While
	 * set, saveSegmentPosition and updateSegmentAndPostUsage stop writing the position and heard
	 * status. setPlaybackSource clears it when a different episode loads.
	 */
	private static boolean wasHeardStatusChanged;
	/**
	 * Counts updateTime ticks for a live stream; ticks are counted only while playing and not
	 * seeking or loading. It is sent as stopTime for live usage and reset whenever a segment is
	 * reported.
	 */
	private static int liveTimeSeconds;
	/**
	 * -1 means no stop point. Otherwise updateTime stops playback once lastRealTimePosition
	 * reaches it, checks this only on the tick that saves the position, and then sets the field
	 * back to -1.
	 */
	private static int stopAtPosition = -1;
	// updated periodically with the real player position in seconds
	private static int lastRealTimePosition;
	/**
	 * lastWatchdogPosition and lastWatchdogBufferingPercent are snapshots taken by
	 * startWatchdogTimer2. When code 3 fires they are compared with the live values to judge
	 * progress. onCompletion also uses the position snapshot to tell a stall from a real end.
	 */
	private static int lastWatchdogPosition;
	private static int lastWatchdogBufferingPercent;
	/**
	 * Id of the last episode whose elapsed time passed 15 seconds in updateTime. It lets the
	 * bufferHelper.aq() call happen once each time the episode id changes rather than on every
	 * tick.
	 */
	private static long lastHeardEpisodeId;
	/**
	 * Set to the loaded episode in onPrepared and sent as the earlier episode in ad cart requests
	 * by checkForNewAdCart2.
	 */
	private static Episode previousEpisode;
	/**
	 * Episode to load once an audio notice ends. setPlaybackSourceWithAudioNotice and
	 * playAudioNotice2 set it; the notice's completion, or its failure path, takes it and sets it
	 * back to null.
	 */
	private static Episode nextEpisode;
	/**
	 * Position in connectivityChecker's episode list. A negative value makes play() set it to -1
	 * and call nextEpisode2, which then searches from index 0. The playlist bundle and the
	 * notification's tap intent both carry it.
	 */
	private static int playlistIndex;
	/**
	 * The episode handed to the player. Only setPlaybackSource replaces it; restoreLastPlayed and
	 * resetState set it to null.
	 */
	private static Episode currentEpisode;
	private static final String TAG = PlaybackService.class.getSimpleName();
	/**
	 * True when the episode has an existing local file. It makes startMediaLoading2 play a file
	 * path instead of the URL, sets buffering to 100, and lets startLoading2 skip the download
	 * step.
	 */
	private static boolean currentEpisodeIsCached;
	/**
	 * Completions handled for the current source. pausePlayback2 sets it to -1 on a stop, so the
	 * next setPlaybackSource resets it to 0 even for the same episode. Above 0 it lengthens the
	 * completion delay to 3000 ms, and startLoading2 starts the preload only when it is 0.
	 */
	private static int currentEpisodeRetries;
	/**
	 * stationId and listId are set by PLAY_STATION and sent with every usage post and with
	 * END_OF_PLAYLIST.
	 */
	private static long stationId;
	private static long listId;
	/**
	 * Ticks since the last periodic position save in updateTime; startUpdateTimer sets it back to
	 * 0.
	 */
	private static int saveTickCount;
	private static boolean clipPlaying;
	/**
	 * 5 seconds in ms. finishPlayback waits this long before code 15, which reloads the saved
	 * episode only if nothing became active in between.
	 */
	private static final long pollIntervalMs = TimeUnit.MILLISECONDS.convert(5L, TimeUnit.SECONDS);
	private static PlayerState playerState = PlayerState.IDLE;
	/**
	 * Audio session id given to every player and notice player. On API 21 and above onCreate
	 * replaces it with one generated by AudioManager.
	 */
	private static int randomId = new Random().nextInt();
	/**
	 * Either a new local AudioPlayer or CastManager's remote player, chosen in
	 * initializeMediaPlayer. Each player callback compares its argument with this field, so events
	 * from a released or foreign player are dropped.
	 */
	private static PlayerControl mediaPlayer = null;
	/**
	 * wifiLock and wakeLock are held only between updateWakeLocks(true) and
	 * updateWakeLocks(false).
	 */
	private static WifiLock wifiLock = null;
	private static NotificationManager notificationManager = null;
	/**
	 * Holds PlaylistStore.getInstance(), set in onCreate. Every playlist lookup, index search,
	 * bookmark, heard-status and download-state write goes through it.
	 */
	private static PlaylistStore connectivityChecker = null;
	/**
	 * appSettings and bufferHelper are assigned in onCreate. Many static helpers call them without
	 * a null check, so those helpers depend on onCreate having run.
	 */
	private static cr appSettings = null;
	private static cu bufferHelper = null;
	private static AudioManager audioManager = null;
	private static boolean hasAudioFocus = true;
	/**
	 * Set when a transient focus loss paused active playback. The next AUDIOFOCUS_GAIN calls
	 * play(false) and clears it. While it is set, resolveEpisode keeps the loaded episode, and any
	 * explicit pause or focus release clears it.
	 */
	private static boolean isPlaybackPending = false;
	/**
	 * True while an ImageLoader request for currentEpisode.getAltFile() is outstanding. It stops
	 * buildNotification and updateMediaSessionMetadata from asking again. onResponse,
	 * onErrorResponse and nextEpisode2 clear it.
	 */
	private static boolean artworkPending = false;
    private static ImageLoader imageLoader = null;
    /**
     * Used only below API 21. updateMediaSessionMetadata replaces it on every call, and
     * unregisterRemoteControl and onDestroy drop it.
     */
    private static RemoteControlClient remoteControlClient = null;
    private static boolean autoStartPlayback;
    private static MediaSession mediaSession = null;
    /**
     * The MediaButtonReceiver component. Media-button PendingIntents and the media session's
     * forwarded button events are addressed to it.
     */
    private static ComponentName mediaButtonComponent = null;
    /**
     * Set in onCreate and cleared in onDestroy. getPlaybackStatus reports NO_FEED_LOADED whenever
     * it is null.
     */
    private static PlaybackService instance;
    /**
     * Set when resumePlayback broadcasts PROMPT_FOR_AUTHENTICATION. The next onSeekComplete then
     * leaves the player in PAUSED instead of starting it, and clears the flag.
     */
    private static boolean isAuthPrompted;
    private static CastManager castManager;
    /**
     * The one download thread. It is read and replaced only under the AudioDownloader.class lock,
     * which is shared with the thread's own completion logic.
     */
    private static AudioDownloader audioDownloadThread = null;
    /**
     * 33 seconds. Delay of code 1, which makes the running downloader compare byte counts in
     * reportProgress.
     */
    private static final long audioWatchdogDelay = TimeUnit.MILLISECONDS.convert(33L, TimeUnit.SECONDS);
    /**
     * 7 seconds. Delay of code 2 from schedulePositionCheck; case 2 in handleMessage only logs.
     */
    private static final long STALL_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(7L, TimeUnit.SECONDS);
    /**
     * startWatchdogTimer2 waits 42 seconds when the player is ready and not seeking or loading, or
     * when appSettings.g() is true and appSettings.f() is false. Otherwise it waits
     * WAIT_TIMEOUT_MS, 5 minutes.
     */
    private static final long reconnectTimeoutMs = TimeUnit.MILLISECONDS.convert(42L, TimeUnit.SECONDS);
    private static final long WAIT_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
    private static AdCartManager adCartManager = null;
    /**
     * Set by a SKIP carrying the PAUSE extra. The next setPlaybackSource then only posts a
     * now-playing refresh instead of loading, and clears the flag.
     */
    private static boolean isLoadOnly;
    /**
     * Set in startPlaying2 for live streams, or when the measured duration is 0 or cannot be read.
     * While it is true, seekTo refuses to seek and startPlaying2 skips the seek to the segment
     * start.
     */
    private static boolean isUnknownDuration;
    /**
     * -1 blocks ad cart requests. setPlaybackSource sets -1 for a new source, and startPlaying2
     * then sets a non-ad episode to its start plus max(0, duration - 30); an 1800-second episode
     * starting at 0 gives 1770. nextEpisodeAsyncWithAdInsertion2 spends it on one request.
     */
    private static int adCartCheckPosition;
    /**
     * Once onCompletionImpl sees the retry count reach the maximum, this stays false, because the
     * new value is ANDed with the old one. Only resetRetryState turns it back on.
     */
    private static boolean isAutoRetryEnabled = true;
    private static WakeLock wakeLock = null;
    /**
     * Non-null while an audio notice is playing. setPlaybackSourceWithAudioNotice then only
     * records the new target in nextEpisode, and the notice's completion loads it.
     */
    private static AudioPlayer audioPlayer = null;
    private static boolean hasPlaybackError;

    /**
     * Coarse status for the UI and widgets. computePlaybackStatus folds LOADING and LOADER into
     * LOADING, IDLE or a missing episode into NO_FEED_LOADED, and every other state except STARTED
     * into PAUSED.
     */
    public static enum PlaybackStatus2 {
        PLAYING, PAUSED, NO_FEED_LOADED, LOADING
    }

    /**
     * The order seen in these callbacks is LOADER to LOADED (onPrepared), then STARTED or PAUSED
     * (onSeekComplete), then FINISHED or ERROR (onCompletion).
     */
	public enum PlayerState {
		/**
		 * Entered through releaseMediaPlayer2 whenever a player is released.
		 */
		IDLE,
		/**
		 * Set by initializeMediaPlayer once a player exists and is configured.
		 */
		INITIALIZED,
		/**
		 * Set by startLoading2. startMediaLoading2 acts only in this state, so a duplicate code 8
		 * is ignored.
		 */
		LOADING,
		/**
		 * Set by startMediaLoading2 just before the data source and prepareAsync; onPrepared
		 * accepts only this state.
		 */
		LOADER,
		LOADED,
		STARTED,
		PAUSED,
		/**
		 * Set by pausePlayback2 after a STOP has released the player.
		 */
		STOPPED,
		ERROR,
		FINISHED
	}

	/**
	 * Called from onCreate. The statics outlive a service instance, so a new instance wipes what
	 * the last one left behind. Fields not listed here, among them mediaPlayer, stopAtPosition,
	 * isLoadOnly, isUnknownDuration, adCartCheckPosition, isAutoRetryEnabled and isAuthPrompted,
	 * keep their previous values.
	 */
	private void resetState() {
		if (AppConfig.debug) StitcherLogger.d(TAG, "init():====================================================================================================");
		playerState = PlayerState.IDLE;
		isPlaybackPending = false;
		hasAudioFocus = true;
		artworkPending = false;
		isForegroundService = false;
		isNotificationEnabled = false;
		notification = null;
		playbackRate = 0.0F;
		bookmarkPosition = 0;
		bufferingPercent = 0;
		bufferComplete = false;
		isBuffering = false;
		isSeeking = false;
		restoredLastPlayed = false;
		isRecoPlaylist = false;
		isLive = false;
		wasIncomplete = false;
		wasHeardStatusChanged = false;
		liveTimeSeconds = 0;
		lastRealTimePosition = 0;
		lastWatchdogPosition = 0;
		lastWatchdogBufferingPercent = 0;
		lastHeardEpisodeId = 0L;
		previousEpisode = null;
		nextEpisode = null;
		playlistIndex = 0;
		currentEpisode = null;
		currentEpisodeRetries = 0;
		currentEpisodeIsCached = false;
		stationId = 0L;
		listId = 0L;
		saveTickCount = 0;
	}

	/**
	 * True only in a state that holds a startable player, with an episode loaded, and with either
	 * casting active or appSettings.U() true. startMediaPlaying2, startPlaying2, seekTo and
	 * onSeekComplete all stop short when it is false. The class lock keeps the state read
	 * consistent with setPlayerState2.
	 */
	private static boolean isReadyToPlay() {
		synchronized (PlaybackService.class) {
			switch (playerState) {
				case INITIALIZED:
				case LOADED:
				case STARTED:
				case PAUSED:
				case STOPPED:
				case FINISHED:
					return currentEpisode != null && mediaPlayer != null
							&& (CastManager.isCasting() || appSettings.U());
				default:
					return false;
			}
		}
	}

	/**
	 * True while a source is loading, loaded or playing (LOADED, STARTED, LOADING, LOADER) and a
	 * player and episode exist. updatePlaybackSpeed2 uses it, as do code 18 (whether to restart on
	 * the cast device) and the downloader's error path.
	 */
	private static boolean hasPendingEpisode() {
		synchronized (PlaybackService.class) {
			switch (playerState) {
				case LOADED:
				case STARTED:
				case LOADING:
				case LOADER:
					return mediaPlayer != null && currentEpisode != null;
				case PAUSED:
				case STOPPED:
				case FINISHED:
				case IDLE:
					return false;
				default:
					return false;
			}
		}
	}

	/**
	 * Runs on each code 17 tick. It reads the player position, broadcasts the elapsed time within
	 * the clip, and handles the 15-second mark, live segment reports, clip end, the periodic save
	 * and the stop position. Case 17 queues the next tick before calling this, so ticks continue
	 * while paused until cancelPendingTimeUpdate; the early returns keep paused, seeking or
	 * loading players from reporting.
	 */
	private void updateTime() {
		int start = 0;
		try {
			if (isSeekingOrLoading()) {
				return;
			}
			if (!isPlaying()) {
				return;
			}
		} catch (Exception error) {
			StitcherLogger.e(TAG, error);
			return;
		}
		try {
			// The position is truncated to whole seconds. A reading of 0, or a failed read, leaves
			// the last good lastRealTimePosition in place.
			int position = (int) TimeUnit.SECONDS.convert(mediaPlayer.getCurrentPosition(), TimeUnit.MILLISECONDS);
			if (position > 0) {
				lastRealTimePosition = position;
			}
		} catch (Exception error) {
			return;
		}
		try {
			int duration = currentEpisode.getDuration();
			int clipStart = currentEpisode.getStartTime();
			if (clipStart >= 0) {
				start = clipStart;
			}
			int end = currentEpisode.getEndTime();
			// Elapsed time counts from the clip start, with negative start times read as 0, and is
			// clamped to 0..duration. With start 60, position 90 and duration 1800 it is 30; with
			// position 50 it is 0.
			int elapsed = clamp(0, lastRealTimePosition - start, duration);
			if (AppConfig.debug && duration - elapsed < 30 && !currentEpisode.isLive()) {
				StitcherLogger.d(TAG, "mUpdateTimeTask--------------> sLastRealTimePosition = " + lastRealTimePosition + " : start = " + start + " : end = "
						+ end + " : duration = " + duration + " : elapsed = " + elapsed);
			}
			StitcherApp.sendLocalBroadcast(new Intent("TIME_UPDATE").putExtra("time", elapsed));
			long episodeId = currentEpisode.getId();
			// At 15 seconds in, the episode id is recorded so this branch fires once per episode.
			// Ads still set the id but skip the bufferHelper.aq() call.
			if (elapsed >= 15 && lastHeardEpisodeId != episodeId) {
				lastHeardEpisodeId = episodeId;
				if (bufferHelper != null && !currentEpisode.isAd()) {
					bufferHelper.aq();
				}
			}
			if (currentEpisode.isLive()) {
				// live streams are toggled after a fixed number of ticks
				if (++liveTimeSeconds >= 1200) {
					updateSegmentAndPostUsage("PLAY_PAUSE_TOGGLE");
				}
				return;
			}
			// Clip end needs a positive end after the start and a position at or past it. The
			// timer is cancelled and the state set to FINISHED before code 4 is queued with arg1
			// 1, so onCompletionImpl treats it as a normal end and plays the next episode.
			if (!ignoreClipEnd && start >= 0 && end > 0 && end > start && lastRealTimePosition >= end) {
				if (AppConfig.debug) StitcherLogger.d(TAG, "mUpdateTimeTask--------------> END OF CLIP DETECTED");
				clipPlaying = false;
				cancelPendingTimeUpdate();
				setPlayerState2(PlayerState.FINISHED);
				Message message = messageHandler.obtainMessage(4, 1, 0, null);
				// An exact hit on the end waits 666 ms before completion; overshooting completes
				// at once.
				messageHandler.sendMessageDelayed(message, lastRealTimePosition == end ? 666L : 0L);
				return;
			}
			// the segment position is saved on every sixth tick
			if (++saveTickCount <= 5) {
				return;
			}
			saveTickCount = 0;
			// The save happens on the sixth tick, and only then is stopAtPosition checked, so a
			// stop point can be passed by up to six ticks.
			saveSegmentPosition((String) null);
			if (stopAtPosition < 0 || lastRealTimePosition < stopAtPosition) {
				return;
			}
			stopPlayback();
			stopAtPosition = -1;
		} catch (Exception error) {
			StitcherLogger.e(TAG, error);
		}
	}

	/**
	 * Checks min first, so when max is below min a large value returns max. skipBack passes
	 * duration - 5 as max: for a 3-second episode, clamp(0, 10, -2) gives -2, and seekTo's own
	 * clamp then turns it into 0.
	 */
	private int clamp(int min, int value, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	/**
	 * Chooses between the episode at the playlist index and the loaded one. The loaded one is kept
	 * while a focus-loss resume is pending, while an ad plays, when the candidate is null, or when
	 * it is the same id with the same auth type and method. The candidate wins when forced (even
	 * if null), when nothing is loaded, for a different id, or when it now has a local file the
	 * loaded copy is not using.
	 */
	private Episode resolveEpisode(Episode episode, boolean force) {
		if (isPlaybackPending) {
			return currentEpisode;
		}
		if (force || currentEpisode == null) {
			return episode;
		}
		if (currentEpisode.isAd()) {
			return currentEpisode;
		}
		if (episode == null) {
			return currentEpisode;
		}
		if (episode.getId() == currentEpisode.getId()) {
			if (!currentEpisodeIsCached && hasLocalFile(episode)) {
				return episode;
			}
			if (currentEpisode.getAuthType() == episode.getAuthType()
					&& TextUtils.equals(currentEpisode.getAuthMethod(), episode.getAuthMethod())) {
				return currentEpisode;
			}
		}
		return episode;
	}

	/**
	 * Builds the authorized playlist used by the remote player and by getNextEpisodeId. The
	 * episode with episodeId stays unless it needs authorization; every other one must pass
	 * isNextAuthorizedEpisode, which also drops heard status 2 when bufferHelper.C() is true. A
	 * successful build stores a new playlist id, and an exception returns whatever was collected,
	 * possibly empty.
	 */
	public static List<Episode> getPlaylist(long episodeId) {
		List<Episode> episodeList = new ArrayList<>();
		try {
			List<Episode> allEpisodes = connectivityChecker.getAllEpisodes();
			for (Episode episode : allEpisodes) {
				if (episode.getId() == episodeId) {
					if (!isAuthRequired(episode))
						episodeList.add(episode);
					else if (AppConfig.debug) StitcherLogger.i(TAG, "getPlaylist skipping unauthorized current episode: " + episode.toString());
				} else if (isNextAuthorizedEpisode(episode))
					episodeList.add(episode);
				else if (AppConfig.debug) StitcherLogger.i(TAG, "getPlaylist skipping unauthorized episode: " + episode.toString());
			}
			updatePlaylistId(episodeList);
		} catch (Exception error) {
			StitcherLogger.e(TAG, "getPlaylist exception: " + error.getMessage());
		}
		return episodeList;
	}

	private void broadcastHeardStatus(long episodeId, int heardStatus) {
		Intent intent = new Intent("EPISODE_HEARD_STATUS_UPDATED");
		intent.putExtra("episodeId", episodeId);
		intent.putExtra("heardStatus", heardStatus);
		StitcherApp.sendLocalBroadcast(intent);
	}

	/**
	 * With hasIndex false the index is looked up by episode id and the passed index is ignored.
	 */
	private void setPlaylistIndex(long episodeId, int index, boolean hasIndex) {
		synchronized (this) {
			isRecoPlaylist = false;
			if (!hasIndex)
				index = connectivityChecker.indexOfEpisode(episodeId);
			playlistIndex = index;
		}
	}

	private void setPlaylistIndexForFeed(long feedId, long episodeId) {
		synchronized (this) {
			isRecoPlaylist = false;
			playlistIndex = connectivityChecker.findFeedIndex(feedId, episodeId);
		}
	}

	/**
	 * Stores the station and list ids before finding the index, so later usage posts and
	 * END_OF_PLAYLIST carry them.
	 */
	private void setPlaylistIndexForStation(long stationId, long listId, long contextId, int position) {
		synchronized (this) {
			PlaybackService.stationId = stationId;
			PlaybackService.listId = listId;
			isRecoPlaylist = false;
			playlistIndex = connectivityChecker.findIndexForStation(stationId, listId, contextId, position);
		}
	}

	/**
	 * With no playlist, or any playlist type other than FEEDS, the store builds the list from the
	 * seed and selectedId stays 0. A FEEDS playlist is copied, its order applied, and its selected
	 * id located to give the scroll position. This is the only path that sets isRecoPlaylist.
	 */
	private void loadPlaylist(long seedId, boolean isDeleted, Playlist2 playlist, boolean playRandomAfter) {
		synchronized (this) {
			boolean personalPlaylist = playlist == null || !Playlist2.PlaylistType.FEEDS.equals(playlist.getPlaylistType());
			List playlistItems;
			if (personalPlaylist) {
				playlistItems = connectivityChecker.loadFeedPlaylist(seedId, isDeleted, playRandomAfter);
			} else {
				playlistItems = new Playlist2(playlist).applyOrder(true).getItems();
			}
			long selectedId;
			if (personalPlaylist) {
				selectedId = 0L;
			} else {
				selectedId = playlist.getSelectedId();
			}
			int playlistScrollPosition = Podcast.indexOfPodcast(Long.valueOf(selectedId), playlistItems);
			isRecoPlaylist = true;
			playlistIndex = connectivityChecker.findIndexInList(seedId, isDeleted, playlistItems, playlistScrollPosition, playRandomAfter);
		}
	}

	/**
	 * Called when an episode changes elsewhere. It copies the new heard status into the loaded
	 * episode; at status 2 it freezes position saving and broadcasts SKIP, adding PAUSE when
	 * nothing is playing so the next episode is only selected, not started.
	 */
	public static void onEpisodeUpdated(Episode incoming) {
		synchronized (PlaybackService.class) {
			if (incoming != null && currentEpisode != null && incoming.getId() == currentEpisode.getId()) {
				currentEpisode.setHeardStatus(incoming.getHeardStatus());
				wasHeardStatusChanged = currentEpisode.getHeardStatus() == 2;
				if (wasHeardStatusChanged) {
					Intent intent = new Intent("SKIP");
					StitcherApp.sendLocalBroadcast(intent.putExtra("PAUSE", !isPlaying()));
				}
			}
		}
	}

	/**
	 * Central pause and stop. A null action, PAUSE or PLAY_PAUSE_TOGGLE pauses a STARTED player
	 * and closes the segment with that action. STOP, a failing pause() or any call while loading
	 * releases the player and ends in STOPPED. Other states only drop the pending focus resume and
	 * broadcast PLAYBACK_STOPPED.
	 */
	private void pausePlayback2(String postAction) {
		if (AppConfig.debug) StitcherLogger.d(TAG, "*** pausePlayback( postAction = " + postAction);
		switch (playerState) {
			case STARTED: {
				String action = postAction;
				try {
					if (mediaPlayer != null) {
						mediaPlayer.pause();
					} else if (AppConfig.debug) {
						StitcherLogger.e(TAG, "pausePlayback STARTED but sMediaPlayer is null");
					}
				} catch (Exception error) {
					// A failed pause becomes a stop, so the player is released below instead of
					// being left in an unknown state.
					action = "STOP";
					StitcherLogger.e(TAG, error);
				}
				cancelPendingTimeUpdate();
				stopWatchdogTimers2();
				updateSegmentAndPostUsage(action);
				endBuffering();
				isNotificationEnabled = true;
				setPlayerState2(PlayerState.PAUSED);
				// Only a real pause refreshes the notification; a stop leaves it as it was.
				if (!"STOP".equals(action)) {
					updateNotification2();
				}
				updateWakeLocks(false);
				postAction = action;
				break;
			}
			case LOADING:
			case LOADER:
				isSeeking = false;
				// Pausing during a load abandons the load: the request becomes STOP and the
				// half-loaded player is released.
				postAction = "STOP";
				break;
			default:
				break;
		}
		if ("STOP".equals(postAction)) {
			releaseMediaPlayer2();
			// -1 makes the next setPlaybackSource reset retries and the ad check even when the
			// same episode is loaded again.
			currentEpisodeRetries = -1;
			setPlayerState2(PlayerState.STOPPED);
		} else {
			isSeeking = false;
		}
		isPlaybackPending = false;
		broadcastStopped();
	}

	/**
	 * The id is the hash of cu.a().q(), cr.a().s() and each episode id, all joined with dashes and
	 * a trailing dash; for episodes 101 and 102 the source ends "-101-102-". The same inputs in
	 * the same order always give the same id, and any change in order or membership changes it.
	 */
	private static void updatePlaylistId(List<Episode> list) {
		if (AppConfig.debug) StitcherLogger.d(TAG, "updatePlaylistId");
		String source = "" + cu.a().q() + "-" + cr.a().s() + "-";
		for (Episode episode : list) {
			source = source + "" + episode.getId() + "-";
		}
		String playlistId = HashUtils.hash(source);
		if (AppConfig.debug) StitcherLogger.i(TAG, "getPlaylist setting playlistId: " + playlistId);
		storeCurrentPlaylistId(playlistId);
	}

	/**
	 * Active covers loading through paused, stopped and error; IDLE, INITIALIZED and FINISHED are
	 * inactive. onInfo ignores events while inactive, code 5 stops only an active player, and code
	 * 15 restores the last played episode only when inactive.
	 */
	public static boolean isActive() {
		synchronized (PlaybackService.class) {
			switch (playerState) {
				case LOADED:
				case STARTED:
				case PAUSED:
				case STOPPED:
				case LOADING:
				case LOADER:
				case ERROR:
					return true;
				default:
					return false;
			}
		}
	}

	private void skipBack() {
		if (mediaPlayer != null && currentEpisode != null) {
			// Works in seconds relative to the clip start, and seekTo adds the start back. With
			// start 60 and position 300 the target is 300 - 60 - 30 = 210. Targets are clamped to
			// 0..duration - 5.
			seekTo(clamp(0, lastRealTimePosition - Math.max(0, currentEpisode.getStartTime()) - 30, currentEpisode.getDuration() - 5));
		}
	}

	private void skipForward() {
		if (mediaPlayer != null && currentEpisode != null) {
			// With start 0, duration 1800 and position 1790, 1820 is clamped to 1795, five seconds
			// before the end.
			seekTo(clamp(0, lastRealTimePosition - Math.max(0, currentEpisode.getStartTime()) + 30, currentEpisode.getDuration() - 5));
		}
	}

	/**
	 * Only skippable episodes can be rated. The rating goes into the episode and the store, and
	 * the position is saved with a THUMBS_UP usage post.
	 */
	private void thumbsUpCurrent() {
		if (currentEpisode != null && currentEpisode.isSkippable()) {
			currentEpisode.thumbsUp();
			connectivityChecker.thumbsUp(currentEpisode.getId());
			saveSegmentPosition("THUMBS_UP");
		}
	}

	/**
	 * A thumbs down also skips, through the same path as the SKIP action.
	 */
	private void thumbsDownCurrent() {
		if (currentEpisode != null && currentEpisode.isSkippable()) {
			currentEpisode.thumbsDown();
			connectivityChecker.thumbsDown(currentEpisode.getId());
			saveSegmentPosition("THUMBS_DOWN");
			skipEpisode();
		}
	}

	/**
	 * Resets the save counter so the first periodic save comes six ticks after playback starts.
	 * Case 17 then keeps the tick going every 1000 ms.
	 */
	private void startUpdateTimer() {
		saveTickCount = 0;
		messageHandler.a(17, 1234L);
	}

	private void cancelPendingTimeUpdate() {
		messageHandler.removeMessages(17);
	}

	/**
	 * A missing episode overrides every state; ERROR, FINISHED, STOPPED, PAUSED, LOADED and
	 * INITIALIZED all report PAUSED.
	 */
	private PlaybackStatus2 computePlaybackStatus() {
		if (currentEpisode == null) {
			return PlaybackStatus2.NO_FEED_LOADED;
		}
		switch (playerState) {
			case STARTED:
				return PlaybackStatus2.PLAYING;
			case IDLE:
				return PlaybackStatus2.NO_FEED_LOADED;
			case LOADING:
			case LOADER:
				return PlaybackStatus2.LOADING;
			default:
				return PlaybackStatus2.PAUSED;
		}
	}

	private Bundle buildStatusBundle() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("playbackStatus", computePlaybackStatus());
		return bundle;
	}

	/**
	 * Snapshot of the service sent with UI and widget broadcasts. percent is left out while
	 * casting, so broadcastWidgetUpdate falls back to 100. The live key is written again from the
	 * episode when one is loaded.
	 */
	private Bundle buildPlaybackBundle() {
		Bundle bundle = buildStatusBundle();
		bundle.putInt("playlistIndex", playlistIndex);
		if (!CastManager.isCasting()) {
			bundle.putInt("percent", bufferingPercent);
		}
		bundle.putBoolean("live", isLive);
		bundle.putBoolean("recoPlaylist", isRecoPlaylist);
		bundle.putLong("stationId", stationId);
		bundle.putLong("listId", listId);
		if (currentEpisode != null) {
			bundle.putLong("episodeId", currentEpisode.getId());
			String title;
			if (currentEpisode.isLive()) {
				title = currentEpisode.getDescription();
			} else {
				title = currentEpisode.getTitle();
			}
			bundle.putString("title", title);
			bundle.putString("description", currentEpisode.getDescription());
			bundle.putInt("duration", currentEpisode.getDuration());
			// offset is seconds into the clip. A full episode with no start time reports the raw
			// position; clips and episodes with a start report position minus start, floored at 0.
			// With start 60 and position 45 that is 0.
			int offset;
			if (!currentEpisode.isClip() && currentEpisode.getStartTime() <= 0) {
				offset = lastRealTimePosition;
			} else {
				offset = Math.max(0, lastRealTimePosition - currentEpisode.getStartTime());
			}
			bundle.putInt("offset", offset);
			bundle.putInt("bitrate", currentEpisode.getBitrate());
			bundle.putBoolean("cached", currentEpisodeIsCached);
			bundle.putBoolean("premium", currentEpisode.isPremium());
			bundle.putBoolean("authRequired", isAuthRequired(currentEpisode));
			bundle.putString("authMethod", currentEpisode.getAuthMethod());
			bundle.putBoolean("live", currentEpisode.isLive());
			bundle.putString("albumArt", currentEpisode.getAlbumArt());
			bundle.putInt("episodeRating", currentEpisode.getRating());
			bundle.putString("feedName", currentEpisode.getFeedName());
			bundle.putLong("feedId", currentEpisode.getFeedId());
			bundle.putString("dateString", currentEpisode.getDateString());
			bundle.putBoolean("isFavorite", currentEpisode.isFavorite());
			bundle.putBoolean("isSkippable", currentEpisode.isSkippable());
			bundle.putBoolean("isAd", currentEpisode.isAd());
			bundle.putString("infoUrl", currentEpisode.getInfoUrl());
		}
		return bundle;
	}

	private void broadcastLoading() {
		broadcastNowPlayingInfo(new Intent("PLAYBACK_LOADING"));
	}

	private void broadcastStarted() {
		broadcastNowPlayingInfo(new Intent("PLAYBACK_STARTED"));
	}

	private void broadcastStopped() {
		broadcastNowPlayingInfo(new Intent("PLAYBACK_STOPPED"));
	}

	/**
	 * Local-only episodes still get the END_OF_PLAYLIST local broadcast but no PostService call.
	 * With no episode the post goes out with only station and list ids.
	 */
	private void onEndOfPlaylist() {
		broadcastNowPlayingInfo(new Intent("END_OF_PLAYLIST"));
		Intent intent = new Intent(StitcherApp.getAppContext(), PostService.class);
		intent.setAction("END_OF_PLAYLIST");
		intent.putExtra("stationId", stationId);
		intent.putExtra("listId", listId);
		if (currentEpisode != null) {
			if (currentEpisode.isLocalOnly()) {
				return;
			}
			intent.putExtra("feedId", currentEpisode.getUsageFeedId());
			intent.putExtra("episodeId", currentEpisode.getId());
		}
		StitcherApp.startAppService(intent);
	}

	private void broadcastSeekDisabled() {
		StitcherApp.sendLocalBroadcast(new Intent("SEEK_TO_DISABLED"));
	}

	private void broadcastSkippingEpisode() {
		StitcherApp.sendLocalBroadcast(new Intent("SKIPPING_EPISODE"));
	}

	/**
	 * Plays the error notice with no follow-on episode, so nothing loads afterwards.
	 */
	private void onSourceError() {
		broadcastNowPlayingInfo(new Intent("PLAYBACK_SOURCE_ERROR"));
		playAudioNotice2(R.raw.notice_playback_error, null);
	}

	private void broadcastBufferError() {
		broadcastNowPlayingInfo(new Intent("BUFFER_ERROR"));
	}

	private void broadcastPlaybackStatus() {
		StitcherApp.sendLocalBroadcast(new Intent("PLAYBACK_STATUS").putExtras(buildPlaybackBundle()));
	}

	private void broadcastUpcomingPlaylist() {
		StitcherApp.sendLocalBroadcast(new Intent("UPCOMING_PLAYLIST").putExtras(buildPlaybackBundle()));
	}

	private void clearPlaylistIndex() {
		synchronized (this) {
			isRecoPlaylist = false;
			playlistIndex = 0;
		}
	}

	private void scheduleWatchdog() {
		messageHandler.a(15, pollIntervalMs);
	}

	/**
	 * Looks up the saved episode id in the store and loads it through setPlaybackSource at its
	 * index. A missing preference reads as -1, which searches and finds nothing. When no match is
	 * found (or the id is 0) the loaded episode and both saved ids are cleared and a now-playing
	 * refresh is queued.
	 */
	private void restoreLastPlayed() {
		if (AppConfig.debug) StitcherLogger.d(TAG, "setPlaylistForLastPlayed() sPlayerState = " + playerState);
		isRecoPlaylist = false;
		long savedEpisodeId = getCurrentEpisodeId();
		if (savedEpisodeId != 0L) {
			List<Episode> allEpisodes = connectivityChecker.getAllEpisodes();
			for (int index = 0; index < allEpisodes.size(); index++) {
				Episode episode = allEpisodes.get(index);
				if (episode.getId() == savedEpisodeId) {
					restoredLastPlayed = true;
					playlistIndex = index;
					setPlaybackSource(episode);
					return;
				}
			}
		}
		if (AppConfig.debug) StitcherLogger.d(TAG, "setPlaylistForLastPlayed(): CLEARING CURRENT EPISODE - NO FEED LOADED");
		isLive = false;
		isSeeking = false;
		isBuffering = false;
		liveTimeSeconds = 0;
		bufferingPercent = 0;
		bufferComplete = false;
		playlistIndex = 0;
		currentEpisode = null;
		saveCurrentEpisodeId(0L);
		saveCurrentFeedId(0L);
		postIntentMessage((Intent) null);
	}

	/**
	 * Sends BUFFER_END only if buffering or seeking was flagged, then clears both, so callers can
	 * call it freely.
	 */
	private void endBuffering() {
		if (isBuffering || isSeeking) {
			broadcastNowPlayingInfo(new Intent("BUFFER_END"));
		}
		isSeeking = false;
		isBuffering = false;
	}

	/**
	 * Runs on a normal end of episode: the bookmark returns to 0, heard status becomes 2, and the
	 * episode's and feed's statuses are broadcast. Ads skip the DELETE_BOOKMARK post.
	 */
	private void clearBookmark() {
		if (currentEpisode != null) {
			if (AppConfig.debug) StitcherLogger.d(TAG, "deleteBookmark(): episodeId = " + currentEpisode.getId() + " : feed name = " + currentEpisode.getFeedName());
			bookmarkPosition = 0;
			currentEpisode.setBookmark(bookmarkPosition);
			connectivityChecker.updateBookmark(currentEpisode);
			connectivityChecker.setHeardStatus(currentEpisode, 2);
			broadcastHeardStatus(currentEpisode.getId(), currentEpisode.getHeardStatus());
			Podcast feed = connectivityChecker.getFeed(currentEpisode.getFeedId());
			if (feed != null) {
				broadcastFeedHeardStatus(currentEpisode.getFeedId(), connectivityChecker.getFeedHeardStatus(feed));
			}
			if (!currentEpisode.isAd()) {
				postUsageAction("DELETE_BOOKMARK");
			}
		}
	}

	/**
	 * Returns true without asking while casting or when appSettings.U() is already true. Otherwise
	 * it asks AudioManager for music focus, stores the answer through appSettings.f and returns
	 * it. A grant also forces notifications on and queues a refresh.
	 */
	private boolean requestAudioFocus() {
		boolean casting = CastManager.isCasting();
		if (AppConfig.debug) StitcherLogger.d(TAG, "requestAudioFocus() Casting: " + casting);
		if (casting) {
			if (AppConfig.debug) StitcherLogger.d(TAG, "requestAudioFocus() doing nothing as the Casting SDK manages Audio Focus");
		} else if (!appSettings.U()) {
			boolean granted = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			appSettings.f(granted);
			if (granted) {
				if (AppConfig.debug) StitcherLogger.d(TAG, "*** requestAudioFocus(): GRANTED");
				updateNotificationAsync2(0, true);
			} else if (AppConfig.debug) {
				StitcherLogger.d(TAG, "*** requestAudioFocus(): DENIED!!!");
			}
			return granted;
		}
		return true;
	}

	/**
	 * Besides releasing focus it drops the legacy remote control client, deactivates the media
	 * session and media-button receiver, and cancels any pending focus resume. After a permanent
	 * loss the service therefore no longer answers media buttons.
	 */
	private boolean abandonAudioFocus() {
		if (AppConfig.debug) StitcherLogger.d(TAG, "*** abandonAudioFocus() Casting: " + CastManager.isCasting());
		if (CastManager.isCasting()) {
			if (AppConfig.debug) StitcherLogger.d(TAG, "abandonAudioFocus() doing nothing due to casting");
			return true;
		}
		appSettings.f(false);
		unregisterRemoteControl();
		boolean abandoned = audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		isPlaybackPending = false;
		setMediaButtonEventReceiver2(false);
		return abandoned;
	}

	/**
	 * Cancels a queued code 12 first, so a refresh already waiting cannot bring the notification
	 * back. Then it removes both notification ids and leaves foreground mode.
	 */
	private void closeNotification() {
		if (AppConfig.debug) StitcherLogger.d(TAG, "closeNotification()");
		messageHandler.removeMessages(12);
		notificationManager.cancel(AppConfig.playerNotificationId);
		notificationManager.cancel(AppConfig.messageNotificationId);
		stopForeground(true);
		isForegroundService = false;
		isNotificationEnabled = false;
		notification = null;
	}


    /**
     * Returns null when no episode is loaded. Tapping opens the car-mode activity when
     * appSettings.W() is true, the lockout activity when appSettings.ab() is true, and the player
     * otherwise, with PlayerActivity's parent stack built in.
     */
    private Notification buildNotification() {
        boolean isBuffering = isSeekingOrLoading();
        boolean isPlaying = isStartedWithEpisode();

        if (AppConfig.DEBUG)
            StitcherLogger.d(TAG, "*** getNotification(): isBuffering = " + isBuffering + " : isPlaying = " + isPlaying);

        if (currentEpisode == null)
            return null;

        Class playerActivityClass = PlayerActivity.class;
        if (appSettings.W()) {
            playerActivityClass = AutomotiveActivityCarMode.class;
        } else if (appSettings.ab()) {
            playerActivityClass = AutomotiveActivityLockoutMode.class;
        }

        Intent intent = new Intent(this, playerActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // pass along the current content
        intent.putExtra("playlistIndex", playlistIndex);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(PlayerActivity.class);

        stackBuilder.addNextIntent(intent);

        CharSequence content = UrlUtils.fromHtmlString(currentEpisode.getSortTitle());
        String imageUrl = currentEpisode.getAltFile();
        Bitmap art = currentEpisode.getBitmap();
        // Artwork order: the bitmap stored on the episode, then the default large icon when there
        // is no URL, then an ImageLoader lookup. A miss sets artworkPending and leaves the art
        // null; onResponse stores the bitmap on the episode and queues another refresh. While a
        // request is pending no further lookup is made.
        if (art == null && !artworkPending)
            if (TextUtils.isEmpty(imageUrl)) {
                art = BitmapFactory.decodeResource(this.getResources(), R.drawable.dummy_app_icon_large);
            } else {
                art = imageLoader.get(imageUrl, this).getBitmap();
                if (art == null) {
                    artworkPending = true;
                } else {
                    artworkPending = false;
                    // The notification gets its own immutable ARGB_8888 copy rather than the
                    // loader's cached bitmap.
                    art = art.copy(Bitmap.Config.ARGB_8888, false);
                }
            }

        // All broadcast PendingIntents use request code 0 but different actions, so each is a
        // separate PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier one with the same
        // action.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent back30 = new Intent("THIRTY_BACK");
        PendingIntent back30Intent = PendingIntent.getBroadcast(this, 0, back30, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent see = new Intent("PLAY_PAUSE_TOGGLE");
        PendingIntent seeIntent = PendingIntent.getBroadcast(this, 0, see, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent stop = new Intent("STOP");
        PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0, stop, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent skip = new Intent("SKIP");
        PendingIntent skipIntent = PendingIntent.getBroadcast(this, 0, skip, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent cloze = new Intent("CLOZE_NOTIFICATION").putExtra("fromNotification", true);
        // The close button and the swipe-away delete intent carry the same CLOZE_NOTIFICATION
        // intent with fromNotification set, each usable once.
        PendingIntent clozeDeleteIntent = PendingIntent.getBroadcast(this, 0, cloze, PendingIntent.FLAG_ONE_SHOT);

        PendingIntent istAssistantDeleteIntent = PendingIntent.getBroadcast(this, 0, cloze, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setOngoing(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        RemoteViews rv;
        RemoteViews rvExpanded;

        // Error layout: the main button plays, or stops while playing, and the title comes from
        // the description. The back and skip buttons get no actions.
        if (currentEpisode.hasError()) {
            rv = new RemoteViews(this.getPackageName(), R.layout.notification_podcast_error_collapsed);
            rvExpanded = new RemoteViews(this.getPackageName(), R.layout.notification_podcast_error_expanded);
            rv.setOnClickPendingIntent(R.id.imgPlayButton, isPlaying ? stopIntent : seeIntent);
            rvExpanded.setOnClickPendingIntent(R.id.imgPlayButton, isPlaying ? stopIntent : seeIntent);
            rv.setImageViewResource(R.id.imgPlayButton, isPlaying ? R.drawable.ic_stop_white_48dp : R.drawable.ic_play_arrow_white_48dp);
            rvExpanded.setImageViewResource(R.id.imgPlayButton, isPlaying ? R.drawable.ic_stop_white_48dp : R.drawable.ic_play_arrow_white_48dp);
            rv.setViewVisibility(R.id.imgPlayButton, isBuffering ? View.GONE : View.VISIBLE);
            rvExpanded.setViewVisibility(R.id.imgPlayButton, isBuffering ? View.GONE : View.VISIBLE);
            rv.setViewVisibility(R.id.imgOther, isBuffering ? View.VISIBLE : View.GONE);
            rvExpanded.setViewVisibility(R.id.imgOther, isBuffering ? View.VISIBLE : View.GONE);
            CharSequence title = UrlUtils.fromHtmlString(currentEpisode.getDescription());
            rv.setTextViewText(R.id.txtPodTitle, title);
            rvExpanded.setTextViewText(R.id.txtPodTitle, title);
        } else {
            rv = new RemoteViews(this.getPackageName(), R.layout.notification_podcast_collapsed);
            rvExpanded = new RemoteViews(this.getPackageName(), R.layout.notification_podcast_expanded);
            rvExpanded.setOnClickPendingIntent(R.id.imgBack30, back30Intent);
            rv.setOnClickPendingIntent(R.id.imgPlayButton, seeIntent);
            rvExpanded.setOnClickPendingIntent(R.id.imgPlayButton, seeIntent);
            rv.setImageViewResource(R.id.imgPlayButton, isPlaying ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp);
            rvExpanded.setImageViewResource(R.id.imgPlayButton, isPlaying ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp);
            rv.setViewVisibility(R.id.imgPlayButton, isBuffering ? View.GONE : View.VISIBLE);
            rvExpanded.setViewVisibility(R.id.imgPlayButton, isBuffering ? View.GONE : View.VISIBLE);
            rv.setViewVisibility(R.id.imgOther, isBuffering ? View.VISIBLE : View.GONE);
            rvExpanded.setViewVisibility(R.id.imgOther, isBuffering ? View.VISIBLE : View.GONE);
            rv.setOnClickPendingIntent(R.id.imgForward30, skipIntent);
            rvExpanded.setOnClickPendingIntent(R.id.imgForward30, skipIntent);
            CharSequence title = UrlUtils.fromHtmlString(currentEpisode.getTitle());
            rv.setTextViewText(R.id.txtPodTitle, title);
            rvExpanded.setTextViewText(R.id.txtPodTitle, title);
        }

        // The progress bar shows buffering until it reaches 100 and is then hidden while keeping
        // its space.
        if (bufferingPercent < 100) {
            rv.setProgressBar(R.id.NotifProgressBar, 100, bufferingPercent, false);
            rvExpanded.setProgressBar(R.id.NotifProgressBar, 100, bufferingPercent, false);
            rv.setViewVisibility(R.id.NotifProgressBar, View.VISIBLE);
            rvExpanded.setViewVisibility(R.id.NotifProgressBar, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.NotifProgressBar, View.INVISIBLE);
            rvExpanded.setViewVisibility(R.id.NotifProgressBar, View.INVISIBLE);
        }

        rv.setTextViewText(R.id.txtStationName, content);
        rvExpanded.setTextViewText(R.id.txtStationName, content);

        rv.setImageViewBitmap(R.id.imgLogo, art);
        rvExpanded.setImageViewBitmap(R.id.imgLogo, art);

        rv.setOnClickPendingIntent(R.id.imgClozeButton, clozeDeleteIntent);
        rvExpanded.setOnClickPendingIntent(R.id.imgClozeButton, clozeDeleteIntent);

        rv.setOnClickPendingIntent(R.id.slidingtabs, resultPendingIntent);
        rvExpanded.setOnClickPendingIntent(R.id.slidingtabs, resultPendingIntent);

        notificationBuilder.setContent(rv);
        notificationBuilder.setDeleteIntent(istAssistantDeleteIntent);

        notificationBuilder.setTicker(content);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setWhen(0);

        Notification ntf = notificationBuilder.build();
        // The expanded layout is attached to the built Notification, because the builder here is
        // given only the collapsed content.
        ntf.bigContentView = rvExpanded;
        return ntf;
    }

    /**
     * Does nothing while the app is in the foreground unless appSettings.Z() is true. During a
     * remote cast the notification is removed and disabled. Otherwise the first post starts
     * foreground mode, and later ones replace the notification by id.
     */
    private void updateNotification2() {
        final boolean isBackground = StitcherApp.isInBackground();
        final boolean isRestricted = appSettings.Z();
        if (AppConfig.DEBUG)
            StitcherLogger.d(TAG, "*** updateNotification(): sPlayerState = " + playerState + " : isNotificationEnabled = " + isNotificationEnabled + " : sIsForegroundService = " + isForegroundService + " : isBackground = " + isBackground + " : isRestricted = " + isRestricted);
        if (isNotificationEnabled && (isBackground || isRestricted)) {
            if (CastManager.isRemote()) {
                if (AppConfig.DEBUG)
                    StitcherLogger.d(TAG, "*** updateNotification(): SUPPRESSING notification because CastHelper.isRemote()");
                if (isForegroundService) {
                    isForegroundService = false;
                    stopForeground(true);
                } else {
                    notificationManager.cancel(AppConfig.playerNotificationId);
                }
                notification = null;
                isNotificationEnabled = false;
            } else {
                notification = buildNotification();
                if (notification != null) {
                    // if we're already in foreground mode then update the notification
                    if (isForegroundService) {
                        if (AppConfig.DEBUG)
                            StitcherLogger.d(TAG, "*** updateNotification(): FOREGROUND MODE update existing notification");
                        notificationManager.notify(AppConfig.playerNotificationId, notification);
                    } else {
                        if (AppConfig.DEBUG)
                            StitcherLogger.d(TAG, "*** updateNotification(): BACKGROUND MODE starting foreground mode with notification");
                        isForegroundService = true;
                        startForeground(AppConfig.playerNotificationId, notification);
                    }
                }
            }
        }
    }

    /**
     * Publishes the episode to lock screens and remote controls, through MediaSession on API 21
     * and above and through a fresh RemoteControlClient below. With no episode, or without both
     * hasAudioFocus and appSettings.U(), every field is blanked to 0 or an empty string. Artwork
     * is looked up only while playing.
     */
    private void updateMediaSessionMetadata() {
        final boolean isPlaying = isStartedWithEpisode();
        final boolean isFocused = hasAudioFocus && appSettings.U();
        final boolean isUnknown = currentEpisode == null || !isFocused;
        if (AppConfig.DEBUG)
            StitcherLogger.d(TAG, "*** updateMediaSessionMetaData(): isPlaying = " + isPlaying + " : isFocused = " + isFocused + " : isUnknown = " + isUnknown);
        final String imageUrl = isUnknown ? null : currentEpisode.getAltFile();
        Bitmap art = isUnknown ? null : currentEpisode.getBitmap();
        if (art == null && !artworkPending && !TextUtils.isEmpty(imageUrl) && isPlaying) {
            art = imageLoader.get(imageUrl, this).getBitmap();
            if (art == null) {
                artworkPending = true;
            } else {
                art = art.copy(Bitmap.Config.ARGB_8888, false);
            }
        }
        final long position = isUnknown ? 0 : 1;
        final long number = isUnknown ? 0 : playlistIndex;
        // Duration comes from getStatusCode(), which startPlaying2 sets to the measured length for
        // full on-demand episodes, converted to ms.
        final long duration = isUnknown ? 0 : TimeUnit.MILLISECONDS.convert(currentEpisode.getStatusCode(), TimeUnit.SECONDS);
        final CharSequence artist = isUnknown || currentEpisode.isDeleted() || currentEpisode.hasError() ? "" : UrlUtils.fromHtmlString(currentEpisode.getRelativeDate()).toString();
        // The title is "Advertisement" when isDeleted() is true, and the description for erroring
        // episodes. The artist line is the relative date, left empty for both of those cases.
        final CharSequence title = isUnknown ? "" : currentEpisode.isDeleted() ? "Advertisement" : UrlUtils.fromHtmlString(currentEpisode.hasError() ? currentEpisode.getDescription() : currentEpisode.getTitle()).toString();
        final CharSequence album = isUnknown ? "" : UrlUtils.fromHtmlString(currentEpisode.getSortTitle()).toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The session is activated or deactivated to match focus, and its flags and
            // media-button PendingIntent are set again on every refresh.
            setMediaButtonEventReceiver2(isFocused);
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            final Intent pi = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonComponent);
            final PendingIntent pe = PendingIntent.getBroadcast(StitcherApp.getContext(), 0, pi, 0);
            mediaSession.setMediaButtonReceiver(pe);
            final MediaMetadata.Builder builder = new MediaMetadata.Builder();
            builder.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, number);
            builder.putLong(MediaMetadata.METADATA_KEY_DISC_NUMBER, position);
            builder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
            builder.putString(MediaMetadata.METADATA_KEY_TITLE, (String) title);
            builder.putString(MediaMetadata.METADATA_KEY_ALBUM, (String) album);
            builder.putString(MediaMetadata.METADATA_KEY_ARTIST, (String) artist);
            if (art != null) {
                builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
            }
            mediaSession.setMetadata(builder.build());
            final PlaybackState.Builder sb = new PlaybackState.Builder();
            sb.setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_STOP);
            // Blank or erroring episodes show STOPPED when not playing, others show PAUSED. The
            // position is lastRealTimePosition in ms, with speed 1 while playing and 0 otherwise.
            if (isUnknown || currentEpisode.hasError()) {
                sb.setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_STOPPED, TimeUnit.MILLISECONDS.convert(lastRealTimePosition, TimeUnit.SECONDS), isPlaying ? 1.0f : 0.0f);
            } else {
                sb.setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, TimeUnit.MILLISECONDS.convert(lastRealTimePosition, TimeUnit.SECONDS), isPlaying ? 1.0f : 0.0f);
            }
            mediaSession.setPlaybackState(sb.build());
        } else {
            // Below API 21 the old client is unregistered and a new one registered on every call,
            // and the transport flags follow the same stopped or paused split.
            if (remoteControlClient != null) {
                audioManager.unregisterRemoteControlClient(remoteControlClient);
                remoteControlClient = null;
            }
            final Intent pi = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonComponent);
            final PendingIntent pe = PendingIntent.getBroadcast(StitcherApp.getContext(), 0, pi, 0);
            remoteControlClient = new RemoteControlClient(pe);
            audioManager.registerRemoteControlClient(remoteControlClient);
            // set the media button state
            if (isUnknown || currentEpisode.hasError()) {
                remoteControlClient.setPlaybackState(isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_STOPPED);
                remoteControlClient.setTransportControlFlags(isPlaying ? RemoteControlClient.FLAG_KEY_MEDIA_STOP : RemoteControlClient.FLAG_KEY_MEDIA_PLAY);
            } else {
                remoteControlClient.setPlaybackState(isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            }
            final RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, number);
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER, position);
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, (String) title);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, (String) album);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, (String) artist);
            if (art != null) {
                editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, art);
            }
            editor.apply();
            setMediaButtonEventReceiver2(isFocused);
        }
    }

    /**
     * Passes the playback step codes 3, 2, 5, 6, 7, 8, 9, 10, 14, 4, 16 and 17 to messageHandler.a
     * when a player is torn down. Codes 1, 11, 12, 13, 15, 18 and 19 are not in the list.
     */
    private void dispatchMessages() {
        messageHandler.a(new int[]{3, 2, 5, 6, 7, 8, 9, 10, 14, 4, 16, 17});
    }

    /**
     * Timers are cancelled and the state set to IDLE before the player is reset, so any callback
     * it fires meanwhile falls into a NON SEQUITUR branch. Position, segment start, speed and the
     * buffering flag are cleared, so the next source starts fresh.
     */
    private void releaseMediaPlayer2() {
        if (AppConfig.DEBUG)
            StitcherLogger.d(TAG, "releaseMediaPlayer()");
        cancelPendingTimeUpdate();
        stopWatchdogTimers2();
        dispatchMessages();
        setPlayerState2(PlayerState.IDLE);
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        liveTimeSeconds = 0;
        bookmarkPosition = 0;
        playbackRate = 0;
        isBuffering = false;
    }

    /**
     * Always releases the previous player first. During a remote cast the player comes from
     * CastManager and may be null, leaving the state IDLE. The listener is this service, which is
     * why every callback checks that its player is mediaPlayer.
     */
    private void initializeMediaPlayer() {
        releaseMediaPlayer2();
        mediaPlayer = CastManager.isRemote() ? CastManager.getInstance().getRemotePlayer() : new AudioPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.setAudioSessionId(randomId);
            mediaPlayer.setVolume((float) 1.0, (float) 1.0);
            mediaPlayer.setListener(this);
            mediaPlayer.setLooping(false);
            setPlayerState2(PlayerState.INITIALIZED);
        }
    }

    /**
     * First step of loading a source: it moves to LOADING, starts a preload on the first local
     * attempt, announces loading, and then either loads the player directly or downloads first.
     */
    private void startLoading2() {
        setPlayerState2(PlayerState.LOADING);
        isBuffering = true;
        if (currentEpisodeRetries == 0 && !CastManager.isRemote()) {
            final String impressionUrl = currentEpisode.getSourceUrl();
            // No preload for an empty source URL, or for flagged, erroring or isDeleted episodes,
            // for isFeedAvailable() true, or for a heard status other than 0. The third preload
            // argument is true only when the source URL differs from getUrl().
            if (TextUtils.isEmpty(impressionUrl) || currentEpisode.isFlagged() || currentEpisode.hasError() || currentEpisode.isDeleted() || currentEpisode.isFeedAvailable() || currentEpisode.getHeardStatus() != 0) {
                if (AppConfig.DEBUG)
                    StitcherLogger.d(TAG, "PRELOAD startLoading(): not recording or pinging for episode id = " + currentEpisode.getId());
            } else if (!impressionUrl.equals(currentEpisode.getUrl())) {
                if (AppConfig.DEBUG)
                    StitcherLogger.d(TAG, "PRELOAD startLoading(): recording and pinging for episode id = " + currentEpisode.getId());
                PreloaderService.PreloaderLauncher.startContentPreload(impressionUrl, currentEpisode.getId(), true);
            } else {
                if (AppConfig.DEBUG)
                    StitcherLogger.d(TAG, "PRELOAD startLoading(): recording but not pinging for episode id = " + currentEpisode.getId());
                PreloaderService.PreloaderLauncher.startContentPreload(impressionUrl, currentEpisode.getId(), false);
            }
        }
        // The saved position is swapped for bookmarkPosition only while the loading broadcast and
        // the PLAYBACK_STARTED post are built, so that post's stopTime equals its startTime. The
        // finally block restores it even if posting throws.
        final int saved = currentEpisode.getDownloadState();
        try {
            currentEpisode.setDownloadState(bookmarkPosition);
            broadcastLoading();
            postUsageAction("PLAYBACK_STARTED");
        } finally {
            currentEpisode.setDownloadState(saved);
            sendBufferEvent(isBuffering);
        }
        // Loads the player directly when cached, isDeleted, erroring, when bufferHelper.h() is
        // false, or when remote. Otherwise the downloader fetches the file first while the
        // watchdog guards the wait, and the downloader's run() queues code 8 once the file is in
        // place.
        if (currentEpisodeIsCached || currentEpisode.isDeleted() || currentEpisode.hasError() || !bufferHelper.h() || CastManager.isRemote()) {
            startMediaLoadingAsync2();
        } else {
            startAudioDownloadAsync(currentEpisode);
            startWatchdogTimer2();
        }
    }

    private static void startMediaLoadingAsync2() {
        if (AppConfig.DEBUG)
            StitcherLogger.d(TAG, "*** startMediaLoadingAsync()");
        messageHandler.a(8);
    }

    /**
     * Acts only in LOADING and moves at once to LOADER. A second code 8, for example one queued by
     * the downloader after a direct load began, is therefore ignored.
     */
    private void startMediaLoading2() {
        String source = null;
        switch (playerState) {
            case LOADING:
                setPlayerState2(PlayerState.LOADER);
                try {
                    if (CastManager.isRemote()) {
                        final long curEpisodeId = getCurrentEpisodeId();
                        final List<Episode> episodes = getPlaylist(curEpisodeId);
                        final int episodeIndex = Episode.indexOf(curEpisodeId, episodes);
                        if (AppConfig.DEBUG)
                            StitcherLogger.d(TAG, "startMediaLoading(): curEpisodeId = " + curEpisodeId + " : episodeIndex = " + episodeIndex);
                        // A remote player receives the whole authorized playlist, its stored id,
                        // and the index of the saved episode.
                        mediaPlayer.setPlaylist(episodes, getCurrentPlaylistId(), episodeIndex);
                    } else {
                        // Local source choice: the file recorded by the downloader through
                        // setCoverUrl comes first. If that name is empty or missing it is cleared
                        // and the getLocalFile() name is tried, and that is cleared too if its
                        // file is missing.
                        final File dirCache = appSettings.K();
                        File coverFile = null;
                        if (dirCache != null && !TextUtils.isEmpty(currentEpisode.getCoverUrl())) {
                            coverFile = new File(dirCache, currentEpisode.getCoverUrl());
                        }
                        if (coverFile == null || !coverFile.exists()) {
                            currentEpisode.setCoverUrl(null);
                            File audioFile = null;
                            if (dirCache != null && !TextUtils.isEmpty(currentEpisode.getLocalFile())) {
                                audioFile = new File(dirCache, currentEpisode.getLocalFile());
                            }
                            if (audioFile == null || !audioFile.exists()) {
                                currentEpisode.setLocalFile(null);
                            }
                            coverFile = audioFile;
                        }
                        currentEpisodeIsCached = currentEpisode.hasCover();
                        // Cached playback uses the path of whichever file was found; otherwise the
                        // episode URL is streamed.
                        source = currentEpisodeIsCached ? coverFile.getAbsolutePath() : currentEpisode.getUrl();
                        if (AppConfig.DEBUG)
                            StitcherLogger.d(TAG, "startMediaLoading(): sCurrentEpisodeIsCached = " + currentEpisodeIsCached + " : source = " + source);
                        mediaPlayer.setDataSourcePath(source);
                    }
                    isBuffering = true;
                    // The watchdog is armed before prepareAsync, so a prepare that never answers
                    // is still caught as a stall.
                    startWatchdogTimer2();
                    mediaPlayer.prepareAsync();
                } catch (final Exception ex) {
                    StitcherLogger.breadcrumb(TAG, "startMediaLoading(): LOADING ERROR sCurrentEpisodeIsCached = " + currentEpisodeIsCached + " : source = " +
                            source + " : sCurrentEpisode = " + currentEpisode, ex);
                    // A failure marks the episode as errored in the store and queues code 14,
                    // which releases the player and plays the error notice.
                    connectivityChecker.markEpisodeError(currentEpisode);
                    errorAsync();
                }
                break;
            default:
                if (AppConfig.DEBUG)
                    StitcherLogger.d(TAG, "startMediaLoading(): IGNORING EVENT because NOT LOADING");
        }
    }



    private void startMediaPlayingAsync2() {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** startMediaPlayingAsync()");
        }
        messageHandler.a(9);
    }

    /**
     * Runs from code 9 after onSeekComplete has set STARTED. It starts the player only if still
     * ready, and otherwise stops fully, for example when appSettings.U() turned false and no cast
     * is active.
     */
    private void startMediaPlaying2() {
        boolean start = false;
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

    /**
     * Snapshots position and buffer percent, then queues code 3. Every check that sees progress
     * rearms it, so it fails only after a whole interval without movement. Slow loads that are not
     * ready get 5 minutes instead of 42 seconds.
     */
    private void startWatchdogTimer2() {
        lastWatchdogPosition = lastRealTimePosition;
        lastWatchdogBufferingPercent = bufferingPercent;
        boolean ready = isReadyToPlay() && !isSeekingOrLoading();
        boolean fastNet = appSettings.g() && !appSettings.f();
        long timeout = (ready || fastNet) ? reconnectTimeoutMs : WAIT_TIMEOUT_MS;
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "startWatchdogTimer(): sLastWatchdogPosition = " + lastWatchdogPosition + " : sLastWatchdogBufferingPercent = " + lastWatchdogBufferingPercent + " : delay = " + timeout + " : canPlay = " + ready + " : fastNet = " + fastNet + " : sPlayerState = " + playerState);
        }
        messageHandler.a(3, timeout);
    }

    /**
     * Applies only on API 23 and above, while an episode is pending, and never to live streams or
     * ads. The speed from bufferHelper.aF() is clamped: 3.0 becomes 2.0 and 0.25 becomes 0.5. If
     * the player rejects the speed while STARTED, the episode is failed through onCompletion with
     * ERROR.
     */
    private void updatePlaybackSpeed2() {
        if (Build.VERSION.SDK_INT >= 23 && hasPendingEpisode() && !currentEpisode.isLive() && !currentEpisode.isAd()) {
            try {
                float requestedSpeed = bufferHelper.aF();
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
                if (PlayerState.STARTED.equals(playerState)) {
                    setPlayerState2(PlayerState.ERROR);
                    onCompletion(mediaPlayer, false);
                }
            }
        }
    }

    /**
     * Runs from code 14. ERROR is set after the release's IDLE so the state stays active, and then
     * the buffer error, stop broadcast and error notice follow.
     */
    private void handlePlaybackError() {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** error()");
        }
        endBuffering();
        releaseMediaPlayer2();
        setPlayerState2(PlayerState.ERROR);
        broadcastBufferError();
        broadcastStopped();
        onSourceError();
    }

    /**
     * End of playlist: stop and release, FINISHED, the END_OF_PLAYLIST broadcast and post, and the
     * end notice. Focus, locks and the notification are then dropped, and code 15 is queued to
     * reload the saved episode if nothing became active.
     */
    private void finishPlayback() {
        try {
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
        playAudioNotice2(R.raw.notice_end_of_playlist, null);
        abandonAudioFocus();
        updateWakeLocks(false);
        closeNotification();
        scheduleWatchdog();
    }

    /**
     * A live stream is stopped rather than paused, which releases its player.
     */
    private void togglePlayPause() {
        if (isStartedWithEpisode()) {
            String action = "PLAY_PAUSE_TOGGLE";
            if (currentEpisode != null && currentEpisode.isLive()) {
                action = "STOP";
            }
            pausePlayback2(action);
            return;
        }
        play(false);
    }

    private void startPlayingAsync2() {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** startPlayingAsync()");
        }
        messageHandler.a(7);
    }

    /**
     * Runs from code 7 after onPrepared (LOADED) or to resume from PAUSED. It refreshes the cached
     * flag, takes the locks, and starts a segment at the saved offset. It then seeks to the
     * segment start or calls onSeekComplete directly, which sets STARTED; a source that cannot be
     * seeked is reloaded instead.
     */
    private void startPlaying2() {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** startPlaying()");
        }
        switch (playerState) {
            case LOADED:
            case PAUSED: {
                currentEpisodeIsCached = hasLocalFile(currentEpisode);
                isLoadOnly = false;
                wasIncomplete = false;
                liveTimeSeconds = 0;
                if (isReadyToPlay()) {
                    updateWakeLocks(true);
                    // The saved offset in getDownloadState() becomes both position and segment
                    // start before the seek target is worked out.
                    updateSegmentAbsoluteOffset2(currentEpisode.getDownloadState());
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "*** startPlaying()---------------> NEW SEGMENT start = " + bookmarkPosition + " : LIVE TIME seconds = " + liveTimeSeconds + " : sCurrentEpisodeIsCached = " + currentEpisodeIsCached);
                    }
                    // isSeeking is raised before either a real seek or a direct onSeekComplete
                    // call.
                    isSeeking = true;
                    if (currentEpisode.isLive()) {
                        isUnknownDuration = true;
                        onSeekComplete(mediaPlayer);
                        return;
                    } else if (isSeekable()) {
                        try {
                            int durationSeconds;
                            // While a cast session is connected the episode's own duration is
                            // used; locally the player's ms value is converted. A result of 0 or
                            // below, or a failed read, marks the duration unknown.
                            if (CastManager.isConnected()) {
                                durationSeconds = currentEpisode.getDuration();
                            } else {
                                durationSeconds = (int) TimeUnit.SECONDS.convert(mediaPlayer.getDuration(), TimeUnit.MILLISECONDS);
                            }
                            isUnknownDuration = durationSeconds <= 0;
                            boolean isFullOnDemandEpisode = !isUnknownDuration && !isLive && currentEpisode.getStartTime() <= 0 && currentEpisode.getStopTime() <= 0;
                            if (AppConfig.DEBUG) {
                                StitcherLogger.d(TAG, "*** startPlaying()---------------> sIsLoadOnly = " + isLoadOnly + " : isFullOnDemandEpisode = " + isFullOnDemandEpisode + " : sIsUnknownDuration = " + isUnknownDuration + " : media player duration seconds = " + durationSeconds + " : current episode duration seconds = " + currentEpisode.getDuration());
                            }
                            // Full on-demand episodes store the measured length through
                            // setStatusCode, which metadata and onCompletion later read as the
                            // length.
                            if (isFullOnDemandEpisode) {
                                currentEpisode.setStatusCode(durationSeconds);
                            }
                        } catch (Exception e) {
                            isUnknownDuration = true;
                            StitcherLogger.e(TAG, e);
                        }
                        // Set only if still -1 after setPlaybackSource reset it. Ads keep -1, so
                        // an ad never triggers an ad cart request.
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
                        // When the cast device is already playing, its position becomes the
                        // segment start, so the local saved offset does not move it back.
                        if (CastManager.isConnected() && mediaPlayer.isPlaying()) {
                            bookmarkPosition = (int) TimeUnit.SECONDS.convert(mediaPlayer.getCurrentPosition(), TimeUnit.MILLISECONDS);
                        }
                        // The target is half a second before the segment start, floored at 0, in
                        // milliseconds. A segment at 120 s gives 119500 ms. A player already at
                        // 117000 ms is within 5000 ms, so it skips the seek and goes straight to
                        // onSeekComplete.
                        int start = Math.max(0, ((int) TimeUnit.MILLISECONDS.convert(bookmarkPosition, TimeUnit.SECONDS)) - 500);
                        if (!isLiveOrUnknownDuration() && Math.abs(start - mediaPlayer.getCurrentPosition()) >= 5000) {
                            mediaPlayer.seekTo(start);
                            return;
                        }
                        onSeekComplete(mediaPlayer);
                        return;
                    } else {
                        setPlaybackSource(currentEpisode);
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Reached from any state other than LOADED or PAUSED, or when isReadyToPlay() is false.
        StitcherLogger.e(TAG, "*** startPlaying(): NON SEQUITUR sPlayerState = " + playerState);
    }

    private void stopPlayback() {
        pausePlayback2("STOP");
    }

    /**
     * Only skippable episodes, or none at all, can be skipped. The segment is closed with SKIP,
     * and the step to the next episode is forced even with continuous play off, with an ad check
     * first.
     */
    private void skipEpisode() {
        if (currentEpisode == null || currentEpisode.isSkippable()) {
            updateSegmentAndPostUsage("SKIP");
            nextEpisodeAsyncWithAdInsertion2(true);
        }
    }

    /**
     * Handles NEXT_EPISODE. It pauses the current episode, saving the segment without usage. If
     * bufferHelper.aI() is true it clears that with m(false), stops and broadcasts
     * SLEEP_TIMER_DONE. Otherwise it walks forward, skipping entries without a local file when
     * appSettings.c() is true and entries failing isNextAuthorizedEpisode, and resumes the first
     * match.
     */
    private void nextEpisode2() {
        synchronized (this) {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "nextEpisode()");
            }
            pausePlayback2(null);
            artworkPending = false;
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
            while (true) {
                Episode next = connectivityChecker.getEpisodeAt(playlistIndex + 1);
                if (next == null) {
                    break;
                }
                // The index moves past each rejected entry, so it already points at the candidate
                // when resumePlayback runs. It is restored only when the walk reaches the end,
                // just before finishPlayback.
                playlistIndex++;
                if (!appSettings.c() || hasLocalFile(next)) {
                    if (isNextAuthorizedEpisode(next)) {
                        resumePlayback(next);
                        return;
                    }
                }
            }
            playlistIndex = originalPlaylistIndex;
            finishPlayback();
        }
    }

    /**
     * Looks ahead of playlistIndex without moving it and finds the first episode passing
     * isNextAuthorizedEpisode, or null at the end. Unlike nextEpisode2 it ignores the local-file
     * rule. It supplies the downloader's next target and the ad request's later episode.
     */
    private static Episode findNextPlayableEpisode() {
        synchronized (PlaybackService.class) {
            int next_index = playlistIndex;
            Episode next;
            do {
                next_index++;
                next = connectivityChecker.getEpisodeAt(next_index);
                if (isNextAuthorizedEpisode(next)) {
                    return next;
                }
            } while (next != null);
            return null;
        }
    }

    /**
     * Gives 0 when the id is last in the filtered list, missing, filtered out, or when an error
     * occurs. Building the list also stores a new playlist id.
     */
    public static long getNextEpisodeId(long currentEpisodeId) {
        long nextEpisodeId = 0;
        try {
            List<Episode> episodeList = getPlaylist(currentEpisodeId);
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
        return Episode.indexOf(Long.valueOf(episodeId), connectivityChecker.getAllEpisodes());
    }

    /**
     * force turns notifications on first. Codes 12 and 13 then refresh the notification and the
     * media-session metadata after delay ms.
     */
    private static void updateNotificationAsync2(int delay, boolean force) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** updateNotificationAsync(): delay = " + delay + " : force = " + force);
        }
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

    /**
     * Copies a subset of the now-playing extras into WIDGET_HAS_NEW_DATA and sends it with
     * sendBroadcast, unlike the local broadcasts used elsewhere. Missing values fall back to their
     * defaults (percent 100, live false, index 0).
     */
    private void broadcastWidgetUpdate(Intent broadcastIntent) {
        try {
            Intent intent = new Intent("WIDGET_HAS_NEW_DATA");
            intent.putExtra("widgetAction", broadcastIntent.getAction());
            intent.putExtra("playbackStatus", (Serializable) broadcastIntent.getSerializableExtra("playbackStatus"));
            intent.putExtra("albumArt", broadcastIntent.getStringExtra("albumArt"));
            intent.putExtra("live", broadcastIntent.getBooleanExtra("live", false));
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

    /**
     * Every state change goes through this method under the class lock, the same lock the static
     * state readers take.
     */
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

    /**
     * Only live streams arm code 5. If buffering does not end within 30 seconds the player is
     * stopped; BUFFERING_END and play() cancel it.
     */
    private void resetAdTimeout() {
        cancelAdTimeout();
        if (isLive) {
            messageHandler.sendEmptyMessageDelayed(5, 30000L);
        }
    }

    /**
     * Code 1 makes the running download compare its byte counts. reportProgress queues it again
     * while bytes keep arriving.
     */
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

    /**
     * A thread counts as running only if it exists, is alive and has no stop request. An aborted
     * thread still blocked in a read therefore counts as not running.
     */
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

    /**
     * Only sets the stop flag; the thread sees it on its next pass through the copy loop.
     */
    private static void stopAudioDownload2() {
        if (AppConfig.VERBOSE) {
            StitcherLogger.d(TAG, ">> stopAudioDownload()");
        }
        synchronized (AudioDownloader.class) {
            if (isAudioDownloadRunning()) {
                audioDownloadThread.abort();
            }
        }
    }

    /**
     * Moves position and segment start together and saves the position, so time before a seek is
     * not counted into the new segment.
     */
    private void updateSegmentAbsoluteOffset2(int startTime) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "updateSegmentAbsoluteOffset(): offset = " + startTime);
        }
        lastRealTimePosition = startTime;
        bookmarkPosition = startTime;
        saveSegmentPosition((String) null);
    }

    /**
     * Queues code 11 after 123 ms; a null intent becomes NOW_PLAYING_INFO in
     * broadcastNowPlayingInfo.
     */
    private static void postIntentMessage(Intent updateIntent) {
        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(11, updateIntent), 123L);
    }

    /**
     * Posts one usage record to PostService unless no episode is loaded or isFeedAvailable() is
     * true. stopTime is the live tick count for live streams and the saved position otherwise.
     */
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
            intent.putExtra("startTime", bookmarkPosition);
            intent.putExtra("stopTime", currentEpisode.isLive() ? liveTimeSeconds : currentEpisode.getDownloadState());
            if (currentEpisode.hasNewsItemId()) {
                intent.putExtra("newsid", currentEpisode.getNewsItemId());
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

    /**
     * Copies lastRealTimePosition into the episode's saved position and persists it for non-ads,
     * except for live streams or after heard status changed elsewhere. The action is posted even
     * when saving was skipped. The result is the position for on-demand episodes and 0 for live or
     * no episode.
     */
    private int saveSegmentPosition(String action) {
        if (currentEpisode != null) {
            if (!wasHeardStatusChanged && !currentEpisode.isLive()) {
                currentEpisode.setDownloadState(lastRealTimePosition);
                if (!currentEpisode.isAd()) {
                    connectivityChecker.saveEpisode(currentEpisode);
                }
            }
            if (action != null) {
                postUsageAction(action);
            }
            if (!currentEpisode.isLive()) {
                return lastRealTimePosition;
            }
        }
        return 0;
    }

    /**
     * Every now-playing broadcast also updates the widget and queues a notification and metadata
     * refresh without forcing notifications on.
     */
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

    /**
     * Accepts a percent only while buffering is incomplete, and only if it is exactly 100 or more
     * than 5 points above the stored value. From 40, a report of 45 is dropped and 46 kept, and
     * any drop is ignored. Both the player and the download thread call it, hence the class lock.
     */
    private static boolean updateBufferedPercent(int percent) {
        synchronized (PlaybackService.class) {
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

    /**
     * Queues code 16 with the position in arg1; case 16 in handleMessage calls seekTo with it.
     */
    private void postPlaybackStatus(int status) {
        messageHandler.a(messageHandler.obtainMessage(16, status, 0));
    }

    /**
     * Loads an episode into a new player. It clears buffering, makes the player, resets retry and
     * ad state for a changed source, and saves the ids. It then restores the clamped offset, sets
     * the cached, buffer and live fields, and starts loading. Any failure, including a missing URL
     * with no local file, goes to errorAsync.
     */
    private void setPlaybackSource(Episode episode) {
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
            if (isDifferentEpisode) {
                wasHeardStatusChanged = false;
            }
            // Retries and the ad check reset for a different episode, a changed URL or local file,
            // or after a stop left retries at -1. A retry of the same unchanged source keeps
            // counting.
            if (currentEpisodeRetries < 0 || isDifferentEpisode || !TextUtils.equals(currentEpisode.getUrl(), episode.getUrl()) || !TextUtils.equals(currentEpisode.getLocalFile(), episode.getLocalFile())) {
                currentEpisodeRetries = 0;
                adCartCheckPosition = -1;
                connectivityChecker.resetEpisode(episode);
            }
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "setPlaybackSource()----------> isDifferentEpisode = " + isDifferentEpisode + " : sWasHeardStatusChanged = " + wasHeardStatusChanged + " : sCurrentEpisodeRetries = " + currentEpisodeRetries);
            }
            currentEpisode = episode;
            // Ads are never remembered as the last played episode or feed.
            if (!currentEpisode.isAd()) {
                saveCurrentEpisodeId(currentEpisode.getId());
                saveCurrentFeedId(currentEpisode.getFeedId());
            }

            // Heard status and direction are taken from the stored copy, so the store's values win
            // over those of the passed instance.
            Episode storedEpisode = connectivityChecker.getEpisode(currentEpisode.getId());
            if (storedEpisode != null) {
                currentEpisode.setHeardStatus(storedEpisode.getHeardStatus());
                currentEpisode.setHeardDirection(storedEpisode.getHeardDirection());
            }

            // The saved offset is clamped to the clip. With start 60 and duration 1800, a saved 10
            // becomes 60 and a saved 2000 becomes 1860.
            updateSegmentAbsoluteOffset2(clamp(currentEpisode.getStartTime(), currentEpisode.getDownloadState(), currentEpisode.getStartTime() + currentEpisode.getDuration()));
            currentEpisodeIsCached = hasLocalFile(currentEpisode);
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "setPlaybackSource()----------> NEW SEGMENT start = " + bookmarkPosition + " : LIVE TIME seconds = " + liveTimeSeconds + " : sCurrentEpisodeIsCached = " + currentEpisodeIsCached);
            }
            bufferingPercent = currentEpisodeIsCached ? 100 : 0;
            bufferComplete = bufferingPercent >= 100;
            isBuffering = false;
            isLive = currentEpisode.isLive();
            liveTimeSeconds = 0;
            if (currentEpisodeIsCached || !TextUtils.isEmpty(currentEpisode.getUrl())) {
                if (isLoadOnly) {
                    isLoadOnly = false;
                    postIntentMessage((Intent) null);
                } else {
                    startLoading2();
                }
                // The ad cart manager is told of the change after loading has begun, or after the
                // load-only refresh.
                adCartManager.onSourceChanged();
                return;
            }
            throw new RuntimeException("URL is missing for episode " + currentEpisode.getId() + " of feed " + currentEpisode.getFeedId());
        } catch (Exception e) {
            StitcherLogger.breadcrumb(TAG, "setPlaybackSource(): episode = " + episode, e);
            errorAsync();
        }
    }

    /**
     * Closes the running segment. It saves the position; with an action it reports the seconds
     * since bookmarkPosition through bufferHelper.d and starts a new segment at the saved
     * position. It then works out heard status from how far the saved position is into the clip.
     * isFeedAvailable() true, or no episode, skips all of it.
     */
    private void updateSegmentAndPostUsage(String action) {
        if (currentEpisode != null && !currentEpisode.isFeedAvailable()) {
            int position = saveSegmentPosition(action);
            if (action != null) {
                int segmentTime = position;
                if (currentEpisode != null) {
                    if (currentEpisode.isLive()) {
                        segmentTime = liveTimeSeconds;
                    }
                }
                // A segment from 100 to 400 reports 300 seconds; a negative span reports 0.
                int seconds = Math.max(0, segmentTime - bookmarkPosition);
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "updateSegmentAndPostUsage()--> ADD METRICS start = " + bookmarkPosition + " : position = " + position + " : seconds = " + seconds);
                }
                bufferHelper.d(seconds);
                liveTimeSeconds = 0;
                bookmarkPosition = position;
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "updateSegmentAndPostUsage()--> NEW SEGMENT start = " + bookmarkPosition + " : LIVE TIME seconds = " + liveTimeSeconds);
                }
            }
            if (!wasHeardStatusChanged && !currentEpisode.isLive() && !currentEpisode.isAd()) {
                int segmentEnd = currentEpisode.getDownloadState();
                int start = currentEpisode.getStartTime();
                if (start < 0) {
                    start = 0;
                }
                int duration = currentEpisode.getDuration();
                // Integer percent of the clip heard: start 0, saved 1620 and duration 1800 give
                // 90. A duration of 0 gives 0 rather than dividing.
                int heardPercent = duration == 0 ? 0 : (segmentEnd - start) * 100 / duration;
                int heardStatus = 0;
                // under 15 seconds heard no bookmark is kept; 90 percent counts as fully heard
                if (segmentEnd < 15 || heardPercent >= 90) {
                    if (heardPercent >= 90) {
                        heardStatus = 2;
                        connectivityChecker.setHeardStatus(currentEpisode, heardStatus);
                    }
                } else {
                    // A status of 2 is kept; otherwise it becomes 1. ADD_BOOKMARK is posted either
                    // way. When neither rule applies, the broadcast carries status 0.
                    if (currentEpisode.getHeardStatus() != 2) {
                        connectivityChecker.setHeardStatus(currentEpisode, 1);
                        heardStatus = 1;
                    }
                    postUsageAction("ADD_BOOKMARK");
                }
                Podcast podcast = connectivityChecker.getFeed(currentEpisode.getFeedId());
                int feedHeardStatus = podcast != null ? connectivityChecker.getFeedHeardStatus(podcast) : 0;
                broadcastHeardStatus(currentEpisode.getId(), heardStatus);
                if (podcast != null) {
                    broadcastFeedHeardStatus(currentEpisode.getFeedId(), feedHeardStatus);
                }
            }
        }
    }


    /**
     * True when nothing is in progress: always in INITIALIZED, FINISHED, IDLE and ERROR, and in
     * other states only when there is no player or no episode.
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

    /**
     * Runs on the handler from code 16, and from skipBack and skipForward; seekPosition is seconds
     * into the clip. It needs a ready player and audio focus, and refuses during loading.
     */
    private void seekTo(int seekPosition) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "seekTo() ... PlayerState: " + playerState);
        }
        if (PlayerState.LOADING.equals(playerState) || PlayerState.LOADER.equals(playerState)) {
            // During loading the UI is sent the saved position back and told that seeking is off.
            StitcherApp.broadcast(new Intent("TIME_UPDATE").putExtra("time", currentEpisode.getDownloadState()));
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
            // The running segment is closed first, with usage only while playing, and then
            // position and segment start jump to the target.
            updateSegmentAndPostUsage(isStartedWithEpisode() ? "PLAY_PAUSE_TOGGLE" : null);
            // The absolute offset is the episode start time (none is -1, read as 0) plus the
            // requested position within the episode.
            updateSegmentAbsoluteOffset2(Math.max(0, currentEpisode.getStartTime()) + clamp(0, seekPosition, currentEpisode.getDuration()));
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "seekTo()---------------------> NEW SEGMENT start = " + bookmarkPosition + " : LIVE TIME seconds = " + liveTimeSeconds);
            }
            Episode episodeAtIndex = connectivityChecker.getEpisodeAt(playlistIndex);
            // Normally the current player seeks. When the playlist's copy of this episode now has
            // a local file the loaded copy is not using, that copy is reloaded at the target
            // instead, which switches playback to the file.
            if (episodeAtIndex == null || episodeAtIndex.getId() != currentEpisode.getId() || currentEpisodeIsCached || !hasLocalFile(episodeAtIndex)) {
                if (isUnknownDuration) {
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "seekTo()---------------------> SEEK-TO DISABLED because UNKNOWN DURATION");
                    }
                    startUpdateTimer();
                    broadcastSeekDisabled();
                } else if (isSeekable()) {
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "seekTo isSeekable...");
                    }
                    // The seek is marked in progress with the watchdog armed, and onSeekComplete
                    // later restarts playing.
                    isSeeking = true;
                    startWatchdogTimer2();
                    sendBufferEvent(true);
                    mediaPlayer.seekTo((int) TimeUnit.MILLISECONDS.convert((long) bookmarkPosition, TimeUnit.SECONDS));
                } else {
                    // A source that cannot be seeked, such as an erroring one, is reloaded at the
                    // new offset.
                    resumePlayback(currentEpisode);
                }
            } else {
                // The playlist holds an updated copy of the current episode with a local file: reload it at the new offset
                episodeAtIndex.setDownloadState(episodeAtIndex.getStartTime() + clamp(0, seekPosition, episodeAtIndex.getDuration()));
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "seekTo()---------------------> SEEK-TO DETECTED UPDATED CURRENT EPISODE : RELOADING at offset = " + episodeAtIndex.getDownloadState() + " : name = " + episodeAtIndex.getTitle());
                }
                setPlaybackSource(episodeAtIndex);
            }
            // After any accepted seek the downloader is asked about the current episode again.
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

    /**
     * Starts or continues an episode once focus is held. An episode that needs authorization is
     * loaded after either a skip request or an auth prompt; the same id reloads at the current or
     * cast offset; any other episode goes through the audio-notice path. Without focus it queues
     * code 14.
     */
    private void resumePlayback(Episode episode) {
        if (episode == null) {
            return;
        }
        if (requestAudioFocus()) {
            boolean isAuthRequired = isAuthRequired(episode);
            // Compares identity, not ids. A different instance of the loaded episode falls through
            // and is reloaded, so its changed fields take effect.
            boolean isSameInstance = !isAuthRequired && episode == currentEpisode;
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "resumePlayback()-------------> sPlayerState = " + playerState + " : isAuthRequired = " + isAuthRequired + " : isSameInstance = " + isSameInstance + " : sAudioFocusResumePlayback = " + isPlaybackPending + " : sIsSeeking = " + isSeeking + " : sIsBuffering = " + isBuffering + " : feed = " + episode.getFeedName());
            }
            if (isSameInstance) {
                switch (playerState) {
                    case LOADED:
                    case PAUSED:
                        startPlayingAsync2();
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
            // isSeeking is raised here so the notice's completion and onSeekComplete carry the
            // load through.
            isSeeking = true;
            if (isAuthRequired) {
                Intent promptAuthenticationIntent;
                // When appSettings.aa() is true no prompt is shown and the next episode is
                // requested; both branches still load this episode below.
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
                setPlaybackSource(episode);
                return;
            } else if (currentEpisode != null && currentEpisode.getId() == episode.getId()) {
                // The loaded copy's saved position carries over to the new instance, and a
                // positive position from the cast device overrides it.
                episode.setDownloadState(currentEpisode.getDownloadState());
                if (CastManager.isConnected()) {
                    CastPlayer castPlayer = castManager.getCastPlayer();
                    if (castPlayer != null && castPlayer.getPlayingEpisodeId() == episode.getId()) {
                        int offsetSeconds = (int) TimeUnit.SECONDS.convert(castPlayer.getCurrentPosition(), TimeUnit.MILLISECONDS);
                        if (offsetSeconds > 0) {
                            if (AppConfig.DEBUG) {
                                StitcherLogger.i(TAG, "resumePlayback(): UPDATING EPISODE OFFSET to match current remote offset = " + offsetSeconds);
                            }
                            episode.setDownloadState(offsetSeconds);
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
            errorAsync();
        }
    }

    /**
     * A missing player or episode, or an erroring episode, falls through to false.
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

    public static PlaybackStatus2 getPlaybackStatus() {
        PlaybackStatus2 status;
        synchronized(PlaybackService.class) {
            PlaybackService service = getInstance();
            if (service == null) {
                status = PlaybackStatus2.NO_FEED_LOADED;
            } else {
                status = service.computePlaybackStatus();
            }
        }
        return status;
    }

    /**
     * getPlaylist runs only to store a new playlist id; its list is discarded. Playback then stops
     * fully and starts at the new index with reload forced.
     */
    private void switchToIndex(int index) {
        getPlaylist(connectivityChecker.getFeedId());
        pausePlayback2("STOP");
        playlistIndex = index;
        play(true);
    }

    private static void saveCurrentEpisodeId(long id) {
        // commit() writes synchronously, so getCurrentEpisodeId sees the new value at once.
        StitcherApp.getAppContext().getSharedPreferences("StitcherPrefs", 0).edit().putLong("currently_playing_episode_id", id).commit();
    }

    /**
     * False for null, for episodes that need authorization, and for heard status 2 when
     * bufferHelper.C() is true; true otherwise.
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
        } else if (!bufferHelper.C() || episode.getHeardStatus() != 2) {
            return true;
        } else if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "isNextAuthorizedEpisode(): SKIPPING episode because isPlayNewOnly and HEARD : episode = " + episode);
        }
        return isAuthorized;
    }

    public static long getCurrentFeedId() {
        try {
            // -1 when nothing was saved, 0 when reading fails.
            return StitcherApp.getAppContext().getSharedPreferences("StitcherPrefs", 0).getLong("currently_playing_feed_id", -1);
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
            return 0;
        }
    }

    /**
     * Unlike switchToIndex there is no stop first; play(true) keeps an in-progress load, or
     * otherwise starts from a new player.
     */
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
            // Premium episodes need authorization when locked, or when the state from
            // bufferHelper.u() is not ACTIVE; non-premium episodes never do. The non-short-circuit
            // & evaluates both sides.
            return episode.isPremium() & (episode.isSubscriptionLocked() || !SortOptions.SubscriptionState.ACTIVE.equals(bufferHelper.u()));
        } else {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "isAuthRequired(): ERROR episode is NULL : episode = " + episode);
            }
            return false;
        }
    }

    public static long getCurrentEpisodeId() {
        try {
            return StitcherApp.getAppContext().getSharedPreferences("StitcherPrefs", 0).getLong("currently_playing_episode_id", -1);
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
            return 0;
        }
    }

    /**
     * The requested index is passed through getValidIndex before use.
     */
    private void selectIndex(int index) {
        synchronized(PlaybackService.this) {
            isRecoPlaylist = false;
            playlistIndex = connectivityChecker.getValidIndex(index);
        }
    }

    private void selectEpisodeById(long episodeId) {
        synchronized(PlaybackService.this) {
            isRecoPlaylist = false;
            playlistIndex = connectivityChecker.indexOfEpisode(episodeId);
        }
    }

    /**
     * Last step for a new episode. With a notice already playing only the target changes; null
     * finishes playback; an episode with no error and no local file is skipped when
     * appSettings.e() is false. Casting, buffering, erroring, unheard episodes or ones under 15
     * seconds past their start load directly. Otherwise a resuming notice plays first, for example
     * for start 0, saved 300, status 1.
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
            broadcastSkippingEpisode();
            nextEpisodeAsync(true);
        } else if (CastManager.isConnected() || isBuffering || episode.hasError() || episode.getHeardStatus() == 0 || episode.getDownloadState() - episode.getStartTime() < 15) {
            setPlaybackSource(episode);
        } else {
            playAudioNotice2(R.raw.notice_resuming, episode);
        }
    }

    /**
     * Runs from code 4. It acts only in FINISHED or ERROR with an episode loaded; a missing
     * episode falls through to the log line. It chooses between retrying the source, giving up on
     * it, and advancing after a normal end.
     */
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
                        setPlayerState2(PlayerState.ERROR);
                    }
                    cancelPendingTimeUpdate();
                    stopWatchdogTimers2();
                    dispatchMessages();
                    // The position is kept between the segment start and the clip end; with end
                    // 1860 a position of 1900 becomes 1860.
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
                    // The count is compared before it is incremented. A regular episode retries
                    // after completions 1 to 4 and gives up on the fifth; a live stream allows 9.
                    currentEpisodeRetries = retries + 1;
                    isAutoRetryEnabled = (retries < maxRetries) & retryEnabled;
                    wasIncomplete |= isLive;
                    wasIncomplete |= PlayerState.ERROR.equals(playerState);
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "onCompletionImpl(): ON COMPLETION episode endpoint = " + endpoint + " : real time position = " + realTimePosition + " : segment offset = " + segmentOffset + " : sWasIncomplete = " + wasIncomplete + " : sIsAutoRetryEnabled = " + isAutoRetryEnabled + " : sCurrentEpisodeRetries = " + currentEpisodeRetries + " : sWasLive = " + isLive);
                    }
                    updateSegmentAndPostUsage("PLAY_PAUSE_TOGGLE");
                    endBuffering();
                    releaseMediaPlayer2();
                    setPlayerState2(PlayerState.FINISHED);
                    if (wasIncomplete && isAutoRetryEnabled) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "onCompletionImpl()-----------> RETRYING LAST EPISODE : sCurrentEpisodeRetries = " + currentEpisodeRetries);
                        }
                        // A retry reloads through resolveEpisode without force, which normally
                        // returns the loaded episode and so replays the same source.
                        setPlaybackSource(resolveEpisode(connectivityChecker.getEpisodeAt(playlistIndex), false));
                        return;
                    }
                    if (wasIncomplete) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "onCompletionImpl()-----------> RETRYING LAST EPISODE : GIVING UP");
                        }
                        // Giving up removes the episode from the store, plays the error notice,
                        // resets the retry state and reports a content error. Playback does not
                        // move on.
                        connectivityChecker.removeEpisode(currentEpisode);
                        onSourceError();
                        resetRetryState();
                        updateNotification2();
                        long feedId;
                        if (currentEpisode.getFeed() == null) {
                            feedId = 0L;
                        } else {
                            feedId = currentEpisode.getFeed().getId();
                        }
                        PostService.ActionIntents.sendContentError(feedId, currentEpisode.getId());
                        return;
                    }
                    // A normal end clears the bookmark. An ad then goes straight to the next
                    // episode, while content first checks for an ad break.
                    clearBookmark();
                    if (playNext) {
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
                        nextEpisodeAsyncWithAdInsertion2(false);
                        return;
                    }
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "onCompletionImpl()-----------> CURRENT EPISODE ENDED : FINISHED because playNext = " + playNext);
                        return;
                    }
                    break;
                }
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
     * Entry point for PLAY and the play-from actions. It clears two bufferHelper flags through
     * r(false) and s(false), keeps an in-progress load (only cancelling its auto-stop) or else
     * makes a new player, then resolves and resumes the episode at playlistIndex. A null result
     * finishes playback.
     */
    private void play(boolean reloadCurrentEpisode) {
        boolean isBuffering = isSeekingOrLoading();
        boolean isPlaying = isStartedWithEpisode();
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** play( reloadCurrentEpisode = " + reloadCurrentEpisode + " ): isPlaying = " + isPlaying + " : isBuffering = " + isBuffering);
        }
        bufferHelper.r(false);
        bufferHelper.s(false);
        if (isBuffering) {
            cancelAdTimeout();
        } else {
            initializeMediaPlayer();
        }
        if (playlistIndex < 0) {
            playlistIndex = -1;
            nextEpisode2();
            return;
        }
        Episode toPlay = resolveEpisode(connectivityChecker.getEpisodeAt(playlistIndex), reloadCurrentEpisode);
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
     * True if either the name recorded through setCoverUrl or the local file name exists in the
     * directory from appSettings.K(); a null directory gives false.
     */
    private static boolean hasLocalFile(Episode episode) {
        boolean hasLocalFile = false;
        if (episode != null) {
            File audioDir = appSettings.K();
            if (audioDir != null && ((!TextUtils.isEmpty(episode.getCoverUrl()) && new File(audioDir, episode.getCoverUrl()).exists()) || (!TextUtils.isEmpty(episode.getLocalFile()) && new File(audioDir, episode.getLocalFile()).exists()))) {
                hasLocalFile = true;
            }
        }
        return hasLocalFile;
    }

    /**
     * Resets the ad cart, then broadcasts PAUSE when bufferHelper.l() is false and the call is not
     * forced, and NEXT_EPISODE otherwise. Both actions are in localReceiver's list.
     */
    private static void nextEpisodeAsync(boolean forceContinuousPlay) {
        synchronized (PlaybackService.class) {
            adCartManager.reset();
            if (!forceContinuousPlay && !bufferHelper.l()) {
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
     * True when the running download is for this episode. onBufferingUpdate then ignores the
     * player's percent, because the downloader reports its own.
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
     * Never downloads while a cast session is connected. Otherwise code 6 with the episode is
     * queued after 2345 ms.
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
        broadcastNowPlayingInfo(new Intent(action));
    }

    /**
     * Runs from code 6. It downloads the given episode, keeps a download already in progress, or
     * prefetches the next playable one. isCellular is the negation of appSettings.i(), and
     * isSkipping adds that bufferHelper.h() is false.
     */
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
                boolean isSkipping = isCellular && !bufferHelper.h();
                // The download branch takes any episode other than the loaded one, or the loaded
                // one when isSkipping is false and it is not buffered, local, erroring or an ad.
                if (!isCurrent || (!isSkipping && !isCurrentEpisodeBuffered && episode != null && !hasLocalFile(episode) && !episode.hasError() && !episode.isAd())) {
                    if (isAudioDownloadRunning()) {
                        // A running download of this episode or of the next playable one is left
                        // alone.
                        if ((episode != null && episode.getId() == audioDownloadThread.episode.getId()) || (nextEpisodeToPlay != null && nextEpisodeToPlay.getId() == audioDownloadThread.episode.getId())) {
                            if (AppConfig.DEBUG_DOWNLOADS) {
                                logEpisodeInfo(episode, ">> CONTINUING AUDIO FILE");
                            }
                            return;
                        }
                        if (AppConfig.DEBUG_DOWNLOADS) {
                            logEpisodeInfo(episode, ">> STOPPING AUDIO FILE");
                        }
                        stopAudioDownload2();
                    }
                    Episode download = episode;
                    // A null request turns into the next playable episode, but only when
                    // isCellular is false.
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
                    // A stopped thread may still be blocked in a read; wait until it has exited
                    // before another one uses the temporary file.
                    if (audioDownloadThread != null && audioDownloadThread.isAlive()) {
                        // The request is queued again, after another 2345 ms each time, until the
                        // old thread has exited.
                        startAudioDownloadAsync(download);
                        return;
                    }
                    audioDownloadThread = new AudioDownloader(download);
                    audioDownloadThread.start();
                    return;
                }
                if (AppConfig.DEBUG_DOWNLOADS) {
                    logEpisodeInfo(episode, ">> SKIPPING AUDIO FILE" + (isSkipping ? " because MINIMIZE CELLULAR" : "") + " : isCurrentEpisodeBuffered = " + isCurrentEpisodeBuffered);
                }
                // When the requested episode is skipped, the next playable one is queued instead
                // unless isCellular, there is none, it is already local, erroring or an ad, or it
                // is the same episode.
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
     * Queues code 18 after 4 seconds while a cast session is connecting or the app started under
     * 10 seconds ago, and after 10 ms otherwise. It returns false only when onCreate has not yet
     * built the handler.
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


    /**
     * Queues code 19 (release focus, pause, new player) and a notification refresh. It returns
     * false on both paths.
     */
    public static boolean pausePlaybackAsync2() {
        if (messageHandler == null) {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "*** pausePlaybackAsync(): ERROR sPlaybackHandler = null");
            }
            return false;
        }
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** pausePlaybackAsync()");
        }
        messageHandler.a(19);
        messageHandler.a(12);
        return false;
    }

    public static String getCurrentPlaylistId() {
        return StitcherApp.getStringPreference("currently_playing_playlist_id", "");
    }

    /**
     * Plays a raw resource on a separate AudioPlayer with the same session id and then loads the
     * pending episode if isSeeking is still set. While casting no notice plays and the episode
     * loads at once under the same condition. A notice already playing is not replaced; only the
     * pending episode changes.
     */
    public void playAudioNotice2(int resId, final Episode nextEpisode) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "playAudioNotice( resId = " + resId + " )" +
                    ": sIsSeeking = " + isSeeking +
                    " : nextEpisode = " + nextEpisode);
        }
        if (CastManager.isCasting()) {
            if (isSeeking && nextEpisode != null) {
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "playAudioNotice calling setPlaybackSource...");
                }
                setPlaybackSource(nextEpisode);
            }
            return;
        }
        PlaybackService.nextEpisode = nextEpisode;
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer();
            try {
                audioPlayer.setAudioSessionId(randomId);
                AssetFileDescriptor descriptor = getResources().openRawResourceFd(resId);
                // The raw resource is read as a slice of the package file, given by the
                // descriptor's offset and length. The descriptor is closed whether or not setting
                // the source succeeds.
                long off = descriptor.getStartOffset();
                long end = descriptor.getLength();
                try {
                    audioPlayer.setDataSourceFile(descriptor.getFileDescriptor(), off, end);
                } finally {
                    descriptor.close();
                }
                audioPlayer.setListener(new PlayerControl.PlayerListener() {
                    @Override
                    public void onSeekComplete(com.pelvarel.app.PlayerControl mp) {
                    }
                    @Override
                    public void onBufferingUpdate(com.pelvarel.app.PlayerControl mp, int percent) {
                    }
                    @Override
                    public void onCompletion(com.pelvarel.app.PlayerControl mp, boolean isIntermediate) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "playAudioNotice() onCompletion(): sPlayerState = " + playerState);
                        }
                        try {
                            // The field is cleared before release, so a later notice can start
                            // even if release throws.
                            audioPlayer = null;
                            mp.release();
                        } catch (Exception e) {
                            StitcherLogger.e(TAG, "playAudioNotice() onCompletion(): EXCEPTION while sPlayerState = " + playerState, e);
                        } finally {
                            Episode nextEpisode = PlaybackService.nextEpisode;
                            PlaybackService.nextEpisode = null;
                            // isSeeking was raised by resumePlayback. A pause or focus loss in the
                            // meantime clears it, and then the episode is not loaded.
                            if (isSeeking && nextEpisode != null) {
                                setPlaybackSource(nextEpisode);
                            }
                        }
                    }
                    @Override
                    public void onPrepared(com.pelvarel.app.PlayerControl mp) {
                    }
                    @Override
                    public void onStateChanged(com.pelvarel.app.PlayerControl mp, boolean isPlaying) {
                    }
                    @Override
                    public boolean onInfo(com.pelvarel.app.PlayerControl mp, int what, int extra) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "playAudioNotice onInfo() - what: " + what + " extra: " + extra);
                        }
                        return false;
                    }
                    @Override
                    public boolean onError(com.pelvarel.app.PlayerControl mp, int what, int extra) {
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
                // Synchronous prepare, since the resource is local; any failure lands in the catch
                // below.
                audioPlayer.prepare();
                audioPlayer.start();
            } catch (Exception e) {
                StitcherLogger.e(TAG, "playAudioNotice(): EXCEPTION while sPlayerState = " + playerState, e);
                // On failure the notice player is freed and the pending episode still loads, so a
                // notice problem does not block playback.
                Episode pendingEpisode = PlaybackService.nextEpisode;
                PlaybackService.nextEpisode = null;
                if (audioPlayer != null) {
                    audioPlayer.release();
                    audioPlayer = null;
                }
                if (isSeeking && pendingEpisode != null) {
                    setPlaybackSource(pendingEpisode);
                }
            }
        }
    }

    /**
     * Called by the player after a seek, and directly by startPlaying2 when no seek is needed. It
     * acts only for the current player, in LOADED, STARTED or PAUSED, and only while isSeeking;
     * everything else is logged.
     */
    @Override
    public void onSeekComplete(final com.pelvarel.app.PlayerControl mp) {
        if (mp == null || mp != mediaPlayer) {
            StitcherLogger.e(TAG, "onSeekComplete(): NON SEQUITUR INVOCATION");
            return;
        }
        switch (playerState) {
            case LOADED:
            case STARTED:
            case PAUSED:
                if (isSeeking) {
                    stopWatchdogTimers2();
                    // Cached or erroring sources count as fully buffered once positioned.
                    if (currentEpisodeIsCached || currentEpisode.hasError()) {
                        bufferingPercent = 100;
                    }
                    bufferComplete = bufferingPercent >= 100;
                    endBuffering();
                    // If readiness was lost, for example appSettings.U() false with no cast, the
                    // player is left where it is without starting.
                    if (!isReadyToPlay()) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "onSeekComplete()-------------> before player is prepared");
                        }
                        return;
                    }
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "onSeekComplete()------------->" +
                                " episode start = " + currentEpisode.getStartTime() +
                                " : episode end = " + currentEpisode.getStopTime() +
                                " : episode offset = " + currentEpisode.getDownloadState() +
                                " : player offset = " + lastRealTimePosition);
                    }
                    if (isAuthPrompted) {
                        isAuthPrompted = false;
                        setPlayerState2(PlayerState.PAUSED);
                        postIntentMessage((Intent) null);
                        return;
                    }
                    // STARTED is set before code 9 actually starts the player, so
                    // startMediaPlaying2's readiness check passes. The last-played record, the
                    // speed update, the tick, the watchdog and the started broadcast follow.
                    setPlayerState2(PlayerState.STARTED);
                    connectivityChecker.setLastPlayedEpisode(currentEpisode);
                    postPlayerStateUpdate();
                    startMediaPlayingAsync2();
                    startUpdateTimer();
                    startWatchdogTimer2();
                    broadcastStarted();
                    return;
                }
                break;
        }
        StitcherLogger.e(TAG, "onSeekComplete(): NON SEQUITUR" +
                " sPlayerState = " + playerState +
                " : sIsSeeking = " + isSeeking);
    }

    /**
     * Accepted in every active state. An erroring episode forces 100; otherwise a running download
     * for the episode wins, and out-of-range values or any value after an incomplete completion
     * are dropped. An accepted rise is also passed on as BUFFERING_END.
     */
    @Override
    public void onBufferingUpdate(final com.pelvarel.app.PlayerControl mp, int percent) {
        if (mp == null || mp != mediaPlayer) {
            StitcherLogger.e(TAG, "onBufferingUpdate(): NON SEQUITUR INVOCATION");
            return;
        }
        switch (playerState) {
            case LOADED:
            case STARTED:
            case PAUSED:
            case STOPPED:
            case LOADING:
            case LOADER:
            case ERROR:
                // This local shadows the static field of the same name; the static is changed only
                // inside updateBufferedPercent.
                int bufferingPercent = 100;
                synchronized (AudioDownloader.class) {
                    if (currentEpisode == null || !currentEpisode.hasError()) {
                        if (isAudioFileFor(currentEpisode)) {
                            return;
                        }
                        if (percent < 0 || percent > 100 || wasIncomplete) {
                            return;
                        }
                        bufferingPercent = percent;
                    }
                }
                if (updateBufferedPercent(bufferingPercent)) {
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "onBufferingUpdate(): media player percent = " + percent + " : sBufferingPercent = " + PlaybackService.bufferingPercent);
                    }
                    onInfo(mediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                }
                return;
            default:
                StitcherLogger.e(TAG, "onBufferingUpdate(): NON SEQUITUR sPlayerState = " + playerState);
                return;
        }
    }

    /**
     * Maps a player completion onto FINISHED or ERROR, then queues code 4, where onCompletionImpl
     * decides between retrying, advancing and giving up. A completion while loading or loaded
     * becomes ERROR.
     */
    @Override
    public void onCompletion(final com.pelvarel.app.PlayerControl mp, boolean isIntermediate) {
        if (mp == null || mp != mediaPlayer) {
            StitcherLogger.e(TAG, "onCompletion(): NON SEQUITUR INVOCATION");
            return;
        }
        switch (playerState) {
            case PAUSED:
                autoStartPlayback = false;
                // falls through: a completion while paused is treated as a loading error
            case LOADED:
            case LOADING:
            case LOADER:
                StitcherLogger.breadcrumb(TAG, "onCompletion(): LOADING ERROR" +
                        " sPlayerState = " + playerState +
                        " : sWasLive = " + isLive +
                        " : sCurrentEpisode = " + currentEpisode);
                setPlayerState2(PlayerState.ERROR);
                break;
            case STARTED:
                int endpoint = currentEpisode == null ? 0 : currentEpisode.getStartTime()
                        + currentEpisode.getStatusCode();
                // A completion while STARTED counts as an error only when the watchdog shows a
                // stall far from the end. That means sLastWatchdogPosition is positive, equals
                // sLastRealTimePosition, and more than 15 seconds remain before
                // endpoint. Example: endpoint = 60 + 1800 = 1860. At position 1850
                // only 10 remain, so the state is FINISHED. Stalled at 900, 960 remain,
                // so the state is ERROR.
                if (currentEpisode == null || lastWatchdogPosition <= 0 ||
                        lastWatchdogPosition != lastRealTimePosition ||
                        endpoint - lastRealTimePosition <= 15) {
                    setPlayerState2(PlayerState.FINISHED);
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "onCompletion(): ON COMPLETION" +
                                " sPlayerState = " + playerState +
                                " : sLastWatchdogPosition = " + lastWatchdogPosition +
                                " : sLastRealTimePosition = " + lastRealTimePosition +
                                " : endpoint = " + endpoint +
                                " : sWasLive = " + isLive +
                                " : sCurrentEpisode = " + currentEpisode);
                    }
                    break;
                }
                setPlayerState2(PlayerState.ERROR);
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "onCompletion(): WATCHDOG ERROR because NO PROGRESS" +
                            " player state = " + playerState +
                            " : sLastWatchdogPosition = " + lastWatchdogPosition +
                            " : sLastRealTimePosition = " + lastRealTimePosition +
                            " : endpoint = " + endpoint +
                            " : sWasLive = " + isLive +
                            " : sCurrentEpisode = " + currentEpisode);
                }
                break;
            // An ERROR state set earlier, for example by onError, is kept and completed the same
            // way.
            case ERROR:
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "onCompletion(): ON COMPLETION" +
                            " sPlayerState = " + playerState +
                            " : sLastWatchdogPosition = " + lastWatchdogPosition +
                            " : sLastRealTimePosition = " + lastRealTimePosition +
                            " : sWasLive = " + isLive +
                            " : sCurrentEpisode = " + currentEpisode);
                }
                break;
            default:
                StitcherLogger.breadcrumb(TAG, "onCompletion(): NON SEQUITUR" +
                        " sPlayerState = " + playerState +
                        " : sWasLive = " + isLive +
                        " : sCurrentEpisode = " + currentEpisode);
                return;
        }
        cancelPendingTimeUpdate();
        stopWatchdogTimers2();
        boolean hasError = currentEpisode != null && currentEpisode.hasError();
        // Waits 3000 ms when the episode has an error or retries have already happened, and 999 ms
        // otherwise. arg1 carries isIntermediate as 1 or 0, which onCompletionImpl reads as
        // playNext.
        long delay = hasError || currentEpisodeRetries > 0 ? 3000L : 999L;
        messageHandler.a(messageHandler.obtainMessage(4, isIntermediate ? 1 : 0, 0, null), delay);
    }

    /**
     * Activates or deactivates the media session and registers or unregisters the legacy
     * media-button receiver to match; errors are only logged.
     */
    public void setMediaButtonEventReceiver2(boolean register) {
        try {
            if (AppConfig.DEBUG) {
                StitcherLogger.d(TAG, "*** setMediaButtonEventReceiver( enable = " + register + " )");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaSession != null) {
                mediaSession.setActive(register);
            }
            if (audioManager != null && mediaButtonComponent != null) {
                if (register) {
                    audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
                } else {
                    audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
                }
            }
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
    }

    /**
     * Errors from foreign players are swallowed by returning true. In active states the unknown,
     * server-died and progressive-playback codes set ERROR and return false. Any other code keeps
     * the state, sets hasPlaybackError and rearms the watchdog, so a player that never recovers is
     * caught as stalled.
     */
    @Override
    public boolean onError(final com.pelvarel.app.PlayerControl mp, int what, int extra) {
        if (mp == null || mp != mediaPlayer) {
            StitcherLogger.e(TAG, "onError(): NON SEQUITUR INVOCATION" +
                    " what = " + what +
                    " : extra = " + extra +
                    " : sPlayerState = " + playerState);
            return true;
        }
        switch (playerState) {
            case LOADED:
            case STARTED:
            case PAUSED:
            case STOPPED:
            case LOADING:
            case LOADER:
            case ERROR:
                StitcherLogger.breadcrumb(TAG, "onError(): what = " + what +
                        " : extra = " + extra +
                        " : sPlayerState = " + playerState +
                        " : sCurrentEpisode = " + currentEpisode);
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        setPlayerState2(PlayerState.ERROR);
                        return false;
                    default:
                        autoStartPlayback = false;
                        hasPlaybackError = true;
                        startWatchdogTimer2();
                        return true;
                }
            default:
                StitcherLogger.breadcrumb(TAG, "onError(): NON SEQUITUR" +
                        " what = " + what +
                        " : extra = " + extra +
                        " : sPlayerState = " + playerState +
                        " : sCurrentEpisode = " + currentEpisode);
                return true;
        }
    }

    /**
     * Accepted only in LOADER. It moves to LOADED, records the episode as previousEpisode for ad
     * requests, clears isSeeking, and queues the speed update and code 7, whose startPlaying2
     * raises isSeeking again.
     */
    @Override
    public void onPrepared(final com.pelvarel.app.PlayerControl mp) {
        if (mp == null || mp != mediaPlayer) {
            StitcherLogger.e(TAG, "onPrepared(): NON SEQUITUR INVOCATION");
            return;
        }
        switch (playerState) {
            case LOADER:
                setPlayerState2(PlayerState.LOADED);
                previousEpisode = currentEpisode;
                autoStartPlayback = !currentEpisode.isDeleted() && !CastManager.isCasting();
                isSeeking = false;
                postPlayerStateUpdate();
                handleEpisodePrepared();
                updateMediaSessionMetadata();
                return;
            default:
                StitcherLogger.e(TAG, "onPrepared(): NON SEQUITUR sPlayerState = " + playerState);
                return;
        }
    }

    /**
     * Follows the player's own play state. Playing while PAUSED or STOPPED triggers play(true);
     * not playing while STARTED becomes a full stop.
     */
    @Override
    public void onStateChanged(com.pelvarel.app.PlayerControl mp, boolean isPlaying) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "onPlayerStateChanged playing: "
                    + isPlaying + " -- PlayerState: " + playerState);
        }
        if (isPlaying && (playerState == PlayerState.PAUSED || playerState == PlayerState.STOPPED)) {
            play(true);
        } else if (!isPlaying && playerState == PlayerState.STARTED) {
            pausePlayback2("STOP");
        }
    }

    /**
     * No ads are inserted while casting. A ready ad cart pauses the episode and plays its ad
     * episode in place of the next one. After the ad, onCompletionImpl sees isAd and calls
     * nextEpisodeAsync directly, so the ad cart is not checked a second time.
     */
    public void nextEpisodeAsyncWithAdInsertion2(boolean force) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "nextEpisodeAsyncWithAdInsertion():" +
                    " isForceNext = " + force +
                    " : isAdCartReady = " + adCartManager.isAdCartReady() +
                    " isRemote: " + CastManager.isCasting());
        }
        if (CastManager.isCasting()) {
            nextEpisodeAsync(force);
            return;
        }
        if (adCartManager.isAdCartReady()) {
            pausePlayback2(null);
            adCartManager.startAdCart();
            setPlaybackSource(adCartManager.getAdEpisode());
        }
        else {
            // A non-negative sAdCartCheckPosition allows one ad cart request. After a request it
            // becomes -1, so this path requests at most once until the value is set non-negative
            // again. The step to the next episode waits for the answer (AD_CART_LOADED_OR_UNAVAILABLE).
            if (adCartCheckPosition >= 0) {
                if (checkForNewAdCart2(force)) {
                    adCartCheckPosition = -1;
                    pausePlayback2(null);
                    return;
                }
            }
            nextEpisodeAsync(force);
        }
    }

    /**
     * Tracks stalls during playback. BUFFERING_START counts only while playing and not already
     * buffering or seeking, and arms the live auto-stop and the watchdog. BUFFERING_END counts
     * only when isBuffering is set. The result says whether either event was taken.
     */
    @Override
    public boolean onInfo(final com.pelvarel.app.PlayerControl mp, int what, int extra) {
        if (mp == null || mp != mediaPlayer || !isActive()) {
            StitcherLogger.e(TAG, "onInfo(): NON SEQUITUR INVOCATION");
            return false;
        }
        boolean handled = false;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (isBuffering || isSeeking || !isPlaying()) {
                    break;
                }
                handled = true;
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "onInfo(): what = MEDIA_INFO_BUFFERING_START" +
                            " : extra = " + extra +
                            " : sIsBuffering = " + isBuffering +
                            " : sBufferingPercent = " + bufferingPercent +
                            " : sIsSeeking = " + isSeeking +
                            " : isPlaying() = " + isPlaying());
                }
                isBuffering = true;
                resetAdTimeout();
                startWatchdogTimer2();
                sendBufferEvent(true);
                updateMediaSessionMetadata();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (!isBuffering) {
                    break;
                }
                handled = true;
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "onInfo(): what = MEDIA_INFO_BUFFERING_END" +
                            " : extra = " + extra +
                            " : sIsBuffering = " + isBuffering +
                            " : sBufferingPercent = " + bufferingPercent +
                            " : sIsSeeking = " + isSeeking +
                            " : isPlaying() = " + isPlaying());
                }
                isBuffering = false;
                sendBufferEvent(false);
                cancelAdTimeout();
                break;
            default:
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(TAG, "onInfo(): what = " + what +
                            " : extra = " + extra +
                            " : sIsBuffering = " + isBuffering +
                            " : sBufferingPercent = " + bufferingPercent +
                            " : sIsSeeking = " + isSeeking +
                            " : isPlaying() = " + isPlaying());
                }
                break;
        }
        return handled;
    }

    /**
     * Asks adCartManager whether to request a cart and, if so, requests one with the station and
     * the episodes on each side of the break. The result tells the caller to wait rather than
     * advance.
     */
    public boolean checkForNewAdCart2(boolean force) {
        boolean availible = adCartManager.shouldRequestAdCart();
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "checkForNewAdCart():" +
                    " requestAdCart = " + availible +
                    " : sAdCartCheckPosition = " + adCartCheckPosition +
                    " : sLastRealTimePosition = " + lastRealTimePosition);
        }
        if (availible) {
            // A missing previous or next episode leaves its feed and episode ids at 0.
            long earlierFeedId = 0;
            long laterFeedId = 0;
            long earlierId = 0;
            long laterId = 0;
            Episode nextEpisode = findNextPlayableEpisode();
            if (previousEpisode != null) {
                earlierFeedId = previousEpisode.getFeedId();
                earlierId = previousEpisode.getId();
            }
            if (nextEpisode != null) {
                laterFeedId = nextEpisode.getFeedId();
                laterId = nextEpisode.getId();
            }
            com.pelvarel.services.AudioDownloader.loadAdCart(force,
                    false, false, stationId,
                    earlierFeedId, earlierId, laterFeedId, laterId);
        }
        return availible;
    }

    /**
     * Queues code 10, which runs updatePlaybackSpeed2.
     */
    public void postPlayerStateUpdate() {
        messageHandler.a(10);
    }

    /**
     * Every focus change is ignored while casting. GAIN restores full volume and resumes a
     * playback paused by a transient loss. LOSS pauses and releases focus and media buttons. A
     * transient loss pauses and remembers whether to resume; a duckable loss lowers the volume to
     * 20 percent when bufferHelper.k() is false and is otherwise treated as a transient loss.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            boolean isCasting = CastManager.isCasting();
            boolean hasFocus = appSettings.U();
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
                    if (isCasting) {
                        return;
                    }
                    appSettings.f(true);
                    updateNotificationAsync2(0, true);
                    if (isPlaybackPending)
                    {
                        try
                        {
                            // Inside try/finally, so the pending flag is cleared even if play
                            // throws.
                            play(false);
                        }
                        finally
                        {
                            isPlaybackPending = false;
                        }
                    }

                    if (mediaPlayer == null)
                    {
                        break;
                    }

                    mediaPlayer.setVolume(1.0f, 1.0f);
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
                    pausePlayback2("PAUSE");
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
                    if (!bufferHelper.k()) {
                        // Ducking cancels any pending resume; the next GAIN sets the volume back
                        // to 1.0.
                        isPlaybackPending = false;
                        if (isPlaying) {
                            mediaPlayer.setVolume(0.2f, 0.2f);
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
                        pausePlayback2("PAUSE");
                    }
                    isSeeking = false;
                    // A resume is remembered only if something was playing before the loss.
                    isPlaybackPending = isPlaying;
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
        // No binding is offered; the service is driven by started intents and broadcasts.
        return null;
    }


  /**
   * Turns media-session callbacks into the same local broadcasts the UI sends, so all control
   * flows through handleAction. Button intents are forwarded to MediaButtonReceiver, and previous
   * maps to a 30-second rewind. Id, search, URI and queue requests answer NO_RESULTS_ERROR; seek,
   * rewind, fast-forward, rating and custom commands are ignored.
   */
  private class MediaSessionCallbackImpl extends MediaSession.Callback {
    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
      try {
        String action = (mediaButtonIntent == null ? null : mediaButtonIntent.getAction());
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
          KeyEvent keyEvent =
              (KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
          if (keyEvent == null) {
            StitcherLogger.d(TAG, "*** MediaSession onMediaButtonEvent(): action = " + action
                + " : no key event extras");
            // Returns true even without a key event, so the session treats the event as handled.
            return true;
          }

          int keyCode = keyEvent.getKeyCode();
          int keyAction = keyEvent.getAction();
          if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "*** MediaSession onMediaButtonEvent(): action = " + action
                + " : keyCode = " + keyCode + " (" + KeyEvent.keyCodeToString(keyCode)
                + ") : keyAction = " + keyAction);
          }

          // The button intent is re-addressed to the app's own receiver component and broadcast.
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
      // An erroring episode is stopped rather than paused, matching the stop button in the error
      // notification.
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

  /**
   * Sets up everything the static helpers rely on, in order: instance, analytics session, state
   * reset, system services and singletons, the media session on API 21 and above, the handler, the
   * receivers, and then restoreLastPlayed, which loads the saved episode through
   * setPlaybackSource. Cast initialization comes last.
   */
  @Override
  public void onCreate() {
    if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onCreate ...");

    super.onCreate();

    instance = this;

    StitcherApp.setApplication(getApplication());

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

    audioManager = AudioManager.class.cast(StitcherApp.getContext().getSystemService(Context.AUDIO_SERVICE));

    mediaButtonComponent = new ComponentName(StitcherApp.getContext(), MediaButtonReceiver.class);

    if (VERSION.SDK_INT >= 21) {
      // The generated session id replaces the random one for every player created afterwards.
      randomId = audioManager.generateAudioSessionId();

      mediaSession = new MediaSession(StitcherApp.getContext(), PlaybackService.class.getName());
      MediaSessionCallbackImpl sessionCallback = new MediaSessionCallbackImpl();
      mediaSession.setCallback(sessionCallback);
    }

    // The handler runs on the main looper, so queued steps, player follow-ups and download results
    // are handled one at a time on the main thread.
    messageHandler = new do_(Looper.getMainLooper()) {
      @Override
      public void handleMessage(final Message msg) {
        // An exception in any step is logged and swallowed, so one failed step does not end the
        // service.
        try {
          switch (msg.what) {
            case 1:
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
              // Progress means the position moved since the snapshot. While LOADING with
              // bufferHelper.h() true and buffering incomplete, a change in percent also counts,
              // so a download going from 20 to 35 percent keeps the watchdog satisfied.
              final boolean hasBufferChanged =  (PlayerState.LOADING.equals(playerState) && bufferHelper.h() && !bufferComplete
                  && (lastWatchdogBufferingPercent != bufferingPercent));

              final boolean isHappy = hasTimeChanged | hasBufferChanged;

              if (AppConfig.DEBUG) StitcherLogger.d(TAG, "handleMessage( MESSAGE_WATCHDOG ): sLastWatchdogPosition = "+lastWatchdogPosition+" : sLastRealTimePosition = "+lastRealTimePosition+" : sLastWatchdogBufferingPercent = "+lastWatchdogBufferingPercent+" : sBufferingPercent = "+bufferingPercent+" : sBufferingCompleted = "+bufferComplete+" : sWasIncomplete = "+wasIncomplete+" : isHappy = "+isHappy+" : sPlayerState = "+playerState);

              if (isHappy) {
                // Progress: the position is saved, the watchdog rearmed and the incomplete mark
                // cleared.
                saveSegmentPosition(null);
                startWatchdogTimer2();
                wasIncomplete = false;
                break;
              }

              if (AppConfig.DEBUG) StitcherLogger.d(TAG, "handleMessage( MESSAGE_WATCHDOG ): WATCHDOG IS RESTARTING CURRENT EPISODE because the playback position has not changed");
              // No progress: ERROR makes the completion path below treat this as incomplete and
              // retry.
              setPlayerState2(PlayerState.ERROR);
            }
              // A stalled player is stopped the same way as a completed one.
            case 4:
            {
              if (AppConfig.DEBUG) StitcherLogger.d(TAG, "handleMessage( MESSAGE_COMPLETE ): STOPPING MEDIA PLAYER");
              // arg1 1 makes the finished episode advance to the next one.
              onCompletionImpl(msg.arg1 == 1);
              broadcastNowPlayingInfo(null);
              break;
            }

            case 5:
            {
              if (AppConfig.DEBUG) StitcherLogger.d(TAG, "handleMessage( MESSAGE_AUTOSTOP ): AUTO-STOPPING MEDIA PLAYER");
              // Auto-stop from resetAdTimeout acts only if the player is still active.
              if (isActive()) {
                stopPlayback();
              }
              break;
            }

            case 6:
              // startAudioDownload gets the episode carried in the message's obj.
              startAudioDownload(Episode.class.cast(msg.obj));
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
              // The intent, or null, comes from postIntentMessage.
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
              if (!isActive()) {
                restoreLastPlayed();
              }
              break;

            case 16:
              seekTo(msg.arg1);
              break;

            case 17:
              // Runs again every second.
              messageHandler.a(17, 1000L);
              updateTime();
              break;

            case 18:
            {
              // Switching to the cast device: remember whether anything was loading or playing,
              // and adopt the device's episode when CastPlayer.playlistIdsEqual() is true. Then
              // pause locally, switch to the remote player and reload if something was playing.
              final boolean wasPlaying = hasPendingEpisode();

              final long castedEpisodeId = castManager.getCurrentEpisodeId();
              boolean cancelPlay = false;

              if (castedEpisodeId != 0) {
                if (CastPlayer.playlistIdsEqual()) {
                  if (AppConfig.DEBUG) StitcherLogger.d(TAG, "MESSAGE_SWITCH_TO_REMOTE updating Current Episode ID to " + castedEpisodeId);

                  saveCurrentEpisodeId(castedEpisodeId);

                  if (AppConfig.DEBUG) StitcherLogger.d(TAG, "MESSAGE_SWITCH_TO_REMOTE calling setPlaylistForLastPlayed");
                  restoreLastPlayed();
                } else {
                  if (AppConfig.DEBUG) StitcherLogger.d(TAG, "MESSAGE_SWITCH_TO_REMOTE cancelling play due to different playlistIds");
                  // A cast device playing a different playlist keeps its own playback; nothing is
                  // restarted here.
                  cancelPlay = true;
                }
              }

              pausePlayback2("PLAY_PAUSE_TOGGLE");
              initializeMediaPlayer();

              if (!cancelPlay && (wasPlaying || mediaPlayer.isPlaying())) {
                if (AppConfig.DEBUG) StitcherLogger.d(TAG, "MESSAGE_SWITCH_TO_REMOTE switch to playing on cast...");
                startLoading2();
              }
              break;
            }

            case 19:
              // Code 19 from pausePlaybackAsync2: focus is released first, then playback pauses
              // and a new player replaces the old one.
              abandonAudioFocus();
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

    // Removes any player notification still showing before the receivers start.
    closeNotification();

    localReceiver.registerLocalReceiver();
    broadcastReceiver.registerBroadcastReceiver();

    restoreLastPlayed();

    castManager.initialize();

    if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onCreate done.");
  } // onCreate


  @Override
  public int onStartCommand(android.content.Intent intent, int flags, int startId) {
    return START_STICKY;
  } // onStartCommand

  /**
   * Teardown: stop the download, drop every queued message so no step runs against released
   * objects, release focus and the notification, drop the remote client and session, release the
   * locks, unregister the receivers, release the player, end analytics, and clear the instance.
   */
  @Override
  public void onDestroy() {
    if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onDestroy() ...");

    stopAudioDownload2();
    messageHandler.removeCallbacksAndMessages(null);
    abandonAudioFocus();
    closeNotification();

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
    instance = null;

    super.onDestroy();
    if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onDestroy() done.");
  } // onDestroy

  /**
   * An image failure clears artworkPending, so the next refresh may try again.
   */
  @Override
  public void onErrorResponse(VolleyError error) {
    if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onErrorResponse(): " + error.getLocalizedMessage());

    artworkPending = false;
  } // onErrorResponse

  /**
   * Applies only while a request is pending and the URL still matches the loaded episode's art, so
   * a late answer for an earlier episode is dropped. An immutable copy is stored on the episode,
   * and a refresh follows after 345 ms.
   */
  @Override
  public void onResponse(ImageContainer image, boolean isFresh) {
    if (artworkPending && currentEpisode != null && TextUtils.equals(currentEpisode.getAltFile(), image.getRequestUrl())) {
      artworkPending = false;
      Bitmap bitmap = image.getBitmap();
      currentEpisode.setBitmap(bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false));
      updateNotificationAsync2(345, false);
    }
  } // onResponse


    /**
     * Downloads one episode's audio into the directory from appSettings.K(), writing to a fixed
     * temporary name and renaming it to the final name only when the whole file has arrived.
     * Background thread that fetches one episode's audio, then under the class lock decides
     * whether to retry, move on to the next playable episode, or stop.
     */
  @SuppressWarnings("unused")
  private static final class AudioDownloader extends Thread {
    private static final String TAG = AudioDownloader.class.getSimpleName();

    /**
     * CONNECT_TIMEOUT and READ_TIMEOUT reach the connection through appSettings.a, not directly.
     */
    private static final long CONNECT_TIMEOUT =
        TimeUnit.MILLISECONDS.convert(33L, TimeUnit.SECONDS);
    private static final long READ_TIMEOUT = TimeUnit.MILLISECONDS.convert(123L, TimeUnit.SECONDS);
    /**
     * Static, so all download threads share one budget. run() spends one per FAILURE of the
     * current or next episode and refills it to 4 on success, on giving up, or when the chain
     * ends.
     */
    private static int retriesLeft = 4;

    public final Episode episode;
    /**
     * Set by abort. It is checked before and during copying, and isAudioDownloadRunning counts a
     * flagged thread as not running.
     */
    public boolean stopRequested;

    private HttpURLConnection connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * -1 until a response reports a size; also read by the IOException handler to judge free
     * space.
     */
    private long contentLength = -1;
    /**
     * bytesWritten is the count seen at the last reportProgress check and bytesProcessed the live
     * count; equal values at a check mean nothing arrived.
     */
    private long bytesWritten = 0;
    private long bytesProcessed = 0;
    File directory = null;
    /**
     * Every download writes to the same "((active.cache))" name, which is why startAudioDownload
     * waits for an old thread to exit.
     */
    File tempFile = null;
    File cacheFile = null;
    private DownloadService.DownloadResult downloadState = DownloadService.DownloadResult.NULL;
    /**
     * Ends up true only when a complete file has been renamed into place. It ends the loop and
     * decides SUCCESS.
     */
    private boolean isDownloading = false;

    public AudioDownloader(Episode episode) {
      super(AudioDownloader.class.getSimpleName());
      this.stopRequested = false;
      this.episode = episode;
    }


        /**
         * Fetches episode.getUrl() into cacheFile in the directory from appSettings.K(). It gives
         * CACHED if the file exists, NO_SPACE when free space would drop below 100 MiB, NULL for
         * missing inputs or a not-found response, SUCCESS for a complete file and FAILURE
         * otherwise.
         */
        private DownloadService.DownloadResult download(String filename) {
            String path = episode.getUrl();
            // Up to three attempts; each redirect uses one of them
            int retries = 3;
            // Only a redirect continues the loop: every other path returns or sets retries to 0.
            // At most two redirects are therefore followed after the first request.
            while (!isDownloading && retries-- > 0) {
                if (TextUtils.isEmpty(path) || TextUtils.isEmpty(filename)) {
                    return DownloadService.DownloadResult.NULL;
                }
                URL url = null;
                try {
                    url = new URL(path);
                } catch (MalformedURLException ex) {
                    if (AppConfig.DEBUG) {
                        StitcherLogger.e(TAG, ">>>> Malformed URL = \"" + path + "\"", ex);
                    }
                    return DownloadService.DownloadResult.FAILURE;
                }
                directory = appSettings.K();
                if (directory == null) {
                    return DownloadService.DownloadResult.FAILURE;
                }
                cacheFile = new File(directory, filename);
                if (cacheFile.exists()) {
                    return DownloadService.DownloadResult.CACHED;
                }
                long freeSpace = appSettings.Q();
                if (freeSpace < 104857600L) {
                    StitcherLogger.breadcrumb(TAG, "Insufficient Free Space Remaining", new RuntimeException(String.format("free space remaining = %,d bytes : url = %s", freeSpace, url)));
                    return DownloadService.DownloadResult.NO_SPACE;
                }
                // The temp name is fixed, so only one download can write at a time.
                tempFile = new File(directory, "((active.cache))");
                if (AppConfig.VERBOSE) {
                    StitcherLogger.d(TAG, ">>>> Downloading as \"" + filename + "\" from \"" + url + "\"");
                }
                try {
                    final byte[] buffer = new byte[65536];

                    // setFollowRedirects is a static switch for all HttpURLConnections. The 301
                    // and 302 branch below handles only redirects that reach it unfollowed.
                    HttpURLConnection.setFollowRedirects(true);

                    connection = HttpURLConnection.class.cast(url.openConnection());
                    int responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
                    if (connection != null) {
                        connection.setUseCaches(false);
                        connection.setDoInput(true);
                        connection.setDoOutput(false);
                        connection.setRequestProperty("Connection", "close");
                        connection.setRequestProperty("User-Agent", "PodcastApp/Android");
                        connection.setConnectTimeout(appSettings.a(CONNECT_TIMEOUT));
                        connection.setReadTimeout(appSettings.a(READ_TIMEOUT));

                        connection.connect();
                        // The input stream is opened before the response code is read, so a
                        // not-found response throws FileNotFoundException here and becomes NULL.
                        inputStream = connection.getInputStream();
                        responseCode = connection.getResponseCode();
                    }

                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK: {
                            outputStream = new FileOutputStream(tempFile);
                            if (AppConfig.VERBOSE) {
                                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                                    for (String s : header.getValue()) {
                                        StitcherLogger.d(TAG, ">>>>>> HEADER \"" + header.getKey() + "\" = \"" + s + "\"");
                                    }
                                }
                            }
                            bytesWritten = bytesProcessed = 0;
                            contentLength = connection.getContentLength();
                            if (AppConfig.VERBOSE) {
                                StitcherLogger.d(TAG, String.format(">>>>>> Expected file size is = %,d bytes", contentLength));
                            }
                            if (stopRequested) {
                                throw new Exception("Audio Download Thread Stop Requested");
                            }
                            // With a known size, the space left after the download must also stay
                            // above 100 MiB: 150 MiB free and a 60 MiB file leave 90 MiB, which
                            // gives NO_SPACE.
                            if (contentLength > 0) {
                                freeSpace = appSettings.Q();
                                long freeSpaceRemaining = freeSpace - contentLength;
                                if (freeSpaceRemaining < 104857600L) {
                                    StitcherLogger.breadcrumb(TAG, "Insufficient Free Space Remaining", new RuntimeException(String.format("free space remaining = %,d bytes : download size = %,d bytes : url = %s", freeSpace, contentLength, url)));
                                    return DownloadService.DownloadResult.NO_SPACE;
                                }
                            }
                            final long startTime = System.nanoTime();
                            for (int bytesCopied; (bytesCopied = inputStream.read(buffer)) != -1; ) {
                                if (stopRequested) {
                                    throw new Exception("Audio Download Thread Stop Requested");
                                }
                                bytesProcessed += bytesCopied;
                                outputStream.write(buffer, 0, bytesCopied);
                                if (contentLength > 0 && currentEpisode != null && currentEpisode.getId() == episode.getId()) {
                                    // Progress feeds the shared buffer percent only while this
                                    // episode is the loaded one; 30 MB of 60 MB reports 50.
                                    updateBufferedPercent((int) ((double) bytesProcessed / contentLength * 100));
                                }
                            }
                            if (AppConfig.VERBOSE) {
                                final double totalTimeSeconds = Math.max(1.0, (System.nanoTime() - startTime) / 1e9);
                                final long bytesProcessedPerSecond = (long) (bytesProcessed / totalTimeSeconds);
                                StitcherLogger.d(TAG, String.format(">>>>>> Total bytes processed = %,d bytes @ %,d bytes per second", bytesProcessed, bytesProcessedPerSecond));
                            }
                            if (contentLength < 0) {
                                // Size not reported: any received data counts as complete
                                isDownloading = (bytesProcessed > 0) ? true : false;
                            } else {
                                // A known size must match exactly, so a short read leaves the temp
                                // file to be deleted below.
                                isDownloading = (contentLength == bytesProcessed) ? true : false;
                            }
                            break;
                        }
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP: {
                            // Get redirect URL from header field in response
                            final String redirectUrl = connection.getHeaderField("Location");
                            if (AppConfig.VERBOSE) {
                                StitcherLogger.i(TAG, ">>>> Downloading REDIRECT code = " + responseCode);
                            }
                            // A Location equal to the current URL's path is treated as a loop. The
                            // IOException handler then gives FAILURE, or NO_SPACE when space is
                            // short.
                            if (url.getPath().equals(redirectUrl)) {
                                throw new IOException("RECURSIVE URL REDIRECTION DETECTED");
                            }
                            // A relative Location fails to parse on the next pass and gives
                            // FAILURE.
                            path = redirectUrl;
                            continue;
                        }
                        default: {
                            retries = 0;
                            if (AppConfig.VERBOSE) {
                                StitcherLogger.i(TAG, ">>>>>> Server response code " + responseCode + " from \"" + url + "\"");
                            }
                            break;
                        }
                    }
                } catch (FileNotFoundException ex) {
                    if (AppConfig.VERBOSE) {
                        logEpisodeInfo(episode, ">>>>>> Server says FiLE NOT FOUND");
                    }
                    // A not-found response gives NULL, which run() does not retry.
                    return DownloadService.DownloadResult.NULL;
                } catch (IOException ex) {
                    final long freeSpace2 = appSettings.Q();
                    StitcherLogger.breadcrumb(TAG, String.format("free space remaining = %,d bytes : url = %s", freeSpace2, url), ex);
                    // An I/O failure while space is short is reported as NO_SPACE: less than the
                    // known size, or under 1 MiB when the size is unknown.
                    if (contentLength > 0 && freeSpace2 < contentLength) {
                        return DownloadService.DownloadResult.NO_SPACE;
                    }
                    if (contentLength <= 0 && freeSpace2 < (1024 * 1024)) {
                        return DownloadService.DownloadResult.NO_SPACE;
                    }
                    retries = 0;
                } catch (Throwable ex) {
                    // Any other throwable, including the stop request thrown from the copy loop,
                    // ends the attempt as FAILURE.
                    if (stopRequested) {
                        if (AppConfig.VERBOSE) {
                            logEpisodeInfo(episode, ">>>>>> Canceled download");
                        }
                    } else if (AppConfig.VERBOSE) {
                        logEpisodeInfo(episode, ">>>>>> Exception while downloading");
                        StitcherLogger.e(TAG, ex);
                    }
                    retries = 0;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ex) {
                            if (AppConfig.VERBOSE) {
                                logEpisodeInfo(episode, ">>>>>> Exception while closing input stream");
                                StitcherLogger.e(TAG, ex);
                            }
                            isDownloading = false;
                        } finally {
                            inputStream = null;
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ex) {
                            if (AppConfig.VERBOSE) {
                                logEpisodeInfo(episode, ">>>>>> Exception while closing output stream");
                                StitcherLogger.e(TAG, ex);
                            }
                            isDownloading = false;
                        } finally {
                            outputStream = null;
                        }
                    }
                    disconnect();
                    // Keep the completed file, drop a partial one
                    if (isDownloading) {
                        isDownloading = tempFile.renameTo(cacheFile);
                    } else {
                        tempFile.delete();
                    }
                }
            }

            if (isDownloading) {
                return DownloadService.DownloadResult.SUCCESS;
            }
            return DownloadService.DownloadResult.FAILURE;
        }

        /**
         * Checks the stored copy of the episode: missing gives NULL, already local gives CACHED, 4
         * or more stored retries gives NULL. Otherwise it downloads under
         * UrlUtils.tempName(episode) and records the outcome on both the episode and the store:
         * the name for SUCCESS or CACHED, null for everything else.
         */
        private DownloadService.DownloadResult download()
        {
            Episode existingEpisode;
            if (connectivityChecker.isSaved(episode)) {
                existingEpisode = connectivityChecker.getEpisode(episode.getId());
            } else {
                existingEpisode = connectivityChecker.getEpisode(episode.getId());
            }

            if (existingEpisode == null)
            {
                if (AppConfig.DEBUG) logEpisodeInfo(episode, ">> SKIPPING AUDIO FILE because EPISODE NOT FOUND");
                return DownloadService.DownloadResult.NULL;
            }

            if (hasLocalFile(existingEpisode))
            {
                if (AppConfig.DEBUG) logEpisodeInfo(episode, ">> SKIPPING AUDIO FILE because ALREADY CACHED and/or DOWNLOADED");
                return DownloadService.DownloadResult.CACHED;
            }

            if (existingEpisode.getRetries() >= 4)
            {
                if (AppConfig.DEBUG) logEpisodeInfo(episode, ">> SKIPPING AUDIO FILE because MAX RETRIES EXCEEDED");
                return DownloadService.DownloadResult.NULL;
            }

            String tempUrl = UrlUtils.tempName(episode);

            DownloadService.DownloadResult rc = download(tempUrl);

            switch (rc)
            {
                case CACHED:
                case SUCCESS:
                    episode.setCoverUrl(tempUrl);
                    connectivityChecker.updateEpisodeFile(episode.getId(), tempUrl);
                    break;
                case NO_SPACE:
                case NULL:
                case FAILURE:
                    episode.setCoverUrl(null);
                    connectivityChecker.updateEpisodeFile(episode.getId(), null);
                    break;
            }

            return rc;
        }

        /**
         * connection is set to null even if disconnect throws, so a second call only logs.
         */
        private void disconnect()
        {
            if (AppConfig.DEBUG) logEpisodeInfo(episode, connection == null ? ">>>> ALREADY DISCONNECTED from server" : ">>>> DISCONNECT from server");

            if (connection != null)
            {
                try {
                    connection.setConnectTimeout(1);
                    connection.setReadTimeout(1);
                    connection.disconnect();
                } catch (Exception ex) {
                    StitcherLogger.e(TAG, ex);
                } finally {
                    connection = null;
                }
            }
        }

        /**
         * Only raises the flag, once; the thread stops at its next check.
         */
        public void abort()
        {
            if (!stopRequested)
            {
                stopRequested = true;

                if (AppConfig.DEBUG) logEpisodeInfo(episode, ">>>> ABORTING AUDIO FILE");
            }
        }

        // Restarts the download of the current episode when no bytes arrived since the last check
        public void reportProgress()
        {
            synchronized (AudioDownloader.class)
            {
                if (bytesWritten != bytesProcessed)
                {
                    bytesWritten = bytesProcessed;

                    if (AppConfig.DEBUG) logEpisodeInfo(episode, String.format(">>>>>> Processed %,d bytes", bytesProcessed));

                    // While bytes keep arriving the check repeats every 33 seconds.
                    startAudioWatchdog2();
                }
                else
                {
                    // No new bytes: this thread is flagged to stop, and a new download of the
                    // loaded episode is queued. startAudioDownload requeues it until this thread
                    // has exited.
                    stopAudioDownload2();
                    startAudioDownloadAsync(currentEpisode);
                }
            }

        }

        /**
         * Downloads, then always, even after an exception or a stop, decides under the class lock
         * what to fetch next. The watchdog code 1 covers the download and is cancelled before that
         * decision.
         */
        @Override
        public void run()
        {
            if (episode == null) return;

            try
            {
                this.setPriority(NORM_PRIORITY);

                if (AppConfig.DEBUG) logEpisodeInfo(episode, ">> DOWNLOADING");

                startAudioWatchdog2();

                downloadState = download();
            }
            catch (Exception ex)
            {
                StitcherLogger.e(TAG, ex);
            }
            finally
            {
                if (AppConfig.DEBUG && !stopRequested) logEpisodeInfo(episode, ">>>> " + downloadState);

                stopAudioWatchdog2();

                synchronized (AudioDownloader.class)
                {
                    Episode nextEpisode = null;
                    Episode nextPlayable = findNextPlayableEpisode();

                    // isPlayable means this episode is the next playable one; isOpen means it is
                    // the loaded one.
                    boolean isPlayable = nextPlayable != null && nextPlayable.getId() == episode.getId();
                    boolean isOpen = currentEpisode != null && currentEpisode.getId() == episode.getId();

                    switch (downloadState)
                    {
                        case SUCCESS:
                        case CACHED:

                            // On success, if the episode is the loaded one, buffering becomes 100,
                            // the shared budget is refilled and code 8 is queued. That load only
                            // proceeds if the state is still LOADING, after which the next
                            // playable episode is prefetched.
                            connectivityChecker.markDownloaded(episode);

                            StitcherApp.broadcast(new Intent("DOWNLOAD_UPDATED"));

                            if (isOpen)
                            {
                                bufferingPercent = 100;

                                if (isActive()) updateBufferedPercent(bufferingPercent);

                                retriesLeft = 4;

                                startMediaLoadingAsync2();

                                nextEpisode = nextPlayable;
                            }
                            break;
                        case NO_SPACE:
                            StitcherApp.broadcast(new Intent("UNAVAILABLE_STORAGE_FULL"));
                        // NO_SPACE falls through to NULL: both mark the download failed. For the
                        // loaded episode while LOADING with bufferHelper.h() true and no artwork
                        // pending, they raise a playback error; there is no retry.
                        case NULL:
                            connectivityChecker.markDownloadFailed(episode);

                            if (isOpen && !artworkPending && PlayerState.LOADING.equals(playerState)  && bufferHelper.h()) errorAsync();
                            break;
                        case FAILURE:
                            connectivityChecker.markDownloadFailed(episode);

                            // FAILURE spends one shared retry: from 4, failures two to five leave
                            // 2, 1, 0 and -1, and the same episode is retried while the value is 0
                            // or more. When it runs out for the loaded episode, the budget is
                            // refilled, an error is raised if loading has not started, and the
                            // next playable episode is prefetched. If the failing episode is the
                            // next playable one, nothing more happens.
                            if (isOpen || isPlayable)
                            {
                                retriesLeft--;

                                if (retriesLeft >= 0)
                                {
                                    if (AppConfig.DEBUG) logEpisodeInfo(episode, ">>>> FAILURE RETRIES REMAINING = " + retriesLeft);

                                    nextEpisode = episode;
                                }
                                else if (!isPlayable)
                                {
                                    retriesLeft = 4;

                                    if (!artworkPending && hasPendingEpisode() && !isStartedWithEpisode()) errorAsync();

                                    long feedId = episode.getFeed() == null ? 0 : episode.getFeed().getId();
                                    long episodeId = episode.getId();

                                    PostService.ActionIntents.sendContentError(feedId, episodeId);

                                    nextEpisode = nextPlayable;
                                }
                            }
                            break;
                    }

                    // A stop request, or nothing left to fetch, ends the chain: the budget is
                    // refilled and appSettings.O() is called.
                    if (stopRequested || nextEpisode == null)
                    {
                        retriesLeft = 4;
                        appSettings.O();
                    }
                    else
                    {
                        startAudioDownloadAsync(nextEpisode);
                    }
                }
            }
        }
    }


    /**
     * Static helpers for starting playback from elsewhere. Each builds the matching action with
     * its extras and broadcasts it, and handleAction selects the index and calls play(true).
     */
    public static class PlayIntents
    {
        public static void playAlert()
        {
            StitcherApp.broadcast(new Intent("PLAY_ALERT"));
        }

        public static void playFrontPageItems(int position)
        {
            Intent intent = new Intent("PLAY_FRONT_PAGE_ITEMS");
            intent.putExtra("position", position);

            StitcherApp.broadcast(intent);
        }

        public static void playListenLater(long episodeId)
        {
            Intent intent = new Intent("PLAY_LISTEN_LATER");
            intent.putExtra("episodeId", episodeId);

            StitcherApp.broadcast(intent);
        }

        public static void playFeedEpisode(long feedId, long episodeId)
        {
            Intent intent = new Intent("PLAY_FEED_EPISODE");
            intent.putExtra("feedId", feedId);
            intent.putExtra("episodeId", episodeId);

            StitcherApp.broadcast(intent);
        }

        /**
         * feedId is used as the context id in setPlaylistIndexForStation, with position 0.
         */
        public static void playStation(long stationId, long listId, long feedId)
        {
            Intent intent = new Intent("PLAY_STATION");
            intent.putExtra("stationId", stationId);
            intent.putExtra("listId", listId);
            intent.putExtra("feedId", feedId);

            StitcherApp.broadcast(intent);
        }

        public static void playFeed(long feedId, boolean allowWelcomeAdCart)
        {
            Intent intent = new Intent("PLAY_FEED");
            intent.putExtra("feedId", feedId);
            intent.putExtra("KEY_ALLOW_WELCOME_AD_CART", allowWelcomeAdCart);

            StitcherApp.broadcast(intent);
        }

        /**
         * handleAction reads playList back with getSerializableExtra and casts it to Playlist2.
         */
        public static void playRecoPlaylist(long parentFeedId, boolean parentFeedIncluded, Playlist2 playlist, boolean isWizardReco)
        {
            Intent intent = new Intent("PLAY_RECO_PLAYLIST");
            intent.putExtra("parentFeedId", parentFeedId);
            intent.putExtra("parentFeedIncluded", parentFeedIncluded);
            intent.putExtra("playList", playlist);
            intent.putExtra("wizardRecoPlaylist", isWizardReco);

            StitcherApp.broadcast(intent);
        }
    }

	/**
	 * Turns the actions the app sends into the service's calls. localReceiver hears the in-app
	 * broadcasts; broadcastReceiver hears the buttons of the notification and the widget, which
	 * arrive as PendingIntent broadcasts.
	 */
	private class PlaybackReceiver extends StitcherBroadcastReceiver {
		private final String[] actions;

		/**
		 * The given actions become this receiver's IntentFilter when it registers.
		 */
		PlaybackReceiver(String name, String... actions) {
			super(name);
			this.actions = actions;
		}

		@Override
		public void onReceive(String action, Intent intent) {
			handleAction(action, intent);
		}

		private IntentFilter buildFilter() {
			IntentFilter filter = new IntentFilter();
			for (String action : actions) {
				filter.addAction(action);
			}
			return filter;
		}

		@Override
		public void registerLocalReceiver() {
			registerLocalReceiver(buildFilter());
		}

		public void registerBroadcastReceiver() {
			registerBroadcastReceiver(buildFilter());
		}
	}

	private final PlaybackReceiver localReceiver = new PlaybackReceiver("PlaybackService.localReceiver",
			"PLAY", "PAUSE", "STOP", "PLAY_PAUSE_TOGGLE", "SKIP", "NEXT_EPISODE", "THIRTY_BACK", "THIRTY_FORWARD",
			"SEEK_TO", "THUMBS_UP", "THUMBS_DOWN", "ACTION_SPEED_CHANGE", "GET_NOW_PLAYING_INFO", "GET_PLAYBACK_STATUS",
			"CLOZE_NOTIFICATION", "SHOW_PLAY_STATUS_NOTIFICATION", "HIDE_PLAY_STATUS_NOTIFICATION",
			"PLAY_FROM_PLAYLIST", "PLAY_FROM_PLAYLIST_WITHOUT_PAUSING", "PLAY_FRONT_PAGE_ITEMS", "PLAY_LISTEN_LATER",
			"PLAY_FEED_EPISODE", "PLAY_STATION", "PLAY_FEED", "PLAY_RECO_PLAYLIST", "PLAY_ALERT", "AD_CART_LOADED_OR_UNAVAILABLE");

	/**
	 * Shares handleAction with localReceiver, so a notification button and an in-app request for
	 * the same action behave alike. The notification's SKIP carries no PAUSE extra, so it always
	 * starts the next episode.
	 */
	private final PlaybackReceiver broadcastReceiver = new PlaybackReceiver("PlaybackService.broadcastReceiver",
			"PLAY_PAUSE_TOGGLE", "STOP", "SKIP", "THIRTY_BACK", "THIRTY_FORWARD", "CLOZE_NOTIFICATION");

	/**
	 * Maps each action to one call on the main thread. The play-from actions first set
	 * playlistIndex and then call play(true), which forces the episode at the new index to load.
	 */
	private void handleAction(String action, Intent intent) {
		if (AppConfig.DEBUG) StitcherLogger.d(TAG, "handleAction(): action = " + action);
		switch (action) {
			case "PLAY":
				play(false);
				break;
			case "PAUSE":
				pausePlayback2("PAUSE");
				break;
			case "STOP":
				// STOP releases the player and leaves the state STOPPED.
				stopPlayback();
				break;
			case "PLAY_PAUSE_TOGGLE":
				togglePlayPause();
				break;
			case "SKIP":
				// PAUSE asks for the next episode to be selected without starting it.
				if (intent.getBooleanExtra("PAUSE", false)) {
					isLoadOnly = true;
				}
				skipEpisode();
				break;
			case "NEXT_EPISODE":
				nextEpisode2();
				break;
			case "AD_CART_LOADED_OR_UNAVAILABLE":
				// the answer to checkForNewAdCart2's request, unless another episode was chosen since
				if (currentEpisode != null && currentEpisode.getId() == intent.getLongExtra("previousEpisodeId", 0L)) {
					nextEpisodeAsyncWithAdInsertion2(intent.getBooleanExtra("KEY_IS_FORCE_NEXT", false));
				}
				break;
			case "THIRTY_BACK":
				skipBack();
				break;
			case "THIRTY_FORWARD":
				skipForward();
				break;
			case "SEEK_TO":
				// The offset, in seconds into the clip and 0 when missing, reaches seekTo through
				// code 16.
				postPlaybackStatus(intent.getIntExtra("offset", 0));
				break;
			case "THUMBS_UP":
				thumbsUpCurrent();
				break;
			case "THUMBS_DOWN":
				thumbsDownCurrent();
				break;
			case "ACTION_SPEED_CHANGE":
				postPlayerStateUpdate();
				break;
			case "GET_NOW_PLAYING_INFO":
				broadcastNowPlayingInfo(null);
				break;
			case "GET_PLAYBACK_STATUS":
				broadcastPlaybackStatus();
				break;
			case "CLOZE_NOTIFICATION":
				// Closing the notification also pauses, so playback does not continue with no
				// notification shown.
				pausePlayback2("PAUSE");
				closeNotification();
				break;
			case "SHOW_PLAY_STATUS_NOTIFICATION":
				updateNotificationAsync2(0, true);
				break;
			case "HIDE_PLAY_STATUS_NOTIFICATION":
				closeNotification();
				break;
			case "PLAY_FROM_PLAYLIST":
				// Stops fully before jumping; PLAY_FROM_PLAYLIST_WITHOUT_PAUSING skips that stop.
				switchToIndex(intent.getIntExtra("position", 0));
				break;
			case "PLAY_FROM_PLAYLIST_WITHOUT_PAUSING":
				playAtIndex(intent.getIntExtra("position", 0));
				break;
			case "PLAY_FRONT_PAGE_ITEMS":
				selectIndex(intent.getIntExtra("position", 0));
				play(true);
				break;
			case "PLAY_LISTEN_LATER":
				selectEpisodeById(intent.getLongExtra("episodeId", 0L));
				play(true);
				break;
			case "PLAY_FEED_EPISODE":
				setPlaylistIndexForFeed(intent.getLongExtra("feedId", 0L), intent.getLongExtra("episodeId", 0L));
				play(true);
				break;
			case "PLAY_STATION":
				setPlaylistIndexForStation(intent.getLongExtra("stationId", 0L), intent.getLongExtra("listId", 0L),
						intent.getLongExtra("feedId", 0L), 0);
				play(true);
				break;
			case "PLAY_FEED":
				// Episode id 0 lets findFeedIndex choose the position within the feed.
				setPlaylistIndexForFeed(intent.getLongExtra("feedId", 0L), 0L);
				play(true);
				break;
			case "PLAY_RECO_PLAYLIST":
				loadPlaylist(intent.getLongExtra("parentFeedId", 0L), intent.getBooleanExtra("parentFeedIncluded", false),
						(Playlist2) intent.getSerializableExtra("playList"), intent.getBooleanExtra("wizardRecoPlaylist", false));
				play(true);
				break;
			case "PLAY_ALERT":
				// Index 0 with the recommended-playlist flag cleared.
				clearPlaylistIndex();
				play(true);
				break;
			default:
				break;
		}
	}

	/**
	 * The name the widget, the sleep timer and the front page use for isStartedWithEpisode().
	 */
	public static boolean isPlaying() {
		return isStartedWithEpisode();
	}

	/**
	 * Null before onCreate and after onDestroy.
	 */
	private static PlaybackService getInstance() {
		return instance;
	}

	/**
	 * A prepared source starts playing. The pieces only ever set autoStartPlayback (false for ads
	 * and while casting) and never read it; an ad or a cast episode must start too (CastPlayer's
	 * start() resumes rather than reloads an episode the device already plays).
	 */
	private void handleEpisodePrepared() {
		startPlayingAsync2();
	}

	/**
	 * Covers only the legacy RemoteControlClient; the media session is deactivated separately
	 * through setMediaButtonEventReceiver2.
	 */
	private void unregisterRemoteControl() {
		if (audioManager != null && remoteControlClient != null) {
			audioManager.unregisterRemoteControlClient(remoteControlClient);
			remoteControlClient = null;
		}
	}

	/**
	 * After giving up on an episode, the next one gets the full retry budget again.
	 */
	private static void resetRetryState() {
		currentEpisodeRetries = 0;
		isAutoRetryEnabled = true;
		// Clearing wasIncomplete as well means the next completion is judged without the failed
		// episode's history.
		wasIncomplete = false;
	}
}
