/*
 * Shows one podcast with its episodes and similar podcasts, and keeps that screen in step with
 * stored data and app broadcasts. onCreateView builds the views and wires their listeners, and
 * onStart registers the receiver and passes the arguments or the last extras to handleExtras.
 * handleExtras finds the podcast in PlaylistStore or asks LoaderService to load it, then runs
 * readEpisodes, sortEpisodes and refreshEpisodes. That chain turns the stored episodes into the
 * season-filtered episodeItems list that the episode adapter shows. The static accessors let the
 * numbered helper classes read and change the fragment's private state. A single-thread executor
 * runs store and play tasks one after another, in the order they are submitted.
 */
package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.dg;
import android.support.v7.di;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Season;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.FeedBanManager;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions;
import com.pelvarel.utils.UrlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A podcast's page: its name, author, description and actions (play all, follow, rate, ban,
 * share, donate, subscriber sign-in), then a pager with its episodes (season filter, sort, more)
 * and similar podcasts. Opened for a feed (FEED, STATION), for an episode (EPISODE: that episode
 * is the current one) or inside the player (PLAYER: it follows the episode playing and can show
 * the episode's page). Arguments: "feedId", "episodeId", "stationId", "listId", "contentType" (a
 * ContentType). What is not stored yet is loaded; FEED_LOADED then fills the page.
 */
public class FeedDetailFragment extends Fragment {
  private static final String TAG = FeedDetailFragment.class.getSimpleName();
  /**
   * Page indices used by Pages, the tab buttons and the accessors; instantiateItem and
   * getPageTitle rely on 0 being episodes and 1 being similar podcasts.
   */
  private static final int EPISODES_PAGE = 0;
  private static final int RECOMMENDATIONS_PAGE = 1;
  /**
   * Number of episodes each "more" tap requests; loadMore uses the stored count as the offset, so
   * with 20 stored it asks for 10 starting at 20.
   */
  private static final int PAGE_SIZE = 10;
  /** The page's store and play tasks, in order, off the main thread. */
  private static final ExecutorService tasks = Executors.newSingleThreadExecutor();

  /**
   * Stays UNKNOWN until the first handleExtras, and onStart reads that to decide whether to use
   * the fragment arguments.
   */
  private ContentType contentType = ContentType.UNKNOWN;
  /**
   * Copy of the extras last handled; onStart passes this same object back, and handleExtras then
   * skips the copy.
   */
  private Bundle extras = new Bundle();
  /** The station and list the page was opened from (0 for none). */
  private long stationId;
  private long listId;
  /**
   * After a request for an unstored id this holds a Podcast built from that id alone, with no
   * name, so updateHeader disables follow until the stored podcast replaces it.
   */
  private Podcast feed;
  /**
   * The episode named by the extras, or else the newest one; it drives rating, info and the
   * subscription-locked buttons.
   */
  private Episode currentEpisode;
  /** The feed's stored episodes, in the chosen order. */
  private final ArrayList<Episode> episodes = new ArrayList<Episode>();
  /** The episodes shown: those of the chosen season. */
  private final ArrayList<Episode> episodeItems = new ArrayList<Episode>();
  /**
   * Backs recommendationAdapter; displayRecommendations keeps out the podcast shown here.
   */
  private final List<Podcast> recommendations = new ArrayList<Podcast>();
  /**
   * Null means all seasons; any season also hides the more button.
   */
  private Season selectedSeason;
  private SortOptions.SortOrder sortOrder = SortOptions.SortOrder.PUBLISHED_DATE_DESC;
  private boolean pendingFeedAction = false;
  private boolean recommendationsLoaded = false;
  /**
   * Id of the feed load in flight, or 0; it makes the empty text read "loading" and stops repeat
   * loadFeed calls for the same id.
   */
  private long requestedFeedId = 0;
  /**
   * Last URL given to showInfoPage, so the same URL is not loaded again.
   */
  private String shownInfoUrl;
  /**
   * Donate intent built for the feed; null hides the external button.
   */
  private Intent externalIntent;

  private ViewFlipper webViewFlipper;
  private View webViewProgress;
  private WebView webView;
  private View headerView;
  private TextView titleView;
  private TextView feedActionLabel;
  private TextView descriptionView;
  private Button followButton;
  private View subscribeButton;
  private View gotoFeedButton;
  private View infoButton;
  private View externalButton;
  private Button seasonButton;
  private ImageButton sortButton;
  private ViewPager pager;
  private View episodesPage;
  private ListView episodeListView;
  private View moreButton;
  private TextView emptyView;
  private ListView recommendationListView;
  /**
   * Both adapters are bound to the fragment's own lists, so the lists change in place and are
   * followed by notifyDataSetChanged.
   */
  private dg episodeAdapter;
  private di recommendationAdapter;
  /**
   * At most one episode or feed popup at a time; dismissPopups closes the old one before a new one
   * is made.
   */
  private PopupMenu popupMenu;
  private PopupMenu seasonPopup;
  /**
   * Kept so handleExtras can replay onPageSelected for the page on screen.
   */
  private ViewPager.OnPageChangeListener pageListener;

