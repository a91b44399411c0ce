package com.pelvarel.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.bb;
import android.support.v7.bc;
import android.support.v7.bd;
import android.support.v7.bf;
import android.support.v7.bh;
import android.support.v7.bi;
import android.support.v7.bk;
import android.support.v7.bm;
import android.support.v7.bp;
import android.support.v7.br;
import android.support.v7.bt;
import android.support.v7.bu;
import android.support.v7.bv;
import android.support.v7.bw;
import android.support.v7.cr;
import android.support.v7.cu;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Category;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Playlist2;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.User;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.AdCartManager;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the backend loads. Each start intent names an action; the service builds the matching
 * *Loader Runnable with the start id as its request code and runs it on a worker thread. The
 * Runnables store answers through PlaylistStore and the preferences, and report through the
 * static helpers below as local broadcasts. The service stops itself once no request is left.
 */
public class LoaderService extends Service
{
  private static final String TAG = LoaderService.class.getSimpleName();

  /** Worker threads; a few, so a long cache run does not hold up a screen's load. */
  private static final int WORKERS = 3;
  /** Age after which a station list, the front page or a carousel is loaded again. */
  private static final long RELOAD_AFTER_MS = 30L * 60L * 1000L;
  private static final int SEARCH_PAGE_SIZE = 25;
  private static final long LISTEN_LATER_STATION_ID = 13L;
  private static final long BANNED_FEEDS_STATION_ID = 7L;
  private static final long FRONT_PAGE_STATION_ID = 9L;

  private static volatile LoaderService runningService = null;

  /** When each station list ("stationId.listId") was last stored. */
  private static final Map<String, Long> stationLoadTimes = new ConcurrentHashMap<String, Long>();
  /** When each carousel was last loaded. */
  private static final Map<Long, Long> carouselLoadTimes = new ConcurrentHashMap<Long, Long>();
  private static volatile long frontPageLoadTime = 0L;
  /** The recommendations last stored, played by sendRecommendationsLoadedAndPlay. */
  private static volatile List<Podcast> recommendations = Collections.emptyList();
  /** The first episode of the alert last stored, played by playAlert. */
  private static volatile Episode alertEpisode = null;

  private ExecutorService executor = null;
  /** The start intent of every request still running, by start id (the request code). */
  private final Map<Integer, Intent> pendingRequests = new HashMap<Integer, Intent>();
  private int lastStartId = 0;

