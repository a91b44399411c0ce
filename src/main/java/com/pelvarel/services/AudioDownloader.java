/*
 * Static entry points that turn each caller request into an explicit Intent for LoaderService.
 * Every method sets an action string naming the job, copies its arguments into extras under fixed
 * keys, and hands the intent to StitcherApp.launchService. No state is kept here; the action
 * strings and extra keys are the contract with LoaderService, so a renamed key or action must
 * change on both sides. Methods that take callbackExtras merge that bundle in after the fixed
 * extras, so a callback key equal to a fixed one replaces it.
 */
package com.pelvarel.services;

import android.content.Intent;
import android.os.Bundle;

import com.pelvarel.api.classes.Playlist2;
import com.pelvarel.api.classes.Season;
import com.pelvarel.app.StitcherApp;

import java.util.ArrayList;
import java.util.Date;

public class AudioDownloader
{
  /**
   * Carries no extras; the action alone selects the roadblock load.
   */
  public static void loadRoadblock()
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_ROADBLOCK_INTENT_ACTION");
    StitcherApp.launchService(service);
  }

  /**
   * The invite code travels as an int under INVITE_ID.
   */
  public static void loadInviteFlow(int inviteCode) {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.putExtra("INVITE_ID", inviteCode);
    service.setAction("GET_INVITE_FLOW");
    StitcherApp.launchService(service);
  }

  /**
   * The bloc id, device id, expiration date and source go under sbid, guid, expiration and
   * subscriptionSource. The Date is stored through the Serializable overload of putExtra.
   */
  public static void loadHowlUser(int subscriptionBlocId, String deviceId, Date expirationDate, String source)
  {
    Intent intent = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    intent.setAction("LOAD_HOWL_USER");
    intent.putExtra("sbid", subscriptionBlocId);
    intent.putExtra("guid", deviceId);
    intent.putExtra("expiration", expirationDate);
    intent.putExtra("subscriptionSource", source);
    StitcherApp.launchService(intent);
  }

  /**
   * Extras are looked up by exact string, so the key "ufpInfiniteSrolling" must be used letter for
   * letter wherever it is read.
   */
  public static void loadFrontPageAdditionalItems(int firstEpisodeIndex, boolean fromInfiniteScroll)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_FRONT_PAGE_ADDITIONAL_ITEMS");
    service.putExtra("ufpInfiniteSrolling", fromInfiniteScroll);
    service.putExtra("ufpStartIndex", firstEpisodeIndex);
    StitcherApp.launchService(service);
  }

  /**
   * Shares the CACHE_EPISODES action with cacheEpisodes but adds forceDownload true and a list id,
   * while cacheEpisodes sends shouldPreload instead.
   */
  public static void cacheEpisodesForList(long listId)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("CACHE_EPISODES");
    service.putExtra("forceDownload", true);
    service.putExtra("listId", listId);
    StitcherApp.launchService(service);
  }

  /**
   * Station and carousel ids go as longs under stationId and carouselId.
   */
  public static void loadCarousel(long stationId, long carouselId) {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_CAROUSEL");
    service.putExtra("stationId", stationId);
    service.putExtra("carouselId", carouselId);
    StitcherApp.launchService(service);
  }

  /**
   * seasonId is added only when a season is given, so a null season leaves the key absent rather
   * than sending a default. The paging values go under indexOfFirstEpisodeToGrab and
   * maxResultsToReturnForFeed.
   */
  public static void loadAdditionalEpisodesForFeed(long feedId, long stationId, long listId, int firstEpisodeIndex, int maxEpisodes, Season season)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_ADDITIONAL_EPISODES_FOR_FEED");
    service.putExtra("feedId", feedId);
    service.putExtra("stationId", stationId);
    service.putExtra("listId", listId);
    if (season != null) {
      service.putExtra("seasonId", season.getId());
    }
    service.putExtra("indexOfFirstEpisodeToGrab", firstEpisodeIndex);
    service.putExtra("maxResultsToReturnForFeed", maxEpisodes);
    StitcherApp.launchService(service);
  }

  /**
   * fromSchedule is stored under KEY_IS_AUTO_REFRESH, next to the cache, alert and auto-play
   * flags. callbackExtras are merged last, so a callback key equal to one of these replaces it.
   */
  public static void loadStation(long stationId, long listId, long feedId, boolean autoPlay, Bundle callbackExtras, boolean alertOnLoadFail, boolean loadEpisodesToCache, boolean fromSchedule)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_STATION");
    service.putExtra("LOAD_EPISODES_TO_CACHE", loadEpisodesToCache);
    service.putExtra("stationId", stationId);
    service.putExtra("listId", listId);
    service.putExtra("feedId", feedId);
    service.putExtra("ALERT_ON_LOAD_FAIL", alertOnLoadFail);
    service.putExtra("KEY_IS_AUTO_PLAY", autoPlay);
    service.putExtra("KEY_IS_AUTO_REFRESH", fromSchedule);
    if (callbackExtras != null) {
      service.putExtras(callbackExtras);
    }
    StitcherApp.launchService(service);
  }

  /**
   * The Playlist2 goes through one of putExtra's Parcelable or Serializable overloads, so it
   * travels inside the intent rather than as ids.
   */
  public static void loadEpisodeStationPlaylist(long stationId, long listId, Playlist2 playlist)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_EPISODE_STATION_PLAYLIST");
    service.putExtra("stationId", stationId);
    service.putExtra("listId", listId);
    service.putExtra("playList", playlist);
    StitcherApp.launchService(service);
  }

  /**
   * Sends only the episode id plus any callback extras.
   */
  public static void loadEpisodeFeedAndPlay(long episodeId, Bundle callbackExtras)
  {
    Intent intent = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    intent.setAction("LOAD_EPISODE_FEED_AND_PLAY");
    intent.putExtra("episodeId", episodeId);
    if (callbackExtras != null) {
      intent.putExtras(callbackExtras);
    }
    StitcherApp.launchService(intent);
  }

  /**
   * The account user name and provider go under user_email and user_epx. The user_email key is the
   * same one authenticateUser and registerUser use for an email.
   */
  public static void authenticateFeed(long feedId, String accountUserName, String accountProvider)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("AUTHENTICATE_FEED");
    service.putExtra("feedId", feedId);
    service.putExtra("user_email", accountUserName);
    service.putExtra("user_epx", accountProvider);
    StitcherApp.launchService(service);
  }

  /**
   * Delegates with parentFeedIncluded false, and that method in turn fixes wizardRecoPlaylist to
   * false.
   */
  public static void loadRecoListForFeed(long feedId, boolean autoPlay)
  {
    loadRecoListWithParentOption(feedId, false, autoPlay);
  }

  /**
   * allowWelcomeAdCart goes under KEY_ALLOW_WELCOME_AD_CART, and callbackExtras are merged after
   * the fixed extras.
   */
  public static void loadFeed(long feedId, boolean autoPlay, Bundle callbackExtras, boolean allowWelcomeAdCart) {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_FEED");
    service.putExtra("feedId", feedId);
    service.putExtra("KEY_ALLOW_WELCOME_AD_CART", allowWelcomeAdCart);
    service.putExtra("KEY_IS_AUTO_PLAY", autoPlay);
    if (callbackExtras != null) {
      service.putExtras(callbackExtras);
    }
    StitcherApp.launchService(service);
  }

  /**
   * Fixes wizardRecoPlaylist to false and forwards to loadRecoList.
   */
  public static void loadRecoListWithParentOption(long feedId, boolean parentFeedIncluded, boolean autoPlay)
  {
    loadRecoList(feedId, parentFeedIncluded, false, autoPlay);
  }

  /**
   * This is the only method that builds LOAD_RECO_LIST, so the two shortcuts above differ only in
   * the flags they pass.
   */
  public static void loadRecoList(long feedId, boolean parentFeedIncluded, boolean wizardRecoPlaylist, boolean autoPlay) {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_RECO_LIST");
    service.putExtra("feedId", feedId);
    service.putExtra("parentFeedIncluded", parentFeedIncluded);
    service.putExtra("wizardRecoPlaylist", wizardRecoPlaylist);
    service.putExtra("KEY_IS_AUTO_PLAY", autoPlay);
    StitcherApp.launchService(service);
  }

  /**
   * Rebuilds a request from a stored retry intent: its KEY_RETRY_INTENT_ACTION extra becomes the
   * action, and its KEY_RETRY_INTENT_EXTRAS bundle becomes the extras. A null intent does nothing,
   * and a missing action string leaves the action null.
   */
  public static void retry(Intent retryIntent)
  {
    if (retryIntent == null)
      return;
    Intent action = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    action.setAction(retryIntent.getStringExtra("KEY_RETRY_INTENT_ACTION"));
    Bundle extras = retryIntent.getBundleExtra("KEY_RETRY_INTENT_EXTRAS");
    if (extras != null) {
      action.putExtras(extras);
    }
    StitcherApp.launchService(action);
  }

  /**
   * The email key is the namespaced com.pelvarel.app.EMAIL, unlike the user_email key of the login
   * methods.
   */
  public static void resetPassword(String accountEmail)
  {
    Intent intent = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    intent.setAction("RESET_PASSWORD");
    intent.putExtra("com.pelvarel.app.EMAIL", accountEmail);
    StitcherApp.launchService(intent);
  }

  /**
   * Query and start index go under searchPhrase and startIndex.
   */
  public static void loadSearch(String query, int startIndex)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_SEARCH");
    service.putExtra("searchPhrase", query);
    service.putExtra("startIndex", startIndex);
    StitcherApp.launchService(service);
  }

  /**
   * Sends the station name and the feed id under name and feedId.
   */
  public static void loadNewFavoriteStation(String name, long feedId)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_NEW_FAVORITE_STATION");
    service.putExtra("name", name);
    service.putExtra("feedId", feedId);
    StitcherApp.launchService(service);
  }

  /**
   * The alert id travels as a String, and callback extras are merged last as in loadStation.
   */
  public static void loadAlertAndPlay(String alertId, Bundle callbackExtras)
  {
    Intent intent = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    intent.setAction("LOAD_ALERT_AND_PLAY");
    intent.putExtra("alertId", alertId);
    if (callbackExtras != null) {
      intent.putExtras(callbackExtras);
    }
    StitcherApp.launchService(intent);
  }

  /**
   * Uses com.pelvarel.app.EMAIL as resetPassword does, plus EXTRA_PASSWORD.
   */
  public static void updateEmailAndPassword(String accountEmail, String accountPassword)
  {
    Intent intent = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    intent.setAction("UPDATE_EMAIL_AND_PASSWORD");
    intent.putExtra("com.pelvarel.app.EMAIL", accountEmail);
    intent.putExtra("EXTRA_PASSWORD", accountPassword);
    StitcherApp.launchService(intent);
  }

  /**
   * Carries the share key and refid as strings plus any callback extras.
   */
  public static void loadShareKeyAndPlay(String key, String refid, Bundle callbackExtras)
  {
    Intent intent = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    intent.setAction("LOAD_SHARE_KEY_AND_PLAY");
    intent.putExtra("shareKey", key);
    intent.putExtra("refid", refid);
    if (callbackExtras != null) {
      intent.putExtras(callbackExtras);
    }
    StitcherApp.launchService(intent);
  }

  /**
   * Unboxes each ArrayList<Long> into a long[] so the ids go through putExtra's primitive-array
   * overload. A null element throws in longValue(), and a null list throws in size().
   */
  public static void createFavoritesFromWizardSelections(ArrayList<Long> categoryFilters, ArrayList<Long> searchIds, ArrayList<Long> nonSearchIds)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("CREATE_FAVORITES_FROM_WIZARD_SELECTIONS");

    long[] categoryFilterArray = new long[categoryFilters.size()];
    for (int i = 0; i < categoryFilters.size(); i++) {
      categoryFilterArray[i] = ((Long)categoryFilters.get(i)).longValue();
    }
    long[] searchArray = new long[searchIds.size()];
    for (int i = 0; i < searchIds.size(); i++) {
      searchArray[i] = ((Long)searchIds.get(i)).longValue();
    }
    long[] nonSearchArray = new long[nonSearchIds.size()];
    for (int i = 0; i < nonSearchIds.size(); i++) {
      nonSearchArray[i] = ((Long)nonSearchIds.get(i)).longValue();
    }

    service.putExtra("categoryIds", categoryFilterArray);
    service.putExtra("searchIds", searchArray);
    service.putExtra("nonSearchIds", nonSearchArray);
    StitcherApp.launchService(service);
  }

  /**
   * loadLive is the only extra.
   */
  public static void loadFavoriteStations(boolean loadLive)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_FAVORITE_STATIONS");
    service.putExtra("loadLive", loadLive);
    StitcherApp.launchService(service);
  }

  /**
   * clearOldItems and userInitiated go under ufpClearOldItems and ufpUserInitiated.
   */
  public static void loadFrontPage(boolean userInitiated, boolean clearOldItems)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_FRONT_PAGE");
    service.putExtra("ufpClearOldItems", clearOldItems);
    service.putExtra("ufpUserInitiated", userInitiated);
    StitcherApp.launchService(service);
  }

  /**
   * Same cache, alert and schedule flags as loadStation, but without any ids or callback extras.
   */
  public static void loadListenLater(boolean alertOnLoadFail, boolean loadEpisodesToCache, boolean fromSchedule)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_LISTEN_LATER");
    service.putExtra("LOAD_EPISODES_TO_CACHE", loadEpisodesToCache);
    service.putExtra("ALERT_ON_LOAD_FAIL", alertOnLoadFail);
    service.putExtra("KEY_IS_AUTO_REFRESH", fromSchedule);
    StitcherApp.launchService(service);
  }

  /**
   * Each of the eight arguments gets its own extra; the booleans use KEY_IS_ prefixed keys and the
   * ids use plain names.
   */
  public static void loadAdCart(boolean isForceNext, boolean isWelcomeAdCart, boolean isNewStation, long stationId, long previousFeedId, long previousEpisodeId, long nextFeedId, long nextEpisodeId)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_AD_CART");
    service.putExtra("KEY_IS_FORCE_NEXT", isForceNext);
    service.putExtra("KEY_IS_WELCOME_AD_CART", isWelcomeAdCart);
    service.putExtra("KEY_IS_NEW_STATION", isNewStation);
    service.putExtra("stationId", stationId);
    service.putExtra("previousFeedId", previousFeedId);
    service.putExtra("previousEpisodeId", previousEpisodeId);
    service.putExtra("nextFeedId", nextFeedId);
    service.putExtra("nextEpisodeId", nextEpisodeId);
    StitcherApp.launchService(service);
  }

  /**
   * Action only, no extras.
   */
  public static void loadWizard() {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_WIZARD_ACTION");
    StitcherApp.launchService(service);
  }

  /**
   * Shortcut for loadFeed with no callback extras and the welcome ad cart allowed.
   */
  public static void loadFeedAllowingWelcomeAdCart(long feedId, boolean autoPlay)
  {
    loadFeed(feedId, autoPlay, null, true);
  }

  /**
   * The head unit name goes under HEAD_UNIT.
   */
  public static void checkProtocolConnection(String headUnit)
  {
    Intent intent = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    intent.setAction("CHECK_PROTOCOL_CONNECTION");
    intent.putExtra("HEAD_UNIT", headUnit);
    StitcherApp.launchService(intent);
  }

  /**
   * Email and password go under user_email and user_password, the same keys registerUser uses;
   * only the action tells the two requests apart.
   */
  public static void authenticateUser(String accountEmail, String accountPassword) {
    Intent intent = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    intent.setAction("AUTHENTICATE_USER");
    intent.putExtra("user_email", accountEmail);
    intent.putExtra("user_password", accountPassword);
    StitcherApp.launchService(intent);
  }

  /**
   * fromRetry goes under FROM_RETRY.
   */
  public static void loadUser(boolean fromRetry)
  {
    Intent intent = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    intent.setAction("LOAD_USER");
    intent.putExtra("FROM_RETRY", fromRetry);
    StitcherApp.launchService(intent);
  }

  public static void loadBannedFeeds() {
    Intent intent = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    intent.setAction("LOAD_BANNED_FEEDS");
    StitcherApp.launchService(intent);
  }

  public static void registerUser(String accountEmail, String accountPassword)
  {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("REGISTER_USER");
    service.putExtra("user_email", accountEmail);
    service.putExtra("user_password", accountPassword);
    StitcherApp.launchService(service);
  }

  public static void cacheEpisodes(boolean shouldPreload)
  {
    Intent actionIntent = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    actionIntent.setAction("CACHE_EPISODES");
    actionIntent.putExtra("shouldPreload", shouldPreload);
    StitcherApp.launchService(actionIntent);
  }

  public static void loadStationGroups() {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_STATION_GROUPS");
    StitcherApp.launchService(service);
  }

  /**
   * refresh and autoRefresh send the same REFRESH action and differ only in KEY_IS_AUTO_REFRESH,
   * which is false here and true below.
   */
  public static void refresh() {
    Intent actionIntent = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    actionIntent.setAction("REFRESH");
    actionIntent.putExtra("KEY_IS_AUTO_REFRESH", false);
    StitcherApp.launchService(actionIntent);
  }

  public static void autoRefresh() {
    Intent actionIntent = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    actionIntent.setAction("REFRESH");
    actionIntent.putExtra("KEY_IS_AUTO_REFRESH", true);
    StitcherApp.launchService(actionIntent);
  }

  /**
   * Unlike loadFrontPage, this first clears station 9 with list 0 in the shared database, directly
   * on the calling thread. It then sends LOAD_FRONT_PAGE without any ufp extras.
   */
  public static void reloadFrontPage() {
    LoaderService.getSharedDatabase().clearStation(9L, 0L);
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_FRONT_PAGE");
    StitcherApp.launchService(service);
  }

  public static void loadSubscription() {
    Intent service = new Intent(StitcherApp.getAppContext(), LoaderService.class);
    service.setAction("LOAD_SUBSCRIPTION");
    StitcherApp.launchService(service);
  }
}