  /**
   * One listener shared by the author label and the helpers through getFeedActionClickListener.
   */
  private final View.OnClickListener feedActionClickListener = new FeedDetailFragment$18(this);
  /**
   * Registered in onStart and unregistered in onStop, so broadcasts are handled only while the
   * fragment is started.
   */
  private final StitcherBroadcastReceiver receiver = new FeedDetailFragment$17(this, "FeedDetailReceiver");

  /** The two pages of the pager: episodes and similar podcasts. */
  private class Pages extends PagerAdapter {
    @Override
    public int getCount() {
      // Must match the two page indices above.
      return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Each page's key object is its own view, as instantiateItem returns it.
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The same two view objects are reused; destroyItem removes them first, since a view with a
      // parent cannot be added to another one.
      View page = (position == EPISODES_PAGE) ? episodesPage : recommendationListView;
      container.addView(page);
      return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return getString((position == EPISODES_PAGE) ? R.string.all_episodes : R.string.similar_podcasts);
    }
  }

  /** Shows the progress until the episode's page is loaded; a failed load flips back. */
  private static class InfoPageClient extends WebViewClient {
    private final View progress;

    InfoPageClient(View progress) {
      this.progress = progress;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Runs once the page has loaded, including after an error, so the progress does not stay up.
      progress.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // The error is only broadcast here; the text joins code and description, so 404 and "Not
      // Found" give "404 Not Found".
      StitcherApp.broadcast(new Intent("WEB_VIEW_ERROR").putExtra("com.pelvarel.app.EXTRA_ERROR", errorCode + " " + description));
    }
  }

  // ---
  // --- accessors of the FeedDetailFragment$N helpers
  // ---

  static String getLogTag() {
    return TAG;
  }

  static ContentType getContentType(FeedDetailFragment f) {
    return f.contentType;
  }

  static BaseActivity getHostActivity(FeedDetailFragment f) {
    return (BaseActivity) f.getActivity();
  }

  /**
   * The fragment argument is ignored, and so are those of the cr, cu and PlaylistStore getters
   * below.
   */
  static Context getAppContext(FeedDetailFragment f) {
    return StitcherApp.getAppContext();
  }

  static cr getSession(FeedDetailFragment f) {
    return cr.a();
  }

  static cu getUserInfo(FeedDetailFragment f) {
    return cu.a();
  }

  static PlaylistStore getDatabase(FeedDetailFragment f) {
    return PlaylistStore.getInstance();
  }

  /** The station the page was opened from. */
  static long getUserId(FeedDetailFragment f) {
    return f.stationId;
  }

  /** The list the page was opened from. */
  static long getPlaylistId(FeedDetailFragment f) {
    return f.listId;
  }

  static Bundle getArgumentsBundle(FeedDetailFragment f) {
    return f.extras;
  }

  static Podcast getFeed(FeedDetailFragment f) {
    return f.feed;
  }

  /**
   * Same object as getFeed.
   */
  static Podcast getSelectedPodcast(FeedDetailFragment f) {
    return f.feed;
  }

  static Episode getCurrentEpisode(FeedDetailFragment f) {
    return f.currentEpisode;
  }

  /**
   * Returns the live list, not a copy; a helper that changes it should call refreshEpisodes so
   * episodeItems follows.
   */
  static ArrayList<Episode> getEpisodes(FeedDetailFragment f) {
    return f.episodes;
  }

  static Collection<Episode> getEpisodeItems(FeedDetailFragment f) {
    return f.episodeItems;
  }

  static List<Podcast> getRecommendations(FeedDetailFragment f) {
    return f.recommendations;
  }

  static PopupMenu getPopupMenu(FeedDetailFragment f) {
    return f.popupMenu;
  }

  static PopupMenu getSeasonPopup(FeedDetailFragment f) {
    return f.seasonPopup;
  }

  static TextView getTitleView(FeedDetailFragment f) {
    return f.titleView;
  }

  static TextView getDescriptionView(FeedDetailFragment f) {
    return f.descriptionView;
  }

  static TextView getFeedActionLabel(FeedDetailFragment f) {
    return f.feedActionLabel;
  }

  static View.OnClickListener getFeedActionClickListener(FeedDetailFragment f) {
    return f.feedActionClickListener;
  }

  static Intent getExternalIntent(FeedDetailFragment f) {
    return f.externalIntent;
  }

  static View getHeaderView(FeedDetailFragment f) {
    return f.headerView;
  }

  static View getWebViewProgress(FeedDetailFragment f) {
    return f.webViewProgress;
  }

