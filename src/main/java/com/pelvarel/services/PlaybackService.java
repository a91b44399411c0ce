package com.pelvarel.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.do_;
import android.text.TextUtils;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Playlist2;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.app.PlayerControl;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.cast.CastManager;
import com.pelvarel.utils.HashUtils;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PlaybackService extends Service
		implements OnAudioFocusChangeListener, ImageListener, PlayerControl.PlayerListener {
	/**
	 * All state is static, so it is shared by every service instance and survives recreating the
	 * service within the process.
	 */
	private static do_ handler;
	private static boolean isForegroundService;
	private static boolean isNotificationEnabled;
	private static Notification notification;
	private static float playbackRate;
	private static int bookmarkPosition;
	private static int bufferingPercent;
	private static boolean bufferComplete;
	private static boolean isBuffering;
	private static boolean isSeeking;
	private static boolean restoredLastPlayed;
	private static boolean isRecoPlaylist;
	private static boolean ignoreClipEnd;
	private static boolean isLive;
	private static boolean wasIncomplete;
	private static boolean skipRequested;
	private static int liveTimeSeconds;
	private static int stopAtPosition;
	// updated periodically with the real player position in seconds
	private static int lastRealTimePosition;
	private static int lastWatchdogPosition;
	private static int lastWatchdogBufferingPercent;
	private static long lastHeardEpisodeId;
	private static Episode previousEpisode;
	private static Episode nextEpisode;
	private static int playlistIndex;
	private static Episode currentEpisode;
	private static final String TAG = PlaybackService.class.getSimpleName();
	private static boolean currentEpisodeIsCached;
	private static int currentEpisodeRetries;
	private static long stationId;
	private static long listId;
	private static int saveTickCount;
	private static boolean clipPlaying;
	/**
	 * Watchdog interval: 5 s, which is 5000 ms.
	 */
	private static final long pollIntervalMs = TimeUnit.MILLISECONDS.convert(5L, TimeUnit.SECONDS);
	private static PlayerState playerState = PlayerState.IDLE;
	/**
	 * Static, so it is drawn once per class load and shared by every service instance.
	 */
	private static int instanceId = new Random().nextInt();
	private static PlayerControl mediaPlayer = null;
	private static WifiLock wifiLock = null;
	private static NotificationManager notificationManager = null;
	private static PlaylistStore playlistStore = null;
	private static cr appSettings = null;
	private static cu bufferHelper = null;
	private static AudioManager audioManager = null;
	private static boolean hasAudioFocus = true;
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
	 * Leaves stopAtPosition, ignoreClipEnd, clipPlaying and the shared helpers (player, locks,
	 * managers) untouched.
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
		skipRequested = false;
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
	 * Ready only in states that have a loaded source, with episode and player set. When not
	 * casting, appSettings must be non-null.
	 */
	private static boolean isPlaybackReady() {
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
	 * In-progress loading states count as loaded. Paused, stopped and finished do not.
	 */
	private static boolean isEpisodeLoaded() {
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
	 * Runs on each update tick. It returns without logging if reading the position fails, and
	 * skips the tick while the player is busy or not playing.
	 */
	private void updateTime() {
		int start = 0;
		try {
			if (isPlayerBusy()) {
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
			// Milliseconds are truncated to whole seconds, so 4999 ms becomes 4. A zero reading is
			// not stored, and the previous position is kept.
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
			// Elapsed time is relative to the clip start and clamped to [0, duration]. With start
			// 120 and duration 600, position 150 gives 30 and position 100 gives 0.
			int elapsed = clamp(0, lastRealTimePosition - start, duration);
			if (AppConfig.debug && duration - elapsed < 30 && !currentEpisode.isLive()) {
				StitcherLogger.d(TAG, "mUpdateTimeTask--------------> sLastRealTimePosition = " + lastRealTimePosition + " : start = " + start + " : end = "
						+ end + " : duration = " + duration + " : elapsed = " + elapsed);
			}
			StitcherApp.sendLocalBroadcast(new Intent("TIME_UPDATE").putExtra("time", elapsed));
			long episodeId = currentEpisode.getId();
			// Fires once per episode id, after 15 s have elapsed. lastHeardEpisodeId prevents
			// repeats, and ads never trigger the helper call.
			if (elapsed >= 15 && lastHeardEpisodeId != episodeId) {
				lastHeardEpisodeId = episodeId;
				if (bufferHelper != null && !currentEpisode.isAd()) {
					bufferHelper.aq();
				}
			}
			if (currentEpisode.isLive()) {
				// live streams are toggled after a fixed number of ticks
				if (++liveTimeSeconds >= 1200) {
					performAction("PLAY_PAUSE_TOGGLE");
				}
				return;
			}
			// Clip end applies only to a real window (end positive and after start). The absolute
			// player position is compared with the absolute end, and ignoreClipEnd turns the check
			// off.
			if (!ignoreClipEnd && start >= 0 && end > 0 && end > start && lastRealTimePosition >= end) {
				if (AppConfig.debug) StitcherLogger.d(TAG, "mUpdateTimeTask--------------> END OF CLIP DETECTED");
				clipPlaying = false;
				stopUpdateTimer();
				Message message = handler.obtainMessage(4, 1, 0, null);
				// Fires message 4 (arg1 1) after 666 ms when the position has just reached the end
				// second exactly, and at once when it is already past it.
				handler.sendMessageDelayed(message, lastRealTimePosition == end ? 666L : 0L);
				return;
			}
			// the segment position is saved on every sixth tick
			if (++saveTickCount <= 5) {
				return;
			}
			saveTickCount = 0;
			saveSegmentPosition((String) null);
			// stopAtPosition is checked only on save ticks, so a stop can trail the target by up
			// to five ticks. A negative value means no stop, and it is reset to -1 once the stop
			// has happened.
			if (stopAtPosition < 0 || lastRealTimePosition < stopAtPosition) {
				return;
			}
			stopPlayback(false);
			stopAtPosition = -1;
		} catch (Exception error) {
			StitcherLogger.e(TAG, error);
		}
	}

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
	 * Precedence: a pending playback keeps the current episode, and force or no current episode
	 * takes the new one. An ad is never replaced, and null keeps the current one. For the same id,
	 * a newly available local file wins; otherwise matching auth type and method keep the current
	 * instance.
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
	 * The requested episode is kept only when it needs no auth, and others only when authorized.
	 * The result is never null. An exception returns the episodes collected so far.
	 */
	public static List<Episode> getPlaylist(long episodeId) {
		List<Episode> episodeList = new ArrayList<>();
		try {
			List<Episode> allEpisodes = playlistStore.getAllEpisodes();
			for (Episode episode : allEpisodes) {
				if (episode.getId() == episodeId) {
					if (!isAuthRequired(episode))
						episodeList.add(episode);
					else if (AppConfig.debug) StitcherLogger.i(TAG, "getPlaylist skipping unauthorized current episode: " + episode.toString());
				} else if (isEpisodeAuthorized(episode))
					episodeList.add(episode);
				else if (AppConfig.debug) StitcherLogger.i(TAG, "getPlaylist skipping unauthorized episode: " + episode.toString());
			}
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

	private void setPlaylistIndex(long episodeId, int index, boolean hasIndex) {
		synchronized (this) {
			isRecoPlaylist = false;
			if (!hasIndex)
				index = playlistStore.indexOfEpisode(episodeId);
			playlistIndex = index;
		}
	}

	private void setPlaylistIndexForFeed(long feedId, long episodeId) {
		synchronized (this) {
			isRecoPlaylist = false;
			playlistIndex = playlistStore.findFeedIndex(feedId, episodeId);
		}
	}

	private void setPlaylistIndexForStation(long stationId, long listId, long contextId, int position) {
		synchronized (this) {
			PlaybackService.stationId = stationId;
			PlaybackService.listId = listId;
			isRecoPlaylist = false;
			playlistIndex = playlistStore.findIndexForStation(stationId, listId, contextId, position);
		}
	}

	/**
	 * A null playlist or a non-FEEDS playlist loads from the store with selected id 0. A FEEDS
	 * playlist is copied, ordered, and uses its own selected id. Only this setter marks the
	 * playlist as reco.
	 */
	private void loadPlaylist(long seedId, boolean isDeleted, Playlist2 playlist, boolean playRandomAfter) {
		synchronized (this) {
			boolean personalPlaylist = playlist == null || !Playlist2.PlaylistType.FEEDS.equals(playlist.getPlaylistType());
			List<Episode> playlistItems;
			if (personalPlaylist) {
				playlistItems = playlistStore.loadFeedPlaylist(seedId, isDeleted, playRandomAfter);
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
			playlistIndex = playlistStore.findIndexInList(seedId, isDeleted, playlistItems, playlistScrollPosition, playRandomAfter);
		}
	}

	/**
	 * Any heard status other than 2 clears skipRequested. Status 2 broadcasts SKIP, with PAUSE
	 * true when nothing is playing.
	 */
	public static void onEpisodeUpdated(Episode incoming) {
		synchronized (PlaybackService.class) {
			if (incoming != null && currentEpisode != null && incoming.getId() == currentEpisode.getId()) {
				currentEpisode.setHeardStatus(incoming.getHeardStatus());
				skipRequested = currentEpisode.getHeardStatus() == 2;
				if (skipRequested) {
					Intent intent = new Intent("SKIP");
					StitcherApp.sendLocalBroadcast(intent.putExtra("PAUSE", !isPlaying()));
				}
			}
		}
	}

	/**
	 * A failed pause in STARTED escalates to STOP, and the notification is not refreshed for STOP.
	 * LOADING and LOADER always stop. In every state the pending flag is cleared and a stopped
	 * broadcast is sent.
	 */
	private void pausePlayback(String postAction) {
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
					action = "STOP";
					StitcherLogger.e(TAG, error);
				}
				stopUpdateTimer();
				releaseLocks();
				performAction(action);
				endBuffering();
				isNotificationEnabled = true;
				setPlayerState(PlayerState.PAUSED);
				if (!"STOP".equals(action)) {
					updateNotification();
				}
				updateWakeLocks(false);
				postAction = action;
				break;
			}
			case LOADING:
			case LOADER:
				isSeeking = false;
				postAction = "STOP";
				break;
			default:
				break;
		}
		if ("STOP".equals(postAction)) {
			releaseMediaPlayer();
			// Set to -1 after a stop, not 0.
			currentEpisodeRetries = -1;
			setPlayerState(PlayerState.STOPPED);
		} else {
			isSeeking = false;
		}
		isPlaybackPending = false;
		broadcastStopped();
	}

	/**
	 * Ids are joined with "-" after two leading values and then hashed. The same episodes in the
	 * same order give the same playlist id, and a different order gives a new one.
	 */
	private static void updatePlaylistId(List<Episode> list) {
		if (AppConfig.debug) StitcherLogger.d(TAG, "updatePlaylistId");
		String source = "" + cu.a().q() + "-" + cr.a().s() + "-";
		for (Episode episode : list) {
			source = source + "" + episode.getId() + "-";
		}
		String playlistId = HashUtils.hash(source);
		if (AppConfig.debug) StitcherLogger.i(TAG, "getPlaylist setting playlistId: " + playlistId);
		setPlaylistId(playlistId);
	}

	/**
	 * ERROR counts as active. IDLE, INITIALIZED and FINISHED do not.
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

	/**
	 * Jumps 30 s back relative to the clip start, clamped to [0, duration - 5]. Position 10 with
	 * start 0 gives 0.
	 */
	private void skipBack() {
		if (mediaPlayer != null && currentEpisode != null) {
			seekToSeconds(clamp(0, lastRealTimePosition - currentEpisode.getStartTime() - 30, currentEpisode.getDuration() - 5));
		}
	}

	/**
	 * Jumps 30 s forward, clamped the same way. Position 590 with duration 600 gives 595.
	 */
	private void skipForward() {
		if (mediaPlayer != null && currentEpisode != null) {
			seekToSeconds(clamp(0, lastRealTimePosition - currentEpisode.getStartTime() + 30, currentEpisode.getDuration() - 5));
		}
	}

	private void thumbsUpCurrent() {
		if (currentEpisode != null && currentEpisode.isSkippable()) {
			currentEpisode.thumbsUp();
			playlistStore.thumbsUp(currentEpisode.getId());
			saveSegmentPosition("THUMBS_UP");
		}
	}

	private void thumbsDownCurrent() {
		if (currentEpisode != null && currentEpisode.isSkippable()) {
			currentEpisode.thumbsDown();
			playlistStore.thumbsDown(currentEpisode.getId());
			saveSegmentPosition("THUMBS_DOWN");
			skipToNext();
		}
	}

	/**
	 * The counter is reset so the first save comes on the sixth tick after start.
	 */
	private void startUpdateTimer() {
		saveTickCount = 0;
		handler.a(17, 1234L);
	}

	private void stopUpdateTimer() {
		handler.removeMessages(17);
		onUpdateTimerStopped();
	}

	/**
	 * With no episode the status is NO_FEED_LOADED regardless of state. ERROR, FINISHED and all
	 * other unlisted states report PAUSED.
	 */
	private PlaybackStatus getPlaybackStatus() {
		if (currentEpisode == null) {
			return PlaybackStatus.NO_FEED_LOADED;
		}
		switch (playerState) {
			case STARTED:
				return PlaybackStatus.PLAYING;
			case IDLE:
				return PlaybackStatus.NO_FEED_LOADED;
			case LOADING:
			case LOADER:
				return PlaybackStatus.LOADING;
			default:
				return PlaybackStatus.PAUSED;
		}
	}

	private Bundle buildStatusBundle() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("playbackStatus", getPlaybackStatus());
		return bundle;
	}

	private Bundle buildPlaybackBundle() {
		Bundle bundle = buildStatusBundle();
		bundle.putInt("playlistIndex", playlistIndex);
		// The percent key is absent while casting, so receivers must handle it missing.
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
			int offset;
			// Plain episodes starting at or before 0 report the raw position. Clips, or episodes
			// with a positive start, subtract the start with a floor of 0, so start 60 and
			// position 45 give 0.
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
			// Overwrites the service-level live flag stored above with the episode's own flag.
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
	 * The local broadcast is always sent. Local-only episodes return before the service intent is
	 * started. With no episode, only the station and list ids are posted.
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

	private void onSourceError() {
		broadcastNowPlayingInfo(new Intent("PLAYBACK_SOURCE_ERROR"));
		showMessage(2131230725, null);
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
		handler.a(15, pollIntervalMs);
	}

	/**
	 * Restores the saved episode if the store still holds it. If the saved id is 0 or not found,
	 * all playback fields are cleared and both saved ids are reset to 0.
	 */
	private void setPlaylistForLastPlayed() {
		if (AppConfig.debug) StitcherLogger.d(TAG, "setPlaylistForLastPlayed() sPlayerState = " + playerState);
		isRecoPlaylist = false;
		long savedEpisodeId = getCurrentEpisodeId();
		if (savedEpisodeId != 0L) {
			List<Episode> allEpisodes = playlistStore.getAllEpisodes();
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
	 * BUFFER_END is sent only if buffering or seeking was in progress. Both flags are cleared
	 * either way.
	 */
	private void endBuffering() {
		if (isBuffering || isSeeking) {
			broadcastNowPlayingInfo(new Intent("BUFFER_END"));
		}
		isSeeking = false;
		isBuffering = false;
	}

	/**
	 * Resets the bookmark to 0, marks the episode heard status 2 and broadcasts it. The feed
	 * broadcast goes out only when the feed is found, and ads post no bookmark deletion.
	 */
	private void clearBookmark() {
		if (currentEpisode != null) {
			if (AppConfig.debug) StitcherLogger.d(TAG, "deleteBookmark(): episodeId = " + currentEpisode.getId() + " : feed name = " + currentEpisode.getFeedName());
			bookmarkPosition = 0;
			currentEpisode.setBookmark(bookmarkPosition);
			playlistStore.updateBookmark(currentEpisode);
			playlistStore.setHeardStatus(currentEpisode, 2);
			broadcastHeardStatus(currentEpisode.getId(), currentEpisode.getHeardStatus());
			Podcast feed = playlistStore.getFeed(currentEpisode.getFeedId());
			if (feed != null) {
				broadcastFeedHeardStatus(currentEpisode.getFeedId(), playlistStore.getFeedHeardStatus(feed));
			}
			if (!currentEpisode.isAd()) {
				postBookmarkAction("DELETE_BOOKMARK");
			}
		}
	}

	/**
	 * Returns true without requesting focus when casting or when appSettings.U() is true.
	 * Otherwise it returns the real grant result.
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
				setFocusState(0, true);
			} else if (AppConfig.debug) {
				StitcherLogger.d(TAG, "*** requestAudioFocus(): DENIED!!!");
			}
			return granted;
		}
		return true;
	}

	/**
	 * While casting, nothing is changed. Otherwise the pending flag and remote control are cleared
	 * whatever the abandon result.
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
		setRemoteControlActive(false);
		return abandoned;
	}

	/**
	 * Pending message 12 is removed first, then both notifications are cancelled before leaving
	 * the foreground.
	 */
	private void closeNotification() {
		if (AppConfig.debug) StitcherLogger.d(TAG, "closeNotification()");
		handler.removeMessages(12);
		notificationManager.cancel(AppConfig.playerNotificationId);
		notificationManager.cancel(AppConfig.messageNotificationId);
		stopForeground(true);
		isForegroundService = false;
		isNotificationEnabled = false;
		notification = null;
	}
}
