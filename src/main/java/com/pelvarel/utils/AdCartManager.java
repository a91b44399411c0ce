package com.pelvarel.utils;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the ad cart (the ad episode to play before the next episode) and the roadblock (full-screen
 * ad) last loaded, and follows what is playing through its AdCartManagerReceiver.
 */
public class AdCartManager
{
  private static final String TAG = AdCartManager.class.getSimpleName();

  private static AdCartManager instance = null;

  // What is playing, kept by the receiver.
  private String source = null;
  private long stationId = 0L;
  private long listId = 0L;
  private long feedId = 0L;
  private long episodeId = 0L;
  private boolean recoPlaylist = false;
  private boolean ad = false;
  private Podcast feed = null;

  // The ad cart.
  private Episode adEpisode = null;
  private boolean adCartStarted = false;

  // The roadblock schedule and the roadblock to show next.
  private JSONObject roadblockSchedule = null;
  private String roadblockUrl = null;
  private long roadblockId = 0L;

  public static synchronized AdCartManager getInstance() {
    if (instance == null) {
      instance = new AdCartManager();
    }
    return instance;
  }

  private AdCartManager() {
    new AdCartManagerReceiver(this, TAG).registerLocalReceiver();
  }

  public PlaylistStore getPodcastStore() {
    return PlaylistStore.getInstance();
  }

  // ---
  // --- Ad cart
  // ---

  /** A new cart: the first episode of the ad feed, or none. */
  public synchronized void setAdCart(Podcast adFeed) {
    this.adEpisode = ((adFeed == null) || adFeed.getEpisodes().isEmpty()) ? null : adFeed.getEpisodes().get(0);
    this.adCartStarted = false;
  }

  public synchronized boolean isAdCartReady() {
    return (this.adEpisode != null) && !this.adCartStarted;
  }

  /** Asks for a cart while none is waiting and no ad is playing. */
  public synchronized boolean shouldRequestAdCart() {
    return !isAdCartReady() && !this.ad;
  }

  public synchronized void startAdCart() {
    this.adCartStarted = true;
  }

  public synchronized Episode getAdEpisode() {
    return this.adEpisode;
  }

  /** Once a started cart's episode has become the source, the cart is used up. */
  public synchronized void onSourceChanged() {
    if (this.adCartStarted) {
      this.adEpisode = null;
      this.adCartStarted = false;
    }
  }

  public synchronized void reset() {
    this.adEpisode = null;
    this.adCartStarted = false;
  }

  // ---
  // --- Roadblock
  // ---

  public synchronized void clearRoadblocks() {
    this.roadblockSchedule = null;
    this.roadblockUrl = null;
    this.roadblockId = 0L;
  }

  /** The schedule: "interval" (minutes between two roadblocks) and "perDay" (at most). */
  public synchronized void setRoadblockSchedule(JSONObject schedule) {
    this.roadblockSchedule = schedule;
  }

  /** The roadblocks to show (objects with "id" and "url"); the first one is shown next. */
  public synchronized void setRoadblockData(JSONArray roadblocks) {
    JSONObject next = roadblocks.optJSONObject(0);
    this.roadblockUrl = (next == null) ? null : next.optString("url", null);
    this.roadblockId = (next == null) ? 0L : next.optLong("id", 0L);
  }

  public synchronized String getRoadblockUrl() {
    return this.roadblockUrl;
  }

  public synchronized long getRoadblockId() {
    return this.roadblockId;
  }

  public synchronized void resetRoadblockUrl() {
    this.roadblockUrl = null;
  }

  public synchronized void resetRoadblockId() {
    this.roadblockId = 0L;
  }

  // ---
  // --- What is playing
  // ---

  synchronized void setSource(String source) {
    this.source = source;
  }

  synchronized void setStationId(long stationId) {
    this.stationId = stationId;
  }

  synchronized long getStationId() {
    return this.stationId;
  }

  synchronized void setListId(long listId) {
    this.listId = listId;
  }

  synchronized void setFeedId(long feedId) {
    this.feedId = feedId;
  }

  synchronized void setEpisodeId(long episodeId) {
    this.episodeId = episodeId;
  }

  synchronized void setRecoPlaylist(boolean recoPlaylist) {
    this.recoPlaylist = recoPlaylist;
  }

  synchronized void setAd(boolean ad) {
    this.ad = ad;
  }

  synchronized Podcast getFeed() {
    return this.feed;
  }

  synchronized void setFeed(Podcast feed) {
    this.feed = feed;
  }
}