  static ViewFlipper getWebViewFlipper(FeedDetailFragment f) {
    return f.webViewFlipper;
  }

  static ListView getEpisodeListView(FeedDetailFragment f) {
    return f.episodeListView;
  }

  static AdapterView<?> getRecommendationListView(FeedDetailFragment f) {
    return f.recommendationListView;
  }

  static int getEpisodesPageIndex(FeedDetailFragment f) {
    return EPISODES_PAGE;
  }

  static int getRecommendationsPageIndex(FeedDetailFragment f) {
    return RECOMMENDATIONS_PAGE;
  }

  static View getEpisodesPage(FeedDetailFragment f) {
    return f.episodesPage;
  }

  static View getRecommendationsPage(FeedDetailFragment f) {
    return f.recommendationListView;
  }

  static boolean isPendingFeedAction(FeedDetailFragment f) {
    return f.pendingFeedAction;
  }

  static void setPendingFeedAction(FeedDetailFragment f, boolean pending) {
    f.pendingFeedAction = pending;
  }

  static void setRecommendationsLoaded(FeedDetailFragment f, boolean loaded) {
    f.recommendationsLoaded = loaded;
  }

  static String getAllSeasonsLabel(FeedDetailFragment f) {
    // Uses the application context, so this works even when the fragment is not attached.
    return StitcherApp.getAppContext().getString(R.string.all_seasons);
  }

  static void setSelectedSeason(FeedDetailFragment f, Season season) {
    // The field is set even before the views exist; buildSeasonPopup calls this again later to
    // apply the label.
    f.selectedSeason = season;
    if (f.seasonButton != null) {
      f.seasonButton.setText((season != null) ? season.getName() : getAllSeasonsLabel(f));
    }
  }

  static SortOptions.SortOrder getSortOrder(FeedDetailFragment f) {
    return f.sortOrder;
  }

  static void setSortOrder(FeedDetailFragment f, SortOptions.SortOrder order) {
    f.sortOrder = order;
    // Reorders episodes only; episodeItems follows at the next refreshEpisodes.
    f.sortEpisodes();
    if (f.sortButton != null) {
      f.sortButton.setImageResource(SortOptions.iconForSort(order));
    }
  }

  /** The sort button switches between the newest and the oldest episodes first. */
  static int getSortMenuId(FeedDetailFragment f) {
    // With PUBLISHED_DATE_DESC current, the flip gives PUBLISHED_DATE_ASC, and its menu id is
    // returned.
    return SortOptions.menuIdForSort(SortOptions.flipSortOrder(f.sortOrder));
  }