  @Override
  public void onCreate() {
    super.onCreate();
    this.executor = Executors.newFixedThreadPool(WORKERS, r -> new Thread(r, TAG));
    runningService = this;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Runnable job = (intent == null) ? null : createJob(intent, startId);
    synchronized (this.pendingRequests) {
      this.lastStartId = startId;
      if (job == null) {
        if (AppConfig.debug) {
          StitcherLogger.d(TAG, "onStartCommand(): nothing to do for " + intent);
        }
        if (this.pendingRequests.isEmpty()) {
          stopSelf(startId);
        }
        return START_NOT_STICKY;
      }
      this.pendingRequests.put(Integer.valueOf(startId), intent);
    }
    this.executor.execute(() -> runJob(job, startId));
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    runningService = null;
    // Requests already running finish; nothing new is taken.
    this.executor.shutdown();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void runJob(Runnable job, int requestCode) {
    try {
      job.run();
    } catch (RuntimeException ex) {
      // A broken answer ends this request only, not the app.
      StitcherLogger.e(TAG, ex);
    } finally {
      synchronized (this.pendingRequests) {
        this.pendingRequests.remove(Integer.valueOf(requestCode));
        if (this.pendingRequests.isEmpty()) {
          stopSelf(this.lastStartId);
        }
      }
    }
  }

  private Intent getRequest(int requestCode) {
    synchronized (this.pendingRequests) {
      return this.pendingRequests.get(Integer.valueOf(requestCode));
    }
  }

  /** The Runnable for one start intent, or null for an unknown action. */
  private Runnable createJob(Intent i, int rc) {
    String action = i.getAction();
    if (action == null) {
      return null;
    }
    switch (action) {
      case "LOAD_ROADBLOCK_INTENT_ACTION":
        return new RoadBlockLoader(this, rc);
      case "GET_INVITE_FLOW":
        return new ProfileLoader(this, i.getIntExtra("INVITE_ID", 0), rc);
      case "LOAD_HOWL_USER":
        return new HowlUserLoader(this, i.getIntExtra("sbid", 0), i.getStringExtra("guid"), (Date)i.getSerializableExtra("expiration"), i.getStringExtra("subscriptionSource"), rc);
      case "LOAD_FRONT_PAGE":
        return new FrontPageLoader(this, i.getBooleanExtra("ufpUserInitiated", false), i.getBooleanExtra("ufpClearOldItems", false), false, rc);
      case "LOAD_FRONT_PAGE_ADDITIONAL_ITEMS":
        // Only a user's scroll or pull asks for more items.
        return new FrontPageAdditionalLoader(this, true, i.getIntExtra("ufpStartIndex", 0), !i.getBooleanExtra("ufpInfiniteSrolling", false), rc);
      case "CACHE_EPISODES":
        getAppState(this).setCaching(true);
        return new CacheAllLoader(this, i.getBooleanExtra("forceDownload", false), i.getBooleanExtra("shouldPreload", false), true, rc, i.getLongExtra("listId", 0L));
      case "LOAD_CAROUSEL":
        return new CarouselLoader(this, i.getLongExtra("stationId", 0L), i.getLongExtra("carouselId", 0L), rc);
      case "LOAD_ADDITIONAL_EPISODES_FOR_FEED":
        return new EpisodeCountLoader(this, i.getLongExtra("feedId", 0L), i.getIntExtra("indexOfFirstEpisodeToGrab", 0), i.getIntExtra("maxResultsToReturnForFeed", 0), 0L, rc);
      case "LOAD_STATION": {
        boolean toCache = i.getBooleanExtra("LOAD_EPISODES_TO_CACHE", false);
        if (toCache) {
          getAppState(this).setCaching(true);
        }
        // An auto-played station is reported as a playlist, which also starts it.
        return new FeedOrPlaylistLoader(this, i.getLongExtra("stationId", 0L), i.getLongExtra("listId", 0L), !i.getBooleanExtra("KEY_IS_AUTO_REFRESH", false), 0, toCache, i.getBooleanExtra("KEY_IS_AUTO_PLAY", false), rc, i.getLongExtra("feedId", 0L), i.getBooleanExtra("ALERT_ON_LOAD_FAIL", false));
      }
      case "LOAD_EPISODE_STATION_PLAYLIST":
        return new StationPlaylistLoader(this, i.getLongExtra("stationId", 0L), i.getLongExtra("listId", 0L), (Playlist2)i.getSerializableExtra("playList"), rc);
      case "LOAD_EPISODE_FEED_AND_PLAY":
        return new EpisodeCacheLoader(this, i.getLongExtra("episodeId", 0L), null, 0, i.getBooleanExtra("KEY_IS_AUTO_PLAY", true), rc);
      case "LOAD_SHARE_KEY_AND_PLAY":
        return new EpisodeLoader(this, i.getStringExtra("shareKey"), i.getStringExtra("refid"), i.getBooleanExtra("KEY_IS_AUTO_PLAY", true), rc);
      case "AUTHENTICATE_FEED":
        return new StationSettingsLoader(this, i.getLongExtra("feedId", 0L), i.getStringExtra("user_email"), i.getStringExtra("user_epx"), rc);
      case "LOAD_RECO_LIST":
        // The wizard flag goes to the request; failures are reported only when playing was asked.
        return new PodcastRemovalLoader(this, i.getLongExtra("feedId", 0L), i.getBooleanExtra("wizardRecoPlaylist", false), i.getBooleanExtra("KEY_IS_AUTO_PLAY", false), i.getBooleanExtra("parentFeedIncluded", false), rc);
      case "LOAD_FEED":
        return new StationEpisodesLoader(this, i.getLongExtra("feedId", 0L), i.getBooleanExtra("KEY_IS_AUTO_PLAY", false), rc, 0L, 0L, i.getBooleanExtra("KEY_ALLOW_WELCOME_AD_CART", false));
      case "LOAD_BANNED_FEEDS":
        return new StationEpisodeLoader(this, 0, rc);
      case "RESET_PASSWORD":
        return new PasswordResetLoader(this, i.getStringExtra("com.pelvarel.app.EMAIL"), rc);
      case "UPDATE_EMAIL_AND_PASSWORD":
        return new AccountSettingsLoader(this, i.getStringExtra("com.pelvarel.app.EMAIL"), i.getStringExtra("EXTRA_PASSWORD"), rc);
      case "LOAD_SEARCH":
        return new SearchLoader(this, i.getStringExtra("searchPhrase"), i.getIntExtra("startIndex", 0), SEARCH_PAGE_SIZE, rc);
      case "LOAD_NEW_FAVORITE_STATION":
        return new FavoritesListLoader(this, i.getStringExtra("name"), i.getLongExtra("feedId", 0L), rc);
      case "LOAD_ALERT_AND_PLAY":
        return new AlertLoader(this, i.getStringExtra("alertId"), rc);
      case "CREATE_FAVORITES_FROM_WIZARD_SELECTIONS":
        return new WizardFavoritesCreator(this, i.getLongArrayExtra("categoryIds"), i.getLongArrayExtra("searchIds"), i.getLongArrayExtra("nonSearchIds"), rc);
      case "LOAD_FAVORITE_STATIONS":
        return new FavoriteStationsLoader(this, i.getBooleanExtra("loadLive", false), true, rc);
      case "LOAD_LISTEN_LATER": {
        boolean toCache = i.getBooleanExtra("LOAD_EPISODES_TO_CACHE", false);
        boolean fromSchedule = i.getBooleanExtra("KEY_IS_AUTO_REFRESH", false);
        // A list stored a short while ago is only announced again, unless the schedule asks.
        if (!fromSchedule && !isStale(LISTEN_LATER_STATION_ID, 0L)) {
          return new ListenLaterRefresher(this, toCache, LISTEN_LATER_STATION_ID, 0L, false);
        }
        if (toCache) {
          getAppState(this).setCaching(true);
        }
        return new ListenLaterLoader(this, fromSchedule, 0, toCache, LISTEN_LATER_STATION_ID, 0L, i.getBooleanExtra("ALERT_ON_LOAD_FAIL", false), rc);
      }
      case "LOAD_AD_CART":
        return new AdCartLoader(this, i.getBooleanExtra("KEY_IS_FORCE_NEXT", false), i.getLongExtra("previousEpisodeId", 0L), i.getBooleanExtra("KEY_IS_WELCOME_AD_CART", false), i.getBooleanExtra("KEY_IS_NEW_STATION", false), i.getLongExtra("stationId", 0L), i.getLongExtra("previousFeedId", 0L), i.getLongExtra("nextFeedId", 0L), i.getLongExtra("nextEpisodeId", 0L), rc);
      case "LOAD_WIZARD_ACTION":
        return new WizardCardsLoader(this, rc);
      case "CHECK_PROTOCOL_CONNECTION":
        return new ProtocolPlaybackLoader(this, i.getStringExtra("HEAD_UNIT"), rc);
      case "AUTHENTICATE_USER":
        return new AccountLinkLoader(this, i.getStringExtra("user_email"), i.getStringExtra("user_password"), rc);
      case "REGISTER_USER":
        return new RegistrationLoader(this, i.getStringExtra("user_email"), i.getStringExtra("user_password"), rc);
      case "LOAD_USER":
        return new SubscriptionLoader(this, i.getBooleanExtra("FROM_RETRY", false), rc);
      case "LOAD_SUBSCRIPTION":
        return new SubscriptionUpdateLoader(this, rc);
      case "LOAD_STATION_GROUPS":
        return new StationGroupsLoader(this, rc);
      case "CHECK_PROMO_CODE":
        return new PromoCodeLoader(this, i.getStringExtra("promoCode"), rc);
      case "REFRESH":
        return createRefreshJob(i.getBooleanExtra("KEY_IS_AUTO_REFRESH", false), rc);
      default:
        return null;
    }
  }

  /**
   * The favorites lists, listen-later, and then a cache run over the cacheable lists. A scheduled
   * refresh reports no errors and caches only with auto-cache on; a user's refresh forces it.
   */
  private Runnable createRefreshJob(boolean fromSchedule, int rc) {
    Runnable favorites = new FavoriteStationsLoader(this, false, true, rc);
    Runnable listenLater = new ListenLaterLoader(this, true, 0, false, LISTEN_LATER_STATION_ID, 0L, !fromSchedule, rc);
    Runnable cache = new CacheAllLoader(this, !fromSchedule, fromSchedule, true, rc, 0L);
    return () -> {
      favorites.run();
      listenLater.run();
      getAppState(this).setCaching(true);
      cache.run();
    };
  }

  // ---
  // --- Static API of the app
  // ---

  public static PlaylistStore getSharedDatabase() {
    return PlaylistStore.getInstance();
  }

  /** The recommendations stored last; RECO_LIST_LOADED names the feed they are for. */
  public static List<Podcast> getRecommendations() {
    return recommendations;
  }

  /** Whether a LoaderService is alive (created and not yet destroyed). */
  public static boolean isRunning() {
    return runningService != null;
  }

  /** Whether the station list was never stored in this run or was stored too long ago. */
  public static boolean isStale(long stationId, long listId) {
    Long loaded = stationLoadTimes.get(stationId + "." + listId);
    return (loaded == null) || (System.currentTimeMillis() - loaded.longValue() > RELOAD_AFTER_MS);
  }

  /** Whether the carousel was never loaded in this run or was loaded too long ago. */
  public static boolean needsReload(long carouselId) {
    Long loaded = carouselLoadTimes.get(Long.valueOf(carouselId));
    return (loaded == null) || (System.currentTimeMillis() - loaded.longValue() > RELOAD_AFTER_MS);
  }

  // ---
  // --- Helpers of the Runnables
  // ---

  static String getTag() {
    return TAG;
  }

  static PlaylistStore getDatabase(LoaderService service) {
    return PlaylistStore.getInstance();
  }

  static cu getUserPreferences(LoaderService service) {
    return cu.a();
  }

  static cu getPreferences() {
    return cu.a();
  }

  static cr getAppState(LoaderService service) {
    return cr.a();
  }

  static AdCartManager getAdManager(LoaderService service) {
    return AdCartManager.getInstance();
  }

  static boolean isSuccess(LoaderService service, int status) {
    return status == bd.OK;
  }

  /** The status of a successful answer and its message, for the result broadcast. */
  static Bundle createResultBundle(LoaderService service, bd.a response) {
    Bundle extras = new Bundle();
    extras.putInt("EXTRA_ERROR", response.a());
    extras.putString("com.pelvarel.app.EXTRA_ERROR_MESSAGE", response.b());
    return extras;
  }

  /**
   * Broadcasts the error the screens listen for, with the status, the message and the request
   * (action and extras) so a screen can send it again.
   */
  static void handleFailure(LoaderService service, bd.a response, int requestCode) {
    Intent request = service.getRequest(requestCode);
    String requestAction = (request == null) ? null : request.getAction();
    Intent error = new Intent(errorAction(response.a()));
    error.putExtra("com.pelvarel.app.EXTRA_ERROR", response.a());
    error.putExtra("com.pelvarel.app.EXTRA_ERROR_MESSAGE", response.b());
    if (request != null) {
      error.putExtra("KEY_RETRY_INTENT_ACTION", requestAction);
      Bundle extras = request.getExtras();
      error.putExtra("KEY_RETRY_INTENT_EXTRAS", (extras != null) ? extras : new Bundle());
    }
    if (AppConfig.debug) {
      StitcherLogger.d(TAG, "handleFailure(): " + requestAction + " -> " + error.getAction() + " (" + response.a() + " " + response.b() + ")");
    }
    StitcherApp.broadcast(error);
  }

  /** The error broadcast for a failed status (the codes of bd). */
  static String errorAction(int status) {
    switch (status) {
      case bd.NO_NETWORK:
      case bd.TIMEOUT:
        return "NO_NETWORK";
      case bd.MAINTENANCE:
        return "MAINTENANCE";
      case bd.VERSION_ERROR:
        return "VERSION_ERROR";
      case bd.LOGIN_REQUIRED:
        return "LOGIN_REQUIRED";
      case bd.NO_USER_ERROR:
        return "NO_USER_ERROR";
      case bd.NO_USER_FOR_PW_RESET_ERROR:
        return "NO_USER_FOR_PW_RESET_ERROR";
      case bd.USER_ALREADY_EXISTS_ERROR:
        return "USER_ALREADY_EXISTS_ERROR";
      default:
        return "GENERIC_ERROR";
    }
  }

  static void sendResult(LoaderService service, int requestCode, String action, Bundle extras) {
    Intent result = new Intent(action);
    if (extras != null) {
      result.putExtras(extras);
    }
    // needsReload counts from the carousel's broadcast.
    if ("CAROUSEL_LOADED".equals(action)) {
      carouselLoadTimes.put(Long.valueOf(result.getLongExtra("carouselId", 0L)), Long.valueOf(System.currentTimeMillis()));
    }
    StitcherApp.broadcast(result);
  }

  static void sendUserLoaded(LoaderService service, Bundle extras, int requestCode) {
    sendResult(service, requestCode, "USER_DATA_LOADED", extras);
  }

  static void sendFeedLoaded(LoaderService service, int requestCode, long stationId, long listId, long feedId) {
    Bundle extras = new Bundle();
    extras.putLong("stationId", stationId);
    extras.putLong("listId", listId);
    extras.putLong("feedId", feedId);
    sendResult(service, requestCode, "FEED_LOADED", extras);
  }

  static void sendFeedLoadedAndPlay(LoaderService service, int requestCode, long stationId, long listId, long feedId, boolean allowWelcomeAdCart) {
    sendFeedLoaded(service, requestCode, stationId, listId, feedId);
    PlaybackService.PlayIntents.playFeed(feedId, allowWelcomeAdCart);
  }

  static void sendEpisodeLoadedAndPlay(LoaderService service, int requestCode, long feedId, long episodeId) {
    sendFeedLoaded(service, requestCode, 0L, 0L, feedId);
    PlaybackService.PlayIntents.playFeedEpisode(feedId, episodeId);
  }

  static void sendStationLoaded(LoaderService service, int requestCode, long stationId, long listId, long feedId) {
    Bundle extras = new Bundle();
    extras.putLong("stationId", stationId);
    extras.putLong("listId", listId);
    extras.putLong("feedId", feedId);
    sendResult(service, requestCode, "STATION_LOADED", extras);
  }

  /** STATION_LOADED, then the station plays from feedId. */
  static void sendPlaylistLoaded(LoaderService service, int requestCode, long stationId, long listId, long feedId) {
    sendStationLoaded(service, requestCode, stationId, listId, feedId);
    PlaybackService.PlayIntents.playStation(stationId, listId, feedId);
  }

  static void sendFrontPageLoaded(LoaderService service, int requestCode, boolean newItemsLoaded, boolean fromInfiniteScroll) {
    Bundle extras = new Bundle();
    extras.putBoolean("ufpNewItemsWereLoaded", newItemsLoaded);
    extras.putBoolean("KEY_UFP_FROM_INFINITE_SCROLL", fromInfiniteScroll);
    sendResult(service, requestCode, "FRONT_PAGE_LOADED", extras);
  }

  static void sendSearchResults(LoaderService service, int requestCode, long searchId, int startIndex) {
    Intent request = service.getRequest(requestCode);
    Bundle extras = new Bundle();
    extras.putLong("searchId", searchId);
    extras.putString("searchPhrase", (request == null) ? null : request.getStringExtra("searchPhrase"));
    extras.putInt("startIndex", startIndex);
    sendResult(service, requestCode, "SEARCH_LOADED", extras);
  }

  static void sendAdditionalEpisodesLoaded(LoaderService service, int requestCode, long feedId, int episodeCount) {
    Bundle extras = new Bundle();
    extras.putLong("feedId", feedId);
    extras.putInt("episode_count", episodeCount);
    sendResult(service, requestCode, "FEED_LOADED_ADDITIONAL_EPISODES", extras);
  }

  static void sendRecommendationsLoaded(LoaderService service, int requestCode, long feedId, boolean parentFeedIncluded, boolean wizardRecoPlaylist) {
    Bundle extras = new Bundle();
    extras.putLong("feedId", feedId);
    extras.putBoolean("parentFeedIncluded", parentFeedIncluded);
    extras.putBoolean("wizardRecoPlaylist", wizardRecoPlaylist);
    sendResult(service, requestCode, "RECO_LIST_LOADED", extras);
  }

  /** RECO_LIST_LOADED, then the recommended feeds play after (or without) the feed itself. */
  static void sendRecommendationsLoadedAndPlay(LoaderService service, int requestCode, long feedId, boolean parentFeedIncluded, boolean wizardRecoPlaylist) {
    sendRecommendationsLoaded(service, requestCode, feedId, parentFeedIncluded, wizardRecoPlaylist);
    Playlist2 playlist = new Playlist2(null, Playlist2.PlaylistType.FEEDS, Playlist2.IdMode.ID, false, Long.valueOf(feedId), null, recommendations);
    PlaybackService.PlayIntents.playRecoPlaylist(feedId, parentFeedIncluded, playlist, wizardRecoPlaylist);
  }

  /** Plays the first episode of the alert stored last. */
  static void playAlert(LoaderService service, int requestCode) {
    Episode episode = alertEpisode;
    if (episode != null) {
      PlaybackService.PlayIntents.playFeedEpisode(episode.getFeedId(), episode.getId());
    }
  }

  static void handleInviteFlow(LoaderService service, bm.a response, int requestCode, int inviteId) {
    Bundle extras = new Bundle();
    extras.putInt("INVITE_FLOW_ID", inviteId);
    extras.putString("ACTION_BAR_TITLE", response.actionBarTitle);
    extras.putString("INVITE_IMAGE", response.image);
    extras.putString("INVITE_MESSAGE", response.message);
    extras.putString("INVITE_NEXT_MESSAGE", response.nextMessage);
    extras.putString("INVITE_CONTACTS_LABEL", response.contactsLabel);
    extras.putInt("INVITE_SELECT_ALL_DEFAULT", response.selectAllDefault);
    extras.putInt("INVITE_ORDERING_RULE", response.orderingRule);
    extras.putString("INVITE_MESSAGE_TITLE", response.messageTitle);
    extras.putString("INVITE_MESSAGE_BODY", response.messageBody);
    extras.putString("INVITE_OK_MESSAGE", response.okMessage);
    extras.putString("INVITE_CANCEL_MESSAGE", response.cancelMessage);
    extras.putString("INVITE_CONFIRMATION_MESSAGE", response.confirmationMessage);
    sendResult(service, requestCode, "INVITE_FLOW", extras);
  }

  // ---
  // --- Storing answers
  // ---

  /** Stores a station's podcasts under its ids, with their episodes, and notes when. */
  private static void storeStation(LoaderService service, Station station) {
    if (station == null) {
      return;
    }
    PlaylistStore db = getDatabase(service);
    db.savePodcasts(station.getId(), station.getSecondaryId(), new ArrayList<Podcast>(station.getChildren()));
    for (Podcast podcast : station.getChildren()) {
      for (Episode episode : podcast.getEpisodes()) {
        db.saveEpisode(episode);
      }
    }
    stationLoadTimes.put(station.getId() + "." + station.getSecondaryId(), Long.valueOf(System.currentTimeMillis()));
  }

  /** Stores a feed row and its episodes. */
  private static void storeFeed(LoaderService service, Podcast feed) {
    if (feed == null) {
      return;
    }
    getDatabase(service).updateFeed(feed);
    for (Episode episode : feed.getEpisodes()) {
      getDatabase(service).saveEpisode(episode);
    }
  }

  static void saveStation(LoaderService service, bw.a response) {
    storeStation(service, response.b);
  }

  /** Listen Later also becomes the station's episode list (EpisodeStore), in the order given. */
  static void saveListenLater(LoaderService service, bw.a response) {
    storeStation(service, response.b);
    if (response.b != null) {
      List<Episode> episodes = new ArrayList<Episode>();
      for (Podcast podcast : response.b.getChildren()) {
        episodes.addAll(podcast.getEpisodes());
      }
      getDatabase(service).saveStationEpisodes(LISTEN_LATER_STATION_ID, 0L, episodes, true, false);
    }
  }

  static void saveStationPlaylist(LoaderService service, bw.a response) {
    storeStation(service, response.b);
  }

  /** The podcasts of the banned-feed station (7), the only station loaded by page. */
  static void savePodcasts(LoaderService service, List<Podcast> podcasts) {
    getDatabase(service).savePodcasts(BANNED_FEEDS_STATION_ID, 0L, new ArrayList<Podcast>(podcasts));
    stationLoadTimes.put(BANNED_FEEDS_STATION_ID + ".0", Long.valueOf(System.currentTimeMillis()));
  }

  static void saveFeed(LoaderService service, bi.a response) {
    storeFeed(service, response.a);
  }

  static void saveAdditionalEpisodes(LoaderService service, bi.a response) {
    if (response.a != null) {
      for (Episode episode : response.a.getEpisodes()) {
        getDatabase(service).saveEpisode(episode);
      }
    }
  }

  /** Stores the front page items (episodes of the feeds that come with them) in station 9. */
  static void saveFrontPage(LoaderService service, bk.a response, boolean clearOldItems, boolean prepend) {
    for (Podcast feed : response.f) {
      storeFeed(service, feed);
    }
    getDatabase(service).saveStationEpisodes(FRONT_PAGE_STATION_ID, 0L, response.b, clearOldItems, prepend);
    frontPageLoadTime = System.currentTimeMillis();
  }

  /** Stores the ad feed and its episodes and hands the cart to the ad manager; the ad feed id. */
  static long saveAdCart(LoaderService service, bb.a response) {
    storeFeed(service, response.a);
    getAdManager(service).setAdCart(response.a);
    return (response.a == null) ? 0L : response.a.getPodcastId();
  }

  static void saveAlert(LoaderService service, bc.a response) {
    for (Podcast feed : response.f) {
      getDatabase(service).updateFeed(feed);
    }
    for (Episode episode : response.b) {
      getDatabase(service).saveEpisode(episode);
    }
    alertEpisode = response.b.isEmpty() ? null : response.b.get(0);
  }

  /** The favorites lists replace the stored ones; each list's podcasts are stored with it. */
  private static void storeFavorites(LoaderService service, List<Playlist> favorites) {
    getDatabase(service).saveFavoriteStations(favorites);
    for (Playlist playlist : favorites) {
      storeStation(service, playlist);
    }
  }

  static void saveFavoritesList(LoaderService service, bf.a response) {
    storeFavorites(service, response.b);
  }

  static void saveFavoriteStations(LoaderService service, bh.a response) {
    storeFavorites(service, response.b);
  }

  static void savePromoCode(LoaderService service, bp.a response, String code) {
    getUserPreferences(service).setPromoCode(code);
  }

  /** Keeps the recommendations for the play that may follow, and stores their feeds. */
  static void saveRecommendations(LoaderService service, br.a response) {
    recommendations = new ArrayList<Podcast>(response.b);
    for (Podcast feed : response.b) {
      storeFeed(service, feed);
    }
  }

  /** Stores the search page under the query; the stored phrase's id. */
  static long saveSearchResults(LoaderService service, bt.a response, String query, int startIndex) {
    if (response.a == null) {
      return 0L;
    }
    return getDatabase(service).saveSearchResults(query, startIndex, response.a.getEntries());
  }

  static void clearStationGroups(LoaderService service) {
    getDatabase(service).savePlaylistGroups(Collections.<Category>emptyList());
  }

  static void saveStationGroups(LoaderService service, bv.a response) {
    getDatabase(service).savePlaylistGroups(response.b);
  }

  static void saveUser(LoaderService service, User user) {
    getUserPreferences(service).setUser(user);
  }

  /** The user's heard states and bookmarks, and the feeds the user banned. */
  static void saveUserState(LoaderService service, bu.a response) {
    PlaylistStore db = getDatabase(service);
    for (Episode episode : response.b) {
      db.setHeardStatus(episode, episode.getHeardStatus());
      db.updateBookmark(episode);
    }
    for (Long feedId : response.f) {
      db.banFeed(new Podcast(feedId.longValue()));
    }
  }

  // ---
  // --- Rules
  // ---

  /** Whether the front page was not stored in this run, or too long ago. */
  static boolean shouldReloadFrontPage() {
    return System.currentTimeMillis() - frontPageLoadTime > RELOAD_AFTER_MS;
  }

  /** Premium content may have come or gone: lists, front page and carousels load again. */
  static void onSubscriptionChanged() {
    stationLoadTimes.clear();
    carouselLoadTimes.clear();
    frontPageLoadTime = 0L;
  }

  /** Without an active subscription, purchases still owned in the store are reported again. */
  static void onSubscriptionInactive(LoaderService service) {
    new SubscriptionInventoryLoader(service).run();
  }

  // ---
  // --- The way in for the app
  // ---

  /** Starts the loads; each method sends one request through AudioDownloader's builders. */
  public static final class ProtocolLoader
  {
    private ProtocolLoader() {}

    public static void loadStation(long stationId, long listId, long feedId, boolean autoPlay, Bundle callbackExtras, boolean alertOnLoadFail, boolean loadEpisodesToCache, boolean fromSchedule) {
      AudioDownloader.loadStation(stationId, listId, feedId, autoPlay, callbackExtras, alertOnLoadFail, loadEpisodesToCache, fromSchedule);
    }

    public static void loadPlaylist(ArrayList<Long> categoryIds, ArrayList<Long> searchIds, ArrayList<Long> nonSearchIds) {
      AudioDownloader.createFavoritesFromWizardSelections(categoryIds, searchIds, nonSearchIds);
    }

    public static void loadFeed(long feedId, boolean autoPlay) {
      AudioDownloader.loadFeed(feedId, autoPlay, null, false);
    }

    public static void loadFeed(long feedId, boolean autoPlay, boolean allowWelcomeAdCart) {
      AudioDownloader.loadFeed(feedId, autoPlay, null, allowWelcomeAdCart);
    }

    public static void loadEpisode(long episodeId, boolean autoPlay) {
      Bundle extras = new Bundle();
      extras.putBoolean("KEY_IS_AUTO_PLAY", autoPlay);
      AudioDownloader.loadEpisodeFeedAndPlay(episodeId, extras);
    }

    public static void loadEpisodes(long feedId, long stationId, long listId, int firstEpisodeIndex, int maxEpisodes) {
      AudioDownloader.loadAdditionalEpisodesForFeed(feedId, stationId, listId, firstEpisodeIndex, maxEpisodes, null);
    }

    public static void loadRecommendations(long feedId, boolean autoPlay) {
      AudioDownloader.loadRecoListForFeed(feedId, autoPlay);
    }

    public static void loadRecommendations(long feedId, boolean parentFeedIncluded, boolean autoPlay) {
      AudioDownloader.loadRecoListWithParentOption(feedId, parentFeedIncluded, autoPlay);
    }

    public static void loadSearch(String query, int startIndex) {
      AudioDownloader.loadSearch(query, startIndex);
    }

    public static void registerUser(String email, String password) {
      AudioDownloader.registerUser(email, password);
    }

    public static void login(String email, String password) {
      AudioDownloader.authenticateUser(email, password);
    }

    public static void loadUser(boolean fromRetry) {
      AudioDownloader.loadUser(fromRetry);
    }

    /** The subscription details of the signed-in user. */
    public static void refreshAccount() {
      AudioDownloader.loadSubscription();
    }

    public static void updateAccountSettings(String email, String password) {
      AudioDownloader.updateEmailAndPassword(email, password);
    }

    public static void authenticateFeed(long feedId, String userName, String request) {
      AudioDownloader.authenticateFeed(feedId, userName, request);
    }

    public static void requestAdCart(boolean forceNext, boolean welcome, boolean newStation, long stationId, long previousFeedId, long previousEpisodeId, long nextFeedId, long nextEpisodeId) {
      AudioDownloader.loadAdCart(forceNext, welcome, newStation, stationId, previousFeedId, previousEpisodeId, nextFeedId, nextEpisodeId);
    }

    public static void requestCarousel(long stationId, long carouselId) {
      AudioDownloader.loadCarousel(stationId, carouselId);
    }

    public static void checkProtocolConnection(String headUnit) {
      AudioDownloader.checkProtocolConnection(headUnit);
    }

    public static void loadFavoriteStations(boolean loadLive) {
      AudioDownloader.loadFavoriteStations(loadLive);
    }

    public static void loadNewFavoriteStation(String name, long feedId) {
      AudioDownloader.loadNewFavoriteStation(name, feedId);
    }

    public static void loadStationGroups() {
      AudioDownloader.loadStationGroups();
    }

    public static void refreshAllContent() {
      AudioDownloader.refresh();
    }

    public static void cacheEpisodesForList(long listId) {
      AudioDownloader.cacheEpisodesForList(listId);
    }

    public static void loadWizard() {
      AudioDownloader.loadWizard();
    }

    public static void requestInviteFlow(int inviteId) {
      AudioDownloader.loadInviteFlow(inviteId);
    }
  }
}
