package com.pelvarel.automotive;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.support.v7.cr;
import android.support.v7.cu;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Category;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.BitmapCache;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlaybackController implements ImageLoader.ImageListener {

	@SuppressWarnings("unused")
	public enum HeadUnitType {
		LG		 (0),
		DELPHI	 (1),
		JCI		 (2),

		FORD_SYNC(100),
		PANASONIC(101),

		AIRBIQUITY(500),

		// catch-all types:
		GENERIC(666),

		// state types:
		UNKNOWN(-1);

		private int value;
		HeadUnitType(int value) { this.value = value; }
	}

	@SuppressWarnings("unused")
	public enum PlayStatus {
		STOPPED        (0),
		FEED_CHANGE    (1),
		BUFFERING      (2),
		PLAYING        (3),
		PAUSED         (4),
		END_OF_PLAYLIST(5),
		NOT_CONNECTED  (6),
		UNKNOWN        (-1);

		private int value;
		PlayStatus(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	private static final String LOG_TAG = PlaybackController.class.getSimpleName();

	private static final long SKIP_INTERVAL_MILLIS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.SECONDS);

	private Context context = null;
	private AutomotiveController callback = null;
	private HeadUnitType headUnitType = HeadUnitType.UNKNOWN;

	private cr preferences = null;
	private cu accountManager = null;
	private ImageLoader imageLoader = null;
	private PlaylistStore library = null;
	@SuppressWarnings("FieldCanBeLocal")
	private final StitcherBroadcastReceiver errorReceiver;
	@SuppressWarnings("FieldCanBeLocal")
	private final StitcherBroadcastReceiver playerReceiver;

	@SuppressWarnings({"FieldCanBeLocal", "unused"})
	private long  lastSkipTime     = 0;
	private PlaybackService.PlaybackStatus2 playbackStatus = PlaybackService.PlaybackStatus2.NO_FEED_LOADED;
	protected PlayStatus   playStatus   = PlayStatus.NOT_CONNECTED;
	private String feedName         = "";
	private String stationTitle		= "";
	private String episodeTitle		= "";
	private String dateString		= "";
	private String albumArtUrl		= "";
	private Bitmap albumArt			= null;
	private int    duration         = 0;
	private int    offset           = 0;
	private long   stationId        = -1;
	private long   listId           = -1;
	private long   feedId           = -1;
	private long   episodeId        = -1;
	private boolean isFavorite		= false;
	private boolean isAd			= false;
	private boolean isLive			= false;
	private int     rating          = 0;
	private boolean skippable       = false;

	private boolean stationsLoaded  = false;
	private       boolean offlineMode    = false;
	private       Station specialStation = null;
	private       Station favoritesStation = null;
	private       Category myStationsGroup = null;
	private       Station upcomingShowsStation = null;

	private final List<Object> displayList = new ArrayList<>();
	private final List<Station> stations = new ArrayList<>();
	private final List<Station> selectedStations = new ArrayList<>();
	private final List<Category> groups = new ArrayList<>();

	/**
	 * This method instantiates the object
	 * @param context The context
	 * @param callback The callback object
	 */
	public PlaybackController(Context context, AutomotiveController callback) {

		errorReceiver = new StitcherBroadcastReceiver("ErrorReceiver") {
			public void onReceive(String action, Intent intent) {

				// if I don't have a callback yet,
				// then abandon ship!
				if(callback == null) { return; }

				switch (action) {

					// handle errors that need to be passed on to the callback:
					case "MAINTENANCE":
					case "NO_NETWORK":
					case "NO_USER_ERROR": {
						callback.handleIntent(intent);
						break;
					}

					// handle errors that require requesting the playback status again:
					case "PLAYBACK_SOURCE_ERROR":
					case "GENERIC_ERROR": {
						StitcherApp.sendLocalBroadcast(new Intent("GET_PLAYBACK_STATUS"));
						break;
					}
				}
			}

			@Override
			public void registerLocalReceiver() {

				IntentFilter filter = new IntentFilter();
				filter.addAction("MAINTENANCE");
				filter.addAction("NO_NETWORK");
				filter.addAction("PLAYBACK_SOURCE_ERROR");
				filter.addAction("NO_USER_ERROR");
				filter.addAction("GENERIC_ERROR");

				registerLocalReceiver(filter);
			}
		};

		playerReceiver = new StitcherBroadcastReceiver("PlayerReceiver") {
			public void onReceive(String action, Intent intent) {

				// if I don't have a callback yet,
				// then abandon ship!
				if(callback == null) { return; }

				switch (action) {

					case "TIME_UPDATE": {

						// pass the playback time on to the callback:
						if (!isLive) {
							int time = intent.getIntExtra("time", 0);
							callback.setState(time);
						}
						break;
					}

					case "START_PLAYBACK_FOR_PROTOCOL": {

						// The same check that isUserLoggedIn treats as no user logged in. Without
						// a user, the protocol start request is dropped.
						if(accountManager.r()) { break; }

						// get the protocol/device type:
						String deviceType = intent.getStringExtra("HEAD_UNIT");

						// ignore the "Android" and "sync" device types:
						if ("Android".equalsIgnoreCase(deviceType) || "sync".equalsIgnoreCase(deviceType)) {
							break;
						}

						boolean playStation = intent.getBooleanExtra("playStation", false);
						long stationId = intent.getLongExtra("stationId", 0);

						// start the station specified
						// by the intent:
						if (playStation) {

							if (AppConfig.DEBUG) {
								StitcherLogger.d(LOG_TAG, "playStation is true! Load and play stationId: " + stationId);
							}
							// A missing stationId extra defaults to 0.
							loadStation(stationId, 0);
						}
						// play the feed that is currently loaded:
						else if (isFeedLoaded()) {

							if (AppConfig.DEBUG) {
								StitcherLogger.d(LOG_TAG, "playStation is false! play feed currently loaded");
							}
							play();
						}
						// start the favorites station:
						else {

							if (AppConfig.DEBUG) {
								StitcherLogger.d(LOG_TAG, "playStation is false! Load and play favorites");
							}
							// With no feed loaded and no station requested, playback falls back to
							// station 1 on the secondary list.
							long favoritesLid = getSecondaryListId();
							loadStation(1, favoritesLid);
						}

						break;
					}

					case "PLAYBACK_STATUS": {

						playbackStatus = (PlaybackService.PlaybackStatus2) intent.getExtras().getSerializable("playbackStatus");

						if (AppConfig.DEBUG) {
							StitcherLogger.d(
									LOG_TAG,
									"onReceive( " + action + " ): mPlaybackStatus = " + playbackStatus);
						}

						switch (playbackStatus) {
							case LOADING: {
								// If we weren't previously buffering, and we are now, we're buffering.
								if(!PlayStatus.BUFFERING.equals(playStatus)) {
									callback.setListener(setPlayStatus2(PlayStatus.BUFFERING));
								}
								break;
							}

							case PLAYING: {
								callback.setListener(setPlayStatus2(PlayStatus.PLAYING));
								break;
							}

							case PAUSED: {
								/*
								 * Only switch to PAUSED when the current play status
								 * isn't already STOPPED or PAUSED.
								 */
								if(!PlayStatus.STOPPED.equals(playStatus) && !PlayStatus.PAUSED.equals(playStatus)) {
									callback.setListener(setPlayStatus2(PlayStatus.PAUSED));
								}
								break;
							}

							case NO_FEED_LOADED: {
								/*
								 * Only switch to STOPPED when the current play status
								 * isn't already STOPPED.
								 */
								if(!PlayStatus.STOPPED.equals(playStatus)) {
									callback.setListener(setPlayStatus2(PlayStatus.STOPPED));
								}
								break;
							}
						}
						break;
					}

					case "BUFFER_START":
					case "BUFFER_UPDATE":
					case "BUFFER_END":
					case "NOW_PLAYING_INFO":
					case "PLAYBACK_STARTED": {

						playbackStatus = (PlaybackService.PlaybackStatus2) intent.getExtras().getSerializable("playbackStatus");

						if (AppConfig.DEBUG) {
							StitcherLogger.d(
									LOG_TAG,
									"onReceive( " + action + " ): mPlaybackStatus = " + playbackStatus);
						}

						long newEpisodeId = intent.getLongExtra("episodeId", 0);

						if (AppConfig.DEBUG) {
							StitcherLogger.d(
									LOG_TAG,
									"NEW episodeId = " + newEpisodeId + " : OLD mEpisodeId = " + episodeId);
						}

						// An episode id of 0 means nothing is playing. All now-playing fields are
						// cleared and the play status is left unchanged.
						if (newEpisodeId == 0) {
							if (AppConfig.DEBUG) {
								StitcherLogger.d(LOG_TAG, "Clearing now-playing-info because episode ID == 0");
							}

							// Let's clean out now playing.
							resetNowPlaying();
							break;
						}

						// Store the ids of the now-playing item.
						stationId = intent.getLongExtra("stationId", 0);
						listId = intent.getLongExtra("listId", 0);
						feedId = intent.getLongExtra("feedId", 0);

						// Look up the station title.
						Station historyStation = library.getStation(stationId, listId);
						// A station not found in the library yields an empty title rather than
						// null.
						stationTitle = (historyStation == null ? "" : UrlUtils.fromHtmlString(historyStation.getTitle()).toString());

						// Set the rest of the information we need
						feedName = UrlUtils.fromHtmlString(intent.getStringExtra("feedName")).toString();
						episodeTitle = UrlUtils.fromHtmlString(intent.getStringExtra("title")).toString();
						dateString = intent.getStringExtra("dateString");
						if (dateString == null) { dateString = ""; }
						albumArtUrl = intent.getStringExtra("albumArt");
						if (albumArtUrl == null) { albumArtUrl = ""; }
						isFavorite = intent.getBooleanExtra("isFavorite", false);
						rating = intent.getIntExtra("episodeRating", 0);
						isAd = intent.getBooleanExtra("isAd", false);
						isLive = intent.getBooleanExtra("live", false);
						// Live content is never skippable, whatever the intent says.
						skippable = !isLive && intent.getBooleanExtra("isSkippable", false);
						duration = intent.getIntExtra("duration", 0);
						offset = intent.getIntExtra("offset", 0);

						// The id is taken without a track change when nothing is loaded, when the
						// same episode is reported again, or when no episode was set yet (0).
						if (PlaybackService.PlaybackStatus2.NO_FEED_LOADED.equals(playbackStatus)
								|| episodeId == newEpisodeId || episodeId == 0) {

							// If the broadcast is NOT for a TRACK CHANGE,
							// or the episodeId hasn't been set yet,
							// then set it now:
							episodeId = newEpisodeId;

						} else {

							// TRACK CHANGE!!!
							if (AppConfig.DEBUG) {
								StitcherLogger.d(LOG_TAG, "TRACK CHANGED!");
							}

							// If the episodeId (i.e. track) changed, let's clear out our album art
							albumArt = null;

							// Now actually set the new episode ID
							episodeId = newEpisodeId;

							// Set the play status to FEED_CHANGE so that the
							// callback knows we've changed feeds
							callback.setListener(setPlayStatus2(PlayStatus.FEED_CHANGE));
						}

						if ("PLAYBACK_STARTED".equals(action) && !PlayStatus.PLAYING.equals(playStatus)) {
							callback.setListener(setPlayStatus2(PlayStatus.PLAYING));
						}

						if (AppConfig.DEBUG) {

							StringBuilder infoLogString = new StringBuilder();
							infoLogString.append("SAVING NOW-PLAYING INFO: ");
							infoLogString.append("mStationTitle = ").append(stationTitle).append(" : ");
							infoLogString.append("mStationId = ").append(stationId).append(" : ");
							infoLogString.append("mStationLid = ").append(listId).append(" : ");
							infoLogString.append("mFeedId = ").append(feedId).append(" : ");
							infoLogString.append("mEpisodeId = ").append(episodeId).append(" : ");
							infoLogString.append("mShowTitle = ").append(feedName).append(" : ");
							infoLogString.append("mEpisodeTitle = ").append(episodeTitle).append(" : ");
							infoLogString.append("mDateString = ").append(dateString).append(" : ");
							infoLogString.append("mAlbumArtUrl = ").append(albumArtUrl).append(" : ");
							infoLogString.append("mIsFavorite = ").append(isFavorite).append(" : ");
							infoLogString.append("mRating").append(rating).append(" : ");
							infoLogString.append("mIsAd = ").append(isAd).append(" : ");
							infoLogString.append("mIsLive = ").append(isLive).append(" : ");
							infoLogString.append("mIsSkippable = ").append(skippable).append(" : ");
							infoLogString.append("mDuration = ").append(duration).append(" : ");
							infoLogString.append("mOffset = ").append(offset).append(" : ");
							infoLogString.append("mPlayStatus = ").append(playStatus).append(" : ");
							infoLogString.append("mPlaybackStatus = ").append(playbackStatus);

							StitcherLogger.d(LOG_TAG, infoLogString.toString());
						}
						break;
					}

					case "PLAYBACK_STOPPED": {

						// PLAYBACK_STOPPED becomes PAUSED only from PLAYING, FEED_CHANGE,
						// NOT_CONNECTED or UNKNOWN. In the other four states it is dropped, so
						// repeated stops do not re-notify the callback.
						if(PlayStatus.END_OF_PLAYLIST.equals(playStatus)
								|| PlayStatus.BUFFERING.equals(playStatus)
								|| PlayStatus.STOPPED.equals(playStatus)
								|| PlayStatus.PAUSED.equals(playStatus)) {

							if (AppConfig.DEBUG) {
								StitcherLogger.d(LOG_TAG,
												 "========== IGNORING MediaIntent.PLAYBACK_STOPPED : mPlayStatus = "
														 + playStatus.name());
							}
							break;
						}

						if (AppConfig.DEBUG) {
							StitcherLogger.d(LOG_TAG,
											 "========== CONVERTING MediaIntent.PLAYBACK_STOPPED into PlayStatus.PAUSED : mPlayStatus = "
													 + playStatus.name());
						}

						/*
						 * Set both statuses to paused.
						 */
						playbackStatus = PlaybackService.PlaybackStatus2.PAUSED;
						callback.setListener(setPlayStatus2(PlayStatus.PAUSED));
						break;
					}

					case "END_OF_PLAYLIST": {

						/*
						 * Update now-playing info to reflect that we have
						 * no feed loaded.
						 */
						resetNowPlaying();

						if(PlayStatus.END_OF_PLAYLIST.equals(playStatus)) {

							if (AppConfig.DEBUG) {
								StitcherLogger.d(LOG_TAG,
												 "========== IGNORING MediaIntent.END_OF_PLAYLIST : mPlayStatus = "
														 + playStatus.name());
							}
							break;
						}

						if (AppConfig.DEBUG) {
							StitcherLogger.d(
									LOG_TAG,
									"========== CONVERTING MediaIntent.END_OF_PLAYLIST into PlayStatus.END_OF_PLAYLIST : mPlayStatus = "
											+ playStatus.name());
						}

						/*
						 * Set the playback status to NO_FEED_LOADED
						 * and the play status to END_OF_PLAYLIST.
						 */
						playbackStatus = PlaybackService.PlaybackStatus2.NO_FEED_LOADED;
						callback.setListener(setPlayStatus2(PlayStatus.END_OF_PLAYLIST));
						break;
					}
				}
			}

			@Override
			public void registerLocalReceiver() {

				final IntentFilter filter = new IntentFilter();
				filter.addAction("TIME_UPDATE");
				filter.addAction("START_PLAYBACK_FOR_PROTOCOL");
				filter.addAction("PLAYBACK_STATUS");
				filter.addAction("BUFFER_START");
				filter.addAction("BUFFER_UPDATE");
				filter.addAction("BUFFER_END");
				filter.addAction("NOW_PLAYING_INFO");
				filter.addAction("PLAYBACK_STARTED");
				filter.addAction("PLAYBACK_STOPPED");
				filter.addAction("END_OF_PLAYLIST");

				registerLocalReceiver(filter);
			}
		};

		// The handlers above read accountManager, library and the callback. These are assigned
		// here, before registerReceivers, so no broadcast is handled before they exist.
		this.context = context;
		this.callback = callback;
		this.callback.setService(this);

		this.preferences = cr.a();
		this.accountManager = cu.a();
		this.imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());
		this.library = PlaylistStore.getInstance();

		// Let's turn on our event listeners!
		registerReceivers();

		this.playStatus = PlayStatus.UNKNOWN;
		this.playbackStatus = PlaybackService.PlaybackStatus2.NO_FEED_LOADED;

		this.offlineMode = !preferences.c();

		// Sent last, after the receivers are registered, so the PLAYBACK_STATUS reply from the
		// playback side is caught by playerReceiver.
		StitcherApp.sendLocalBroadcast(new Intent("GET_PLAYBACK_STATUS"));
	}

	/**
	 * This method handles attempting to connect with the service
	 * @param deviceType The device type string constant
	 */
	public static void checkProtocolConnection2(String deviceType) {

		if (AppConfig.DEBUG) {
			StitcherLogger.d(LOG_TAG, "checkProtocolConnection(): protocol = \"" + deviceType + "\"");
		}

		cr prefs = cr.a();

		// Static so it can run without a controller. When prefs.e() is false, the request goes
		// through the local START_PLAYBACK_FOR_PROTOCOL broadcast that playerReceiver handles.
		if (prefs.e()) {
			LoaderService.ProtocolLoader.checkProtocolConnection(deviceType);
		} else {
			StitcherApp.sendLocalBroadcast(
					new Intent("START_PLAYBACK_FOR_PROTOCOL")
							.putExtra("HEAD_UNIT", deviceType));
		}

		// The saved value combines prefs.t() and the device type, joined by "_".
		String lastUsedProtocol = prefs.t() + "_" + deviceType;
		UrlUtils.urlEncode(lastUsedProtocol);
		prefs.a(lastUsedProtocol);
	}

	private void resetNowPlaying() {

		stationTitle = "";
		stationId = 0;
		listId = 0;
		feedId = 0;
		episodeId = 0;

		feedName = "";
		episodeTitle = "";
		dateString = "";
		albumArtUrl = "";
		albumArt = null;
		isFavorite = false;
		rating = 0;
		isLive = false;
		skippable = false;
		duration = 0;
		offset = 0;
	}

	public boolean isAd() {
		return isAd;
	}
	public boolean isLive() {
		return isLive;
	}
	public boolean isThumbsDown() {
		return (rating < 0);
	}
	public boolean isThumbsUp() {
		return (rating > 0);
	}
	public int getEpisodeRating() {
		// Ads always report a neutral rating, whatever was last stored.
		return isAd ? 0 : rating;
	}
	public boolean isOnDemand() {
		return (!isAd && !isLive);
	}
	public boolean isSkippable() {
		return skippable;
	}

	public void fetchAlbumArtBitmap2() {

		if (AppConfig.DEBUG) {
			StitcherLogger.d(LOG_TAG, "fetchAlbumArtBitmap(): mAlbumArtUrl = " + albumArtUrl);
		}

		// Volley returns a container right away whose bitmap is null until the image is cached.
		// The real image then arrives later through onResponse.
		albumArt = TextUtils.isEmpty(albumArtUrl) ? null : imageLoader.get(albumArtUrl, this).getBitmap();

		if (callback != null) {
			callback.setAlbumArt(albumArt);
		}
	}

	/**
	 * This method turns off the $stationsLoaded flag, forcing a reload
	 */
	public void invalidateStations() {
		// Clearing the flag makes the following loadMyStations2 call rebuild all lists.
		stationsLoaded = false;
		loadMyStations2();
	}

	/**
	 * This method loads a list of the current user's stations
	 */
	public void loadMyStations2() {

		// When the mode in the preferences changed, flip the cached mode and force a reload.
		if(offlineMode == preferences.c()) {
			offlineMode = !offlineMode;
			stationsLoaded = false;
		}

		// nothing to do while the cached lists are still valid
		if (stationsLoaded) { return; }

		if (AppConfig.DEBUG) {
			StitcherLogger.d(LOG_TAG, "loadMyStations(): reloading all station lists");
		}

		// clear out our list of stations:
		selectedStations.clear();

		// get list of filtered stations for online/offline mode:
		selectedStations.addAll(getFilteredStations());

		// add system station 13:
		final long SPECIAL_LID = 0;
		specialStation = getStation2(13, SPECIAL_LID);

		if(specialStation != null && (offlineMode || specialStation.isAvailableOffline())) {
			// Puts station 13 in the second slot, or the first when the filtered list is empty.
			// For example, with 3 stations it lands at index 1; with 0 stations it lands at index
			// 0.
			int index = Math.min(1, selectedStations.size());
			selectedStations.add(index, specialStation);
		}

		// add the station of the primary list:
		final long FAV_LID = getPrimaryListId();
		favoritesStation = getStation2(3, FAV_LID);

		if(favoritesStation != null && (offlineMode || favoritesStation.isAvailableOffline())) {
			selectedStations.add(favoritesStation);
		}

		// add non-station items to display list:
		String catTitle = offlineMode ? "My Stations" : "My Offline Stations";
		myStationsGroup = new Category(-1, catTitle);
		for(Station station : selectedStations) { myStationsGroup.addStation(station); }

		// Upcoming Shows is tied to the group id -1 of myStationsGroup. getStationsInList(-1)
		// resolves to that same group.
		upcomingShowsStation = new Station(101, 101, "Upcoming Shows");
		final long[] firstPlaylist = { myStationsGroup.getId() };
		upcomingShowsStation.setGroupIds(firstPlaylist);

		groups.clear();
		if (offlineMode) {
			groups.addAll(getPlaylistGroups());
		}

		// Display order is fixed: the Upcoming Shows entry first, then the selected stations, then
		// the playlist groups. Groups are only added when offlineMode is true.
		displayList.clear();
		displayList.add(upcomingShowsStation);
		displayList.addAll(selectedStations);
		displayList.addAll(groups);

		// collect all our stations:
		stations.clear();
		stations.addAll(selectedStations);

		// for each playlist station in the library,
		// not already in our list,
		// add it to our list:
		for(Station candidate : library.getPlaylistStations()) {
			boolean inList = false;
			for(Station station : stations) {
				if(station.getId() == candidate.getId() && station.getListId() == candidate.getListId()) {
					inList = true;
					break;
				}
			}
			if(!inList) {
				stations.add(candidate);
			}
		}
		stationsLoaded = true;
	}

	/**
	 * Each list getter rebuilds lazily, so a caller never sees lists older than the last
	 * invalidation or mode change.
	 */
	public Station getUpcomingShowsStation()  {
		loadMyStations2();
		return upcomingShowsStation;
	}

	public List<Object> getDisplayList() {
		loadMyStations2();
		return displayList;
	}

	/**
	 * This method retrieves all local playlist groups
	 * @return A list of local playlist groups
	 */
	public List<Category> getPlaylistGroups() {
		return library.getPlaylistGroups();
	}

	/**
	 *  This method grabs the playlists that can be shown in the current mode.
	 *  @return A list of all playlists that can be shown
	 */
	public List<Station> getFilteredStations() {

		List<Station> tmp = new ArrayList<>();

		List<Playlist> list = library.getPlaylists();
		for (Playlist playlist : list) {

			// When preferences.d() is true every playlist is kept; otherwise only playlists
			// available offline are kept.
			if(preferences.d() ||
			   playlist.isAvailableOffline())  {

				tmp.add(playlist);
			}
		}

		return tmp;
	}

	/**
	 * This method retrieves a list of stations that contain the current feed
	 * @return A list of stations that contain the current feed
	 */
	public List<Playlist> getFeedStations() {
		long feedId = getFeedId();
		return library.getPlaylistsForFeed(feedId);
	}

	/**
	 * This method grabs the list of all known stations
	 * @return A list of all known stations
	 */
	public List<Station> getStationList() {

		loadMyStations2();
		return stations;
	}

	/**
	 * This method grabs the station object for the currently playing station
	 * @return The station object for the currently playing station
	 */
	public Station getCurrentStation2() {

		if(AppConfig.DEBUG) { StitcherLogger.d(LOG_TAG, "getCurrentStation()"); }

		Station currentStation = library.getStation(stationId, listId);
		if(AppConfig.DEBUG)	{ StitcherLogger.d(LOG_TAG, "returning station id: " + stationId + ", lid: " + listId); }

		return currentStation;
	}

	/**
	 * This method grabs the episode object for the current episode
	 * @return The episode object for the current episode
	 */
	public Episode getCurrentEpisode() {

		if(AppConfig.DEBUG)	{ StitcherLogger.d(LOG_TAG, "getCurrentEpisode()"); }
		return library.getEpisode(episodeId);
	}

	/**
	 * This method returns the current feed object
	 * @return The current feed object
	 */
	public Podcast getCurrentFeed2() {

		if(AppConfig.DEBUG)	{ StitcherLogger.d(LOG_TAG, "getCurrentFeed()"); }
		return library.getFeed(feedId);
	}

	/**
	 * This method returns the secondary user list id
	 * @return The secondary user list id
	 */
	public long getSecondaryListId() {
		return library.getListId(1);
	}

	/**
	 * This method returns the primary user list id
	 * @return The primary user list id
	 */
	public long getPrimaryListId() {
		return library.getListId(3);
	}

	/**
	 * This method returns a list of the user's primary feed selection
	 * @return A list of the user's primary feed selection
	 */
	public List<Podcast> getPrimaryFeeds() {

		long pListId = getPrimaryListId();
		return library.getStationFeeds(3, pListId, false);
	}

	/**
	 * This method is responsible for committing the preferences.
	 */
	public void commitPreferences() {
		preferences.u();
	}

	/**
	 * This method is responsible for retrieving the application's resource object.
	 * @return The Resources object for this application.
	 */
	public Resources getResources() {
		return context.getResources();
	}

	/**
	 * This method checks for a logged in user
	 * @return A boolean representing whether a user is logged in or not
	 */
	public boolean isUserLoggedIn() {

		if(AppConfig.DEBUG)	{ StitcherLogger.d(LOG_TAG, "getUserLoggedIn()"); }

		if(accountManager.r()) {
			if(AppConfig.DEBUG)	{ StitcherLogger.d(LOG_TAG, "No User Logged In!"); }
			return false;
		}
		else {
			if(AppConfig.DEBUG)	{ StitcherLogger.d(LOG_TAG, "Found User Id!"); }
			return true;
		}
	}

	/**
	 * This method is responsible for providing the auto-download preference value
	 * @return A boolean representing the auto-download preference value
	 */
	public boolean isAutoDownloadEnabled() {
		return preferences.ad();
	}

	/**
	 * This method returns the local playlist group associated with the provided group id
	 * @param groupId The passed in group id
	 * @return The playlist associated with the provided group id
	 */
	public Category getPlaylistGroup(long groupId) {

		// Groups built by loadMyStations2 are searched first; otherwise the library lookup is the
		// fallback.
		loadMyStations2();
		for(Category group : groups) {
			if(group.getId() == groupId) {
				return group;
			}
		}

		return library.getPlaylistGroup(groupId);
	}

	/**
	 * This method returns the type of headunit we are dealing with
	 * @return The headunit type we are dealing with
	 */
	public HeadUnitType getHeadUnitType() {
		return this.headUnitType;
	}

	/**
	 * This method is responsible for setting the current play status and returning it such that a
	 * listener can be attached
	 * @param status The current play status
	 * @return The current play status
	 */
	public PlayStatus setPlayStatus2(PlayStatus status) {

		if(AppConfig.DEBUG) {

			StitcherLogger.d(
					LOG_TAG,
					"setPlayStatus(): OLD status = " + playStatus + " : NEW status = " + status);
		}

		playStatus = status;
		return status;
	}

	public List<Episode> getCurrentPlayList2(boolean limitDownloadedOnly) {

		if (AppConfig.DEBUG) {
			StitcherLogger.d(LOG_TAG, "getCurrentPlayList( filteredForOfflineUse = " + limitDownloadedOnly + " )");
		}

		final boolean offlineMode = getPreferences().c();
		final List<Episode> shows = new ArrayList<>();
		final List<Episode> found = library.getPlaylistEpisodes();

		int i = 0;
		int counter = 0;

		// Numbers runs of equal adjacent sort titles. For example [A, A, A, B] becomes "A - 1", "A
		// - 2", "A - 3", "B". Only neighbours are compared, so duplicates must already be
		// consecutive in the order the library returns them. The look-ahead reads the next entry
		// before it is renamed, so earlier renames never affect the comparison.
		for (Episode episode : found) {

			String title = episode.getSortTitle();
			if (TextUtils.isEmpty(title)) {
				// Empty titles get a 1-based placeholder from the list position. The neighbour
				// comparison still uses the next entry's raw title, so two empty titles in a row
				// are not numbered as a run.
				title = "Untitled Show " + (i + 1);
			}

			String nextTitle = null;

			i++;

			if (i < found.size()) {
				nextTitle = found.get(i).getSortTitle();
			}

			if (title.equals(nextTitle) || counter > 0) {
				counter++;
			}

			episode.setSortTitle(counter > 0 ? title + " - " + counter : title);

			// A run ends when the next title differs, so the counter restarts at zero for the next
			// group.
			if (!title.equals(nextTitle)) {
				counter = 0;
			}
		}

		for (Episode episode : found) {

			if (limitDownloadedOnly && offlineMode) {

				if (episode.hasLocalFile()) {
					shows.add(episode);
				}
			} else {
				shows.add(episode);
			}
		}
		return shows;
	}

	/**
	 * This method is responsible for playing an item at the given playlist position
	 * @param playlistPosition The playlist position to move to.
	 */
	public void playFromPlaylist(int playlistPosition) {

		StitcherApp.sendLocalBroadcast(
				new Intent("PLAY_FROM_PLAYLIST")
						.putExtra("position", playlistPosition));
	}

	/**
	 * This method loads and plays a station without a starting feed
	 * @param stationId The peripheral station ID
	 * @param listId The peripheral list ID
	 */
	public void loadStation(long stationId, long listId) {

		final long NEW_FEED_ID = 0;

		loadStationAndPlay2(stationId, listId, NEW_FEED_ID);
	}

	/**
	 * This method loads the new station and starts playback
	 * @param stationId The new station to load
	 * @param listId id The new listId to load
	 * @param feedId id The new feedId to load
	 */
	public void loadStationAndPlay2(long stationId, long listId, long feedId) {

		if (AppConfig.DEBUG) {
			StitcherLogger.d(LOG_TAG, "loadStationAndPlay(): sid = " + stationId + " : lid = " + listId + " : fid = " + feedId);
		}

		/*
		 * Immediately pause anything we're currently playing, to ensure we stop playing
		 * the old thing before we play the new thing.
		 */
		pausePlayback();

		Station station = getStation2(stationId, listId);

		if (station == null) {

			if (AppConfig.DEBUG) {
				StitcherLogger.d(
						LOG_TAG,
						"loadStationAndPlay(): STATION NOT FOUND");
			}
			return;
		}

		this.stationId = stationId;
		this.listId = listId;

		this.stationTitle = UrlUtils.fromHtmlString(station.getTitle()).toString();

		if (AppConfig.DEBUG) {
			StitcherLogger.d(LOG_TAG, "loadStationAndPlay(): mStationTitle = " + this.stationTitle);
		}

		// Stations 9 and 13 have their own play paths and ignore listId and feedId. The ids are
		// still stored above.
		if (stationId == 9) {
			final int PAGING_POSITION = 0;
			PlaybackService.PlayIntents.playFrontPageItems(PAGING_POSITION);
		} else if (stationId == 13) {
			final long START_FEED_ID = 0;
			PlaybackService.PlayIntents.playListenLater(START_FEED_ID);
		} else if (preferences.c()) {
			PlaybackService.PlayIntents.playStation(stationId, listId, feedId);
		} else {
			LoaderService.ProtocolLoader.loadStation(
					stationId,
					listId,
		            feedId,
					true,
					null,
					true,
					false,
		            false);
		}
	}

	/**
	 * This method sets the head unit type
	 * @param headUnitType The type which we are setting
	 */
	public void setHeadUnitType(HeadUnitType headUnitType) {

		if(AppConfig.DEBUG_HEAD_UNIT) {
			StitcherLogger.d(LOG_TAG, "setting headunitType to " + headUnitType.name());
		}

		this.headUnitType = headUnitType;
	}

	/**
	 * This method is responsible for saving the playback position
	 * @param episodeId The key of the episode being played
	 * @param offset The playback position (offset)
	 * @param timestamp The time stamp stored with the position
	 */
	public void savePlaybackPosition(String episodeId, long offset, long timestamp) {

		preferences.a(episodeId, offset, timestamp);
	}

	/**
	 * This method adds a show to a list of selected playlists and then posts
	 * the information to their account
	 * @param status The current listing of checkbox check states
	 */
	public void addShowToSelectedFavListsAndPost2(List<Long> status) {

		final String TOKEN = "_";
		final int STATUS_TRUE = 1;

		if (AppConfig.DEBUG) {
			StitcherLogger.d(LOG_TAG, "addShowToSelectedFavListsAndPost() - values: " + status.toString());
		}

		Podcast feed = getCurrentFeed2();
		if (feed == null) { return; }
		List<Playlist> playlists = getFeedStations();

		List<Long> checked = new ArrayList<>();

		// status is matched by index to the playlists from getFeedStations. Entries past the end
		// of status count as unchecked, and only the value 1 counts as checked.
		for (int i = 0; i < playlists.size(); i++) {
			if (i < status.size() && status.get(i) == STATUS_TRUE) {
				checked.add(playlists.get(i).getListId());
			}
		}

		Intent intent = new Intent(StitcherApp.getAppContext(), PostService.class);
		intent.setAction("EDIT_FAVORITE_STATIONS");
		// Checked list ids are sent joined by "_". For example, ids 5 and 8 become "5_8".
		intent.putExtra("slids", TextUtils.join(TOKEN, checked));
		intent.putExtra("feedId", feed.getId());
		intent.putExtra("episodeId", episodeId);
		StitcherApp.startServiceIntent(intent);

		library.setFeedPlaylists(feed, checked);
	}

	/**
	 * This method provides external classes access to the preferences object
	 * @return The current preferences object
	 */
	public cr getPreferences() {
		return preferences;
	}

	public boolean isSubscribed() {
		return preferences.e();
	}

	/**
	 * This method tells whether the network may be used (online and not in offline mode)
	 * @return true when requests to the service can be made
	 */
	public boolean isSyncEnabled() {
		return preferences.d();
	}

	/**
	 * Static, so the saved value is shared across controller instances. 0 means nothing was saved
	 * and nothing is restored.
	 */
	private static int savedState = 0;

	/**
	 * This method saves the current preference state and clears it when it was set
	 */
	public void saveAndClearState() {
		// The stored value is cleared only when it was nonzero, so restoreSavedState has something to
		// put back.
		savedState = preferences.j();
		if (savedState != 0) {
			preferences.k();
		}
	}

	/**
	 * This method restores the previously saved preference state
	 */
	public void restoreSavedState() {
		if (savedState != 0) {
			preferences.a(savedState);
		}
	}

	/**
	 * This method broadcasts a protocol disconnect
	 */
	public void disconnect2() {

		if(AppConfig.DEBUG_PROTOCOL) {
			StitcherLogger.d(
					LOG_TAG,
					"disconnect(): sending AutomotiveIntent.PROTOCOL_DISCONNECT");
		}

		StitcherApp.sendLocalBroadcast(new Intent("PROTOCOL_DISCONNECT"));
	}

	/**
	 * This method always returns null
	 * @return null
	 */
	public Podcast getSelectedFeed() { return null; }

	/**
	 * Gets a station
	 * @param stationId long station ID
	 * @param listId long playlist ID
	 * @return Station object
	 */
	public Station getStation2(long stationId, long listId) {

		if(AppConfig.DEBUG) {
			StitcherLogger.d(
					LOG_TAG,
					"getStation() - stationId: " + stationId + ", listId: " + listId);
		}
		
		return library.getStation(stationId, listId);
	}

	/**
	 * Gets the stations of a list
	 * @param listId long playlist ID
	 * @return The stations of the list
	 */
	public List<Station> getStationsInList(long listId) {

		// -1 is the id given to myStationsGroup, which exists only after loadMyStations2 has run
		// at least once.
		if(listId == -1) {
			return myStationsGroup.getStations();
		}
		
		return library.getStationsInList(listId);
	}

	public void registerReceivers() {
		playerReceiver.registerLocalReceiver();
		errorReceiver.registerLocalReceiver();
	}

	/**
	 * This method saves the protocol to preferences
	 * @param action The protocol to save
	 */
	public void setProtocol(String action) {
		preferences.a(action);
	}

	public void setOfflineMode(boolean enabled) {
		preferences.n(enabled);
	}

	public Bundle getPreferenceBundle(String key) {
		return preferences.d(key);
	}

	/**
	 * Gets an episode
	 * @param id long episode ID
	 * @return The episode
	 */
	public Episode getEpisode(long id) {
		return library.getEpisode(id);
	}

	/**
	 * Gets the feeds of a station
	 * @param stationId The station ID
	 * @param listId The list ID
	 * @return The feeds of the station
	 */
	public List<Podcast> getStationFeedList2 (long stationId, long listId) {

		if(AppConfig.DEBUG) {
			StitcherLogger.d(
					LOG_TAG,
					"getStationFeedList() - stationId: " + stationId + ", listId: " + listId);
		}

		return library.getStationFeeds(stationId, listId, true);
	}

	public void unregisterReceivers() {
		// Unregisters in the reverse order of registerReceivers.
		errorReceiver.unregisterLocalReceiver();
		playerReceiver.unregisterLocalReceiver();
	}

	public Podcast getFeed(long id) {
		return library.getFeed(id);
	}

	public void notifySpeedChange() {

		// Playback speed needs API 23 (Android M) or later. Live streams and ads are never sped
		// up.
		final boolean supportsPlaybackSpeed =
				VERSION.SDK_INT >= Build.VERSION_CODES.M;

		if(supportsPlaybackSpeed && !isLive() && !isAd())  {

			cu prefs = cu.a();
			prefs.aD();
			StitcherApp.sendLocalBroadcast(new Intent("ACTION_SPEED_CHANGE"));
		}
	}

	public void refreshStation(long stationId, long listId) {

		LoaderService.ProtocolLoader.loadStation(
				stationId,
				listId,
				0,
				false,
				null,
				true,
				false,
				false);
	}

	public Podcast getLatestFeed(long sid) {
		return library.getLatestFeed(sid);
	}

	public boolean isFeedLoaded() {
		// Any status other than NO_FEED_LOADED counts as loaded. This includes LOADING and PAUSED.
		return (playbackStatus != PlaybackService.PlaybackStatus2.NO_FEED_LOADED);
	}

	public PlayStatus getPlayStatus2() {

		if(AppConfig.DEBUG) {
			StitcherLogger.d(
					LOG_TAG,
					"getPlayStatus(): status = " + playStatus);
		}

		return playStatus;
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public void finalize() {
		// Receivers are unregistered before the superclass finalizer runs. Any Throwable from the
		// superclass is rethrown unchanged.
		try {
			unregisterReceivers();
		} finally {
			try {
				super.finalize();
			} catch(Throwable error) {
				rethrowUnchecked(error);
			}
		}
	}

	/**
	 * The unchecked cast to T is erased at runtime, so any Throwable, checked ones included, is
	 * thrown as is without being declared or wrapped. The RuntimeException return type only lets
	 * callers write "throw rethrowUnchecked(...)"; the method never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T) t;
	}

	public void stopPlayback() {
		StitcherApp.sendLocalBroadcast(new Intent("STOP"));
	}

	public void pausePlayback() {
		StitcherApp.sendLocalBroadcast(new Intent("PAUSE"));
	}

	public void play() {
		StitcherApp.sendLocalBroadcast(new Intent("PLAY"));
	}

	public void togglePlayPause() {
		StitcherApp.sendLocalBroadcast(new Intent("PLAY_PAUSE_TOGGLE"));
	}

	public void skipTrack() {
		StitcherApp.sendLocalBroadcast(new Intent("SKIP"));
	}

	public void skipBack30() {

		long now = System.currentTimeMillis();

		// Both skip directions share lastSkipTime, and the gap must exceed 2000 ms. For example,
		// presses at 0 ms and 1500 ms send only the first; a press at 2001 ms is sent.
		if (now - lastSkipTime > SKIP_INTERVAL_MILLIS) {

			lastSkipTime = now;
			StitcherApp.sendLocalBroadcast(new Intent("THIRTY_BACK"));
		}
	}

	public void skipForward30() {

		long now = System.currentTimeMillis();

		// Shares the throttle with skipBack30, so a back skip followed by a forward skip within 2
		// s drops the forward one.
		if (now - lastSkipTime > SKIP_INTERVAL_MILLIS) {

			lastSkipTime = now;
			StitcherApp.sendLocalBroadcast(new Intent("THIRTY_FORWARD"));
		}
	}

	public void thumbsUp() {

		// The rating is set locally before the broadcast, so isThumbsUp reflects the press at
		// once.
		rating = 1;
		StitcherApp.sendLocalBroadcast(new Intent("THUMBS_UP"));
	}

	public void thumbsDown() {

		rating = -1;
		StitcherApp.sendLocalBroadcast(new Intent("THUMBS_DOWN"));
	}

	@Override
	public void onErrorResponse(VolleyError error) {}

	@Override
	public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

		if (AppConfig.DEBUG) {
			StitcherLogger.d(LOG_TAG, "onResponse() - isImmediate: " + isImmediate);
		}

		// Immediate responses are already taken from the return value in fetchAlbumArtBitmap2, so
		// only later network deliveries are handled here. The URL check drops art that arrives for
		// a track that is no longer current.
		if (!isImmediate) {

			albumArt = (!TextUtils.isEmpty(albumArtUrl) && albumArtUrl.equals(response.getRequestUrl()))
					? response.getBitmap()
					: null;

			if (callback != null) {
				callback.setAlbumArt(albumArt);
			}
		}
	}

	public void sendFavoriteRequest() {

		if (AppConfig.DEBUG)
			StitcherLogger.d(
					LOG_TAG,
					"Sending automotive favorite request for " + (isLive() ? "live " : "on demand ") +
							"station feedId = " + feedId);

		Podcast feed = library.getFeed(feedId);
		// Nothing happens without a matching feed in the library. The favourite flag is re-read
		// from the feed after the change.
		if (feed == null) { return; }
		library.favoriteFeed(feed, episodeId);

		this.isFavorite = feed.isFavorite();
	}

	/*
	 * Public Accessors
	 */

	public String getStationTitle() {
		return stationTitle;
	}

	public String getShowTitle() {
		// Ads show a fixed label instead of the feed name.
		return (isAd ? "Advertisement" : feedName);
	}

	public String getEpisodeTitle() {
		return episodeTitle;
	}

	public String getDateString() {
		// Only on-demand content exposes a date.
		return (!isAd && !isLive ? dateString : "");
	}

	public long getFeedId() {
		return feedId;
	}

	public long getStationId() {
		return stationId;
	}

	public long getListId() {
		return listId;
	}

	public int getDuration() {
		return duration;
	}

	public boolean isFavorite() {
		return !isAd && isFavorite;
	}

	public boolean canFavorite() {
		// Needs a non-ad item not already a favourite, and preferences.e() to be true.
		return !isAd && !isFavorite() && preferences.e();
	}
}