  static void setFilterVisible(FeedDetailFragment f, boolean visible) {
    if (f.headerView != null) {
      // The season and sort controls sit in the header under this id.
      f.headerView.findViewById(R.id.episode_filter).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  static void setEpisodeScrollPosition(FeedDetailFragment f, int position) {
    if (f.episodeListView != null) {
      f.episodeListView.setSelection(position);
    }
  }

  /** Shows the episodes of the chosen season again. */
  static void refreshEpisodes(FeedDetailFragment f) {
    // Rebuilds episodeItems in the sorted order of episodes; with season id 3 chosen, only
    // episodes whose seasonIdOf is 3 are kept.
    f.episodeItems.clear();
    for (Episode episode : f.episodes) {
      if (f.selectedSeason == null || seasonIdOf(episode) == f.selectedSeason.getId()) {
        f.episodeItems.add(episode);
      }
    }
    if (f.episodeAdapter != null) {
      f.episodeAdapter.notifyDataSetChanged();
    }
    updateEmptyState(f);
  }

  /** More episodes arrived (count of them), or the shown ones changed (0). */
  static void updateEpisodeList(FeedDetailFragment f, int count) {
    // New episodes are read from the store again so they are sorted and filtered with the rest; a
    // count of 0 only redraws.
    if (count > 0) {
      f.readEpisodes();
      refreshEpisodes(f);
    } else if (f.episodeAdapter != null) {
      f.episodeAdapter.notifyDataSetChanged();
    }
    if (f.moreButton != null) {
      // Re-enables the button that loadMore disabled while its request ran.
      f.moreButton.setEnabled(true);
    }
    updateEmptyState(f);
  }

  static void refreshAdapter(FeedDetailFragment f, Adapter adapter) {
    // A ListView with a footer wraps its adapter in a HeaderViewListAdapter, so this unwraps it to
    // reach the BaseAdapter to notify.
    if (adapter instanceof HeaderViewListAdapter) {
      adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
    }
    if (adapter instanceof BaseAdapter) {
      ((BaseAdapter) adapter).notifyDataSetChanged();
    }
  }

  static void updateNowPlaying(FeedDetailFragment f) {
    if (f.episodeAdapter != null) {
      f.episodeAdapter.notifyDataSetChanged();
    }
    if (f.recommendationAdapter != null) {
      f.recommendationAdapter.notifyDataSetChanged();
    }
  }

  static void updateEmptyState(FeedDetailFragment f) {
    if (f.emptyView == null) {
      return;
    }
    // While a feed load is pending, the empty text reads as loading instead of "no episodes".
    f.emptyView.setText((f.requestedFeedId != 0) ? R.string.loading : R.string.episode_list_empty);
    f.emptyView.setVisibility(f.episodeItems.isEmpty() ? View.VISIBLE : View.GONE);
    // With a season chosen, more is hidden: paging by offset counts all episodes, not those of one
    // season.
    f.moreButton.setVisibility(f.episodeItems.isEmpty() || f.selectedSeason != null ? View.GONE : View.VISIBLE);
  }

  /** A tapped episode plays. */
  static void onEpisodeSelected(FeedDetailFragment f, int position) {
    // Guards against positions outside episodeItems, such as the footer row, whose index equals
    // episodeItems.size().
    if (f.feed != null && position >= 0 && position < f.episodeItems.size()) {
      // Passing the effective id makes openFeed match this feed and play the episode instead of
      // opening a page.
      f.openFeed(f.feed.getEffectiveId(), position);
    }
  }

  static void onInfoButtonClick(FeedDetailFragment f) {
    if (f.currentEpisode == null || f.feed == null) {
      return;
    }
    Intent intent = new Intent(f.getActivity(), EpisodeInfoActivity.class);
    intent.putExtra("feedId", f.feed.getPodcastId());
    intent.putExtra("episodeId", f.currentEpisode.getId());
    intent.putExtra("fromPlayer", ContentType.PLAYER.equals(f.contentType));
    f.startActivity(intent);
  }

  /** Follows (adds to the favorites) or unfollows the podcast. */
  static void onFollowButtonClick(FeedDetailFragment f) {
    if (f.feed == null) {
      return;
    }
    Episode latest = f.newestEpisode();
    long episodeId = (latest != null) ? latest.getId() : 0L;
    // When cu.a().an() is true, the favorites screen handles following; otherwise the store is
    // updated here.
    if (cu.a().an()) {
      // The user picks the favorite lists.
      Intent intent = new Intent(f.getActivity(), ManageFavoritesActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("feedId", f.feed.getPodcastId());
      intent.putExtra("feedName", f.feed.getName());
      intent.putExtra("episodeId", episodeId);
      intent.putExtra("thumbnailUrl", f.feed.getImage());
      f.startActivity(intent);
      return;
    }
    boolean following = f.isFollowing();
    // the store flips the mark the podcast carries: the one the page shows
    f.feed.setExpanded(following);
    // Passes the newest episode's id, or 0 when the feed has no stored episodes.
    PlaylistStore.getInstance().updateFavorite(f.feed, episodeId);
    // The message reflects the state before the tap: following before means it was just removed.
    Toast.makeText(f.getActivity(), following ? R.string.favorite_removed : R.string.favorite_added, Toast.LENGTH_LONG).show();
    f.updateHeader();
  }

  static void loadRecommendations(FeedDetailFragment f, long feedId) {
    if (f.feed != null) {
      // A feedId of 0 falls back to the shown feed's effective id.
      LoaderService.ProtocolLoader.loadRecommendations((feedId != 0) ? feedId : f.feed.getEffectiveId(), false);
    }
  }

  static void displayRecommendations(FeedDetailFragment f, long feedId) {
    f.recommendations.clear();
    for (Podcast podcast : LoaderService.getRecommendations()) {
      // Drops the podcast itself, matched on its podcast id, from its own list of similar
      // podcasts.
      if (podcast.getPodcastId() != feedId) {
        f.recommendations.add(podcast);
      }
    }
    if (f.recommendationAdapter != null) {
      f.recommendationAdapter.notifyDataSetChanged();
    }
  }

  /** Opens another podcast's page; the podcast given is one of the recommendations shown. */
  static void openRecommendation(FeedDetailFragment f, long feedId, Podcast podcast, List<Podcast> recommendations) {
    StitcherApp.launch(new Intent("GOTO_FEED").putExtra("EXTRA_FEED_ID", podcast.getPodcastId()));
  }

  // ---
  // --- actions
  // ---

  /** The overflow button of an episode row (tagged with its episode): the episode's menu. */
  public void onEpisodeActionClick(View view) {
    // Finds the row's tagged episode in the shown list; a negative result means it is no longer
    // shown, and nothing opens.
    int position = Episode.indexOf(view.getTag(), episodeItems);
    if (position < 0) {
      return;
    }
    Episode episode = episodeItems.get(position);
    dismissPopups();
    popupMenu = new PopupMenu(getActivity(), view, Gravity.LEFT);
    popupMenu.inflate(R.menu.feed_episode_menu);
    MenuItem heard = popupMenu.getMenu().findItem(R.id.menu_episode_action_mark_heard);
    // The title depends on whether getHeardStatus() equals 2.
    heard.setTitle(episode.getHeardStatus() == 2 ? R.string.menu_item_mark_not_heard : R.string.menu_item_mark_heard);
    // The episode's own feed is open already, unless the page is the player's.
    popupMenu.getMenu().findItem(R.id.menu_episode_action_open_feed).setVisible(ContentType.PLAYER.equals(contentType));
    popupMenu.setOnMenuItemClickListener(new FeedDetailFragment$2(this, episode, position));
    popupMenu.show();
  }

  /**
   * Plays the feed from the episode at the position when it is this page's feed, otherwise opens
   * that feed's page.
   */
  public void openFeed(long feedId, int position) {
    // Any of the feed's three ids counts as this page's feed; with no feed loaded, or another id,
    // the feed's page is opened instead.
    if (feed == null || (feedId != feed.getPodcastId() && feedId != feed.getEffectiveId() && feedId != feed.getFeedId())) {
      StitcherApp.launch(new Intent("GOTO_FEED").putExtra("EXTRA_FEED_ID", feedId));
      return;
    }
    if (position < 0 || position >= episodeItems.size()) {
      return;
    }
    Episode episode = episodeItems.get(position);
    // Tapping the episode already playing opens the player instead of restarting it.
    if (PlaybackService.getCurrentEpisode() != null && PlaybackService.getCurrentEpisodeId() == episode.getId()) {
      Section.launch(getHostActivity(this));
      return;
    }
    beginPlayback();
    PlaybackService.PlayIntents.playFeedEpisode(feed.getEffectiveId(), episode.getId());
  }

  /** Stores the episodes shown, then plays the feed. */
  public void onPlayAllClick() {
    if (feed == null || episodeItems.isEmpty()) {
      Toast.makeText(getActivity(), R.string.empty_playlist_no_play, Toast.LENGTH_LONG).show();
      return;
    }
    beginPlayback();
    // A copy of episodeItems is handed over, so later changes to the list do not reach the task;
    // the single thread runs this save before the play task below.
    tasks.execute(new FeedDetailFragment$9(this, "save episodes of " + feed.getPodcastId(), episodeItems.get(0).getId(), new ArrayList<Episode>(episodeItems)));
    Bundle play = new Bundle();
    play.putLong("feedId", feed.getEffectiveId());
    tasks.execute(new FeedDetailFragment$10(this, "play feed " + feed.getPodcastId(), play));
  }

  /** The rate, ban and menu buttons of the podcast. */
  public void onFeedActionClick(View view) {
    if (feed == null) {
      return;
    }
    int id = view.getId();
    // A rating carries the station, the list, the effective feed id and the current episode, or 0
    // without one.
    if (id == R.id.thumbs_up || id == R.id.thumbs_down) {
      boolean up = id == R.id.thumbs_up;
      Intent rate = new Intent(StitcherApp.getAppContext(), PostService.class);
      rate.setAction(up ? "THUMBS_UP" : "THUMBS_DOWN");
      rate.putExtra("stationId", stationId);
      rate.putExtra("listId", listId);
      rate.putExtra("feedId", feed.getEffectiveId());
      rate.putExtra("episodeId", (currentEpisode != null) ? currentEpisode.getId() : 0L);
      StitcherApp.launchService(rate);
      Toast.makeText(getActivity(), up ? R.string.rated_up : R.string.rated_down, Toast.LENGTH_SHORT).show();
    } else if (id == R.id.feed_ban) {
      FeedBanManager.banFeed(feed);
      Toast.makeText(getActivity(), R.string.feed_banned, Toast.LENGTH_LONG).show();
    } else if (id == R.id.feed_more) {
      dismissPopups();
      popupMenu = new PopupMenu(getActivity(), view, Gravity.RIGHT);
      popupMenu.inflate(R.menu.feed_menu);
      popupMenu.setOnMenuItemClickListener(new FeedDetailFragment$23(this, feed));
      popupMenu.show();
    }
  }

  /** Signs in to the podcast's own subscription. */
  public void onSubscribeClick() {
    if (feed == null) {
      return;
    }
    Intent intent = new Intent("PROMPT_FOR_AUTHENTICATION");
    intent.putExtra("authMethod", feed.getAuthMethod());
    intent.putExtra("feedId", feed.getPodcastId());
    intent.putExtra("feedName", feed.getName());
    StitcherApp.launch(intent);
  }

  /**
   * Shows the podcast named by the extras (the arguments, FEED_LOADED, or the player's
   * NOW_PLAYING_INFO), loading it when it is not stored.
   */
  public void handleExtras(Bundle newExtras) {
    if (newExtras == null) {
      return;
    }
    // An explicit content type wins; otherwise UNKNOWN becomes FEED and any other type is kept.
    if (newExtras.getSerializable("contentType") instanceof ContentType) {
      contentType = (ContentType) newExtras.getSerializable("contentType");
    } else if (ContentType.UNKNOWN.equals(contentType)) {
      contentType = ContentType.FEED;
    }
    // onStart can pass the fragment's own extras, and copying them onto themselves is skipped.
    if (newExtras != extras) {
      extras = new Bundle(newExtras);
    }
    // Missing keys keep the previous values, so later extras without a station or list do not
    // clear them.
    stationId = extras.getLong("stationId", stationId);
    listId = extras.getLong("listId", listId);
    long feedId = extras.getLong("feedId", 0L);
    long episodeId = extras.getLong("episodeId", 0L);
    PlaylistStore db = PlaylistStore.getInstance();
    // feedId is preferred over episodeId; with feedId 0 and episodeId 55, the feed of episode 55
    // is looked up.
    Podcast stored = (feedId != 0) ? db.getPodcast(feedId) : ((episodeId != 0) ? db.getFeedForEpisode(episodeId) : null);
    if (stored == null) {
      if (feedId != 0) {
        if (feed == null || feed.getPodcastId() != feedId) {
          // A stand-in with the feed's id, so FEED_LOADED can name it.
          feed = new Podcast(feedId);
        }
        // Requests each id once; the FEED_LOADED broadcast is expected to bring handleExtras back
        // with the podcast stored.
        if (requestedFeedId != feedId) {
          requestedFeedId = feedId;
          LoaderService.ProtocolLoader.loadFeed(feedId, false);
        }
      }
      updateHeader();
      updateEmptyState(this);
      return;
    }
    // Season choice and recommendations are reset only when the podcast id changes, not when the
    // same feed is reloaded.
    boolean newFeed = feed == null || feed.getPodcastId() != stored.getPodcastId();
    feed = stored;
    // Clearing the pending id turns the empty text back to "no episodes".
    requestedFeedId = 0;
    if (newFeed) {
      selectedSeason = null;
      recommendations.clear();
      recommendationsLoaded = false;
    }
    readEpisodes();
    // An episode id that is not stored falls back to the newest episode.
    currentEpisode = (episodeId != 0) ? db.getEpisode(episodeId) : null;
    if (currentEpisode == null) {
      currentEpisode = newestEpisode();
    }
    externalIntent = UrlUtils.buildDonateIntent(feed);
    if (ContentType.PLAYER.equals(contentType)) {
      showInfoPage(extras.getString("infoUrl"));
    }
    updateHeader();
    // Built before refreshEpisodes, so the kept season and its label are in place when the list is
    // filtered.
    buildSeasonPopup();
    refreshEpisodes(this);
    updateNowPlaying(this);
    // Replays the selection of the page on screen, so the listener reacts to the new feed as it
    // would to a page change.
    if (pageListener != null && pager != null) {
      pageListener.onPageSelected(pager.getCurrentItem());
    }
  }

  // ---
  // --- the page
  // ---

  private void readEpisodes() {
    episodes.clear();
    if (feed != null) {
      // Store order first, then sortEpisodes applies the chosen order.
      episodes.addAll(PlaylistStore.getInstance().getEpisodes(feed));
    }
    sortEpisodes();
  }

  /** The newest episode shown, whichever way the list is sorted; null when there is none. */
  private Episode newestEpisode() {
    if (episodes.isEmpty()) {
      return null;
    }
    // With the oldest first, the newest is the last element: with 5 episodes, index 4.
    return episodes.get(SortOptions.SortOrder.PUBLISHED_DATE_ASC.equals(sortOrder) ? episodes.size() - 1 : 0);
  }

  /** The store gives the newest first; the oldest first is the other order offered. */
  private void sortEpisodes() {
    // Sorts a copy and refills the same final list, so every holder of episodes sees the new
    // order.
    List<Episode> sorted = new ArrayList<Episode>(episodes);
    // Always sorts newest first, then reverses for oldest first; episodes with equal dates keep
    // their relative order, which is flipped when reversed.
    Collections.sort(sorted, (a, b) -> compareDates(a, b));
    if (SortOptions.SortOrder.PUBLISHED_DATE_ASC.equals(sortOrder)) {
      Collections.reverse(sorted);
    }
    episodes.clear();
    episodes.addAll(sorted);
  }

  /** Newest first by publishing date ("yyyy-MM-dd HH:mm:ss" sorts as text). */
  private static int compareDates(Episode a, Episode b) {
    // A missing date compares as the empty string, so those episodes come last when newest first
    // and first when oldest first.
    String dateA = (a.getPubDate() != null) ? a.getPubDate() : "";
    String dateB = (b.getPubDate() != null) ? b.getPubDate() : "";
    return dateB.compareTo(dateA);
  }

  /** The store keeps an episode's season id in its duration field (see EpisodeCursor). */
  private static long seasonIdOf(Episode episode) {
    return episode.getDurationMs();
  }

  private boolean isFollowing() {
    if (feed == null) {
      return false;
    }
    // Following means the podcast is in at least one selected playlist.
    for (com.pelvarel.api.classes.Playlist playlist : PlaylistStore.getInstance().getPlaylistsForPodcast(feed.getPodcastId())) {
      if (playlist.isSelected()) {
        return true;
      }
    }
    return false;
  }

  private void beginPlayback() {
    // Only hosts that are a PlaybackActivity are told that playback begins.
    if (getActivity() instanceof PlaybackActivity) {
      ((PlaybackActivity) getActivity()).beginPlayback(false);
    }
  }

  private void dismissPopups() {
    if (popupMenu != null) {
      popupMenu.dismiss();
      popupMenu = null;
    }
  }

  private void updateHeader() {
    // Does nothing before the views exist or a feed is known; handleExtras calls it again once
    // they are.
    if (titleView == null || feed == null) {
      return;
    }
    titleView.setText(feed.getName());
    // A podcast without a name is not loaded yet, so it cannot be followed.
    boolean known = !TextUtils.isEmpty(feed.getName());
    feedActionLabel.setText(TextUtils.isEmpty(feed.getAuthor()) ? getString(R.string.more_info) : feed.getAuthor());
    descriptionView.setText(TextUtils.isEmpty(feed.getDescription()) ? null : UrlUtils.fromHtmlString(feed.getDescription()));
    followButton.setText(isFollowing() ? R.string.following : R.string.follow);
    followButton.setEnabled(known);
    // The subscribe button needs a locked current episode and an auth method; going to the feed
    // shows for a locked episode or inside the player.
    boolean locked = currentEpisode != null && currentEpisode.isSubscriptionLocked();
    subscribeButton.setVisibility(locked && !TextUtils.isEmpty(feed.getAuthMethod()) ? View.VISIBLE : View.GONE);
    gotoFeedButton.setVisibility(locked || ContentType.PLAYER.equals(contentType) ? View.VISIBLE : View.GONE);
    infoButton.setVisibility(currentEpisode != null ? View.VISIBLE : View.GONE);
    externalButton.setVisibility(externalIntent != null ? View.VISIBLE : View.GONE);
  }

  private void buildSeasonPopup() {
    if (seasonButton == null || feed == null) {
      return;
    }
    List<Season> seasons = feed.getSeasons();
    seasonButton.setVisibility(seasons.isEmpty() ? View.GONE : View.VISIBLE);
    // Cleared first, so a feed without seasons leaves no old popup behind.
    seasonPopup = null;
    if (!seasons.isEmpty()) {
      seasonPopup = new PopupMenu(getActivity(), seasonButton, Gravity.LEFT);
      // Items run in order: all seasons first, then each season in the feed's order.
      seasonPopup.getMenu().add(getAllSeasonsLabel(this));
      for (Season season : seasons) {
        seasonPopup.getMenu().add(season.getName());
      }
      seasonPopup.setOnMenuItemClickListener(new FeedDetailFragment$13(this));
    }
    // Reapplies the button label for the season kept from before.
    setSelectedSeason(this, selectedSeason);
  }

  /** In the player, the playing episode's own page shows over the podcast's, when it has one. */
  private void showInfoPage(String infoUrl) {
    // TextUtils.equals treats two nulls as equal, so a null URL shown again does nothing.
    if (webViewFlipper == null || TextUtils.equals(infoUrl, shownInfoUrl)) {
      return;
    }
    shownInfoUrl = infoUrl;
    if (TextUtils.isEmpty(infoUrl)) {
      // Child 0 is the podcast page and child 1 the web view.
      webViewFlipper.setDisplayedChild(0);
      return;
    }
    // The progress stays up until InfoPageClient sees the page finish.
    webViewProgress.setVisibility(View.VISIBLE);
    webViewFlipper.setDisplayedChild(1);
    webView.loadUrl(infoUrl);
  }

  private void loadMore() {
    if (feed != null) {
      // Disabled so repeat taps do not request the same page; updateEpisodeList enables it again.
      moreButton.setEnabled(false);
      LoaderService.ProtocolLoader.loadEpisodes(feed.getEffectiveId(), stationId, listId, episodes.size(), PAGE_SIZE);
    }
  }

  // ---
  // --- lifecycle
  // ---

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Views are rebuilt on each call, and the fields point at the newest ones.
    View root = inflater.inflate(R.layout.feed_detail_fragment, container, false);
    webViewFlipper = (ViewFlipper) root.findViewById(R.id.feed_web_flipper);
    webViewProgress = root.findViewById(R.id.feed_web_progress);
    webView = (WebView) root.findViewById(R.id.feed_web_view);
    webView.setWebViewClient(new InfoPageClient(webViewProgress));

    headerView = root.findViewById(R.id.feed_header);
    titleView = (TextView) root.findViewById(R.id.feed_title);
    titleView.getViewTreeObserver().addOnGlobalLayoutListener(new FeedDetailFragment$21(this));
    feedActionLabel = (TextView) root.findViewById(R.id.feed_action_label);
    feedActionLabel.setOnClickListener(feedActionClickListener);
    descriptionView = (TextView) root.findViewById(R.id.feed_description);
    descriptionView.setOnClickListener(new FeedDetailFragment$3(this));
    root.findViewById(R.id.feed_play_all).setOnClickListener(new FeedDetailFragment$5(this));
    followButton = (Button) root.findViewById(R.id.feed_follow);
    followButton.setOnClickListener(new FeedDetailFragment$20(this));
    // One listener shared by the rate, ban and more buttons.
    View.OnClickListener feedActions = new FeedDetailFragment$12(this);
    root.findViewById(R.id.thumbs_up).setOnClickListener(feedActions);
    root.findViewById(R.id.thumbs_down).setOnClickListener(feedActions);
    root.findViewById(R.id.feed_ban).setOnClickListener(feedActions);
    root.findViewById(R.id.feed_more).setOnClickListener(feedActions);
    subscribeButton = root.findViewById(R.id.feed_subscribe);
    subscribeButton.setOnClickListener(new FeedDetailFragment$6(this));
    gotoFeedButton = root.findViewById(R.id.feed_goto);
    gotoFeedButton.setOnClickListener(new FeedDetailFragment$19(this));
    infoButton = root.findViewById(R.id.feed_info);
    infoButton.setOnClickListener(new FeedDetailFragment$15(this));
    externalButton = root.findViewById(R.id.feed_external);
    externalButton.setOnClickListener(new FeedDetailFragment$4(this));
    seasonButton = (Button) root.findViewById(R.id.feed_season);
    seasonButton.setOnClickListener(new FeedDetailFragment$11(this));
    sortButton = (ImageButton) root.findViewById(R.id.feed_sort);
    sortButton.setOnClickListener(new FeedDetailFragment$14(this));
    sortButton.setImageResource(SortOptions.iconForSort(sortOrder));

    episodesPage = inflater.inflate(R.layout.feed_episodes_page, container, false);
    episodeListView = (ListView) episodesPage.findViewById(R.id.feed_episode_list);
    emptyView = (TextView) episodesPage.findViewById(R.id.feed_episodes_empty);
    // Inflated with the list as parent for its layout but not attached; addFooterView attaches it.
    moreButton = inflater.inflate(R.layout.feed_more_row, episodeListView, false);
    moreButton.setOnClickListener(v -> loadMore());
    // Added as not selectable, so taps reach its own click listener and not the item listener.
    episodeListView.addFooterView(moreButton, null, false);
    episodeAdapter = new dg(getActivity(), new FeedDetailFragment$1(this), episodeItems);
    episodeListView.setAdapter(episodeAdapter);
    episodeListView.setOnItemClickListener(new FeedDetailFragment$7(this));

    // Made in code and used directly as the second pager page.
    recommendationListView = new ListView(getActivity());
    recommendationAdapter = new di(getActivity(), null, recommendations, false, false);
    recommendationListView.setAdapter(recommendationAdapter);
    recommendationListView.setOnItemClickListener(new FeedDetailFragment$8(this));

    pager = (ViewPager) root.findViewById(R.id.feed_pager);
    pager.setAdapter(new Pages());
    pageListener = new FeedDetailFragment$22(this, true);
    pager.addOnPageChangeListener(pageListener);
    root.findViewById(R.id.feed_tab_episodes).setOnClickListener(v -> pager.setCurrentItem(EPISODES_PAGE));
    root.findViewById(R.id.feed_tab_similar).setOnClickListener(v -> pager.setCurrentItem(RECOMMENDATIONS_PAGE));
    return root;
  }

  @Override
  public void onStart() {
    super.onStart();
    receiver.registerLocalReceiver();
    // The first start reads the arguments; later starts pass the kept extras, so changes made
    // since then carry over.
    handleExtras((getArguments() != null && ContentType.UNKNOWN.equals(contentType)) ? getArguments() : extras);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (ContentType.PLAYER.equals(contentType)) {
      // In the player, asks for the playing episode again, since broadcasts are not handled while
      // the fragment is stopped.
      StitcherApp.sendLocalBroadcast(new Intent("GET_NOW_PLAYING_INFO"));
    }
  }

  @Override
  public void onStop() {
    receiver.unregisterLocalReceiver();
    dismissPopups();
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    if (webView != null) {
      // Nulled so a second call does not destroy it again.
      webView.destroy();
      webView = null;
    }
    super.onDestroyView();
  }
}
