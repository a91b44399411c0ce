package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.di;
import android.support.v7.dm;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.ActionUtils;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;

import java.util.List;

/**
 * Base class for list fragments that show podcast feeds. Provides common
 * handling of item popup menus, playback, sharing, favorites and the
 * now-playing state of the list.
 */
public abstract class EpisodeListFragment extends ListFragment {
	private static final String       tag       = EpisodeListFragment.class.getSimpleName();
	
  protected PlaylistStore             episodeManager;
  protected cr                        playbackManager;
  protected long                            stationId;
  protected long                            listId;
  protected String                          sourceName;
  protected PlaybackActivity                activity;
  /**
   * Static, so every list fragment shares it; the last setter, or a restore in onCreate, wins.
   */
  protected static long currentFeedId = 0;

  /** the popup menu currently showing, or null. */
  protected PopupMenu popupMenu = null;
  private int                               savedListPosition = 0;
  private int                               savedListTop      = 0;

  /**
   * A grouped item always gets the grouped menu, whatever the login state; 0 is never returned.
   */
  protected int getMenuResId(boolean isGrouped, boolean isLoggedIn) {
    int menuId = 0;
    if (isGrouped) {
      menuId = R.menu.episode_list_grouped;
    } else {
      if (isLoggedIn) {
        menuId = R.menu.episode_list_popup;
      } else {
        menuId = R.menu.episode_list_popup_sub_only;
      }
    }
    return menuId;
  }

  public static void setCurrentFeedId(long currentFeedId) {
    EpisodeListFragment.currentFeedId = currentFeedId;
  }

  /**
   * dismiss the popup menu, if one is showing.
   */
  protected void dismissPopup() {
    if (popupMenu != null) {
      popupMenu.dismiss();
      popupMenu = null;
    }
  }

  /**
   * Launch desired player activity as indicated in user settings.
   * 
   * @param position
   *          the list position of the item to open in the player
   * @param feedId
   *          the ID of the feed that is being played.
   */
  protected void openPlayer(int position, long feedId) {
    // If this feed is already playing, the player is shown instead of restarting it.
    Episode e = PlaybackService.getCurrentEpisode();
    if ((e != null) && (e.getFeedId() == feedId)) {
      // already playing this: show the player
      Section.launch(activity);
      return;
    }
    // Hosts implementing PlayerLauncher open the player themselves; any other host gets an
    // explicit PlayerActivity intent that also carries the list position.
    if (activity instanceof PlayerLauncher) {
      ((PlayerLauncher) activity).openPlayer(stationId, listId, feedId, 0, sourceName);
    } else {
      Intent intent = new Intent(activity, PlayerActivity.class);
      intent.putExtra("stationId", stationId);
      intent.putExtra("listId", listId);
      intent.putExtra("feedId", feedId);
      intent.putExtra("position", position);
      activity.startActivity(intent);
    }
  }

  /**
   * use PlaybackService to play an episode.
   * 
   * @param episodeId
   *          ID of the Episode to play.
   */
  protected void playEpisode(long episodeId) {
    activity.beginPlayback(false);
    if (playbackManager.c()) {
      PlaybackService.PlayIntents.playStation(stationId, listId, episodeId);
    } else {
      LoaderService.ProtocolLoader.loadStation(stationId, listId, episodeId, true, null, true, false, false);
    }
  }

  /**
   * show a system content chooser to share a feed with a friend.
   * 
   * @param feedId
   *          id of the feed
   * @param name
   *          name of the feed
   */
  protected void shareFeed(long feedId, String name) {
    Intent intent = cu.a().createShareIntent(feedId, name);
    Intent chooser = Intent.createChooser(intent, activity.getString(R.string.share_stitcher));
    startActivity(chooser);
  }

  /**
   * shows the popup menu for the list item whose view was passed in.
   */
  protected void showItemMenu(View target) {
    List<Podcast> epList = getEpisodes();
    // The view tag identifies the podcast; an unknown tag shows no menu.
    int index = Podcast.indexOfPodcast(target.getTag(), epList);
    if (index < 0) {
      return;
    }
    final Podcast podcast = epList.get(index);
    final int menuId = getMenuResId(podcast.hasGroupName(), playbackManager.c());
    // Only one popup exists at a time; the old one is dismissed before the new one replaces it.
    dismissPopup();
    popupMenu = new PopupMenu(getActivity(), target, Gravity.LEFT);
    popupMenu.inflate(menuId);
    popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        // popupMenu is null after dismissPopup, for example after onStop; a late click is then
        // ignored but still reported as handled.
        if (popupMenu == null) {
          return true;
        }

        // Play and resume are handled before the check below, so they work in either state; every
        // other item opens acquisition while playbackManager.c() is true.
        if ((menuItem.getItemId() == R.id.item_play_episode) || (menuItem.getItemId() == R.id.item_resume)) {
          playEpisode(podcast.getPodcastId());
          return true;
        }

        if (playbackManager.c()) {
          activity.showAcquisition();
          return true;
        }
        switch (menuItem.getItemId()) {
          case R.id.item_listen_all:
            // Listen all does nothing for grouped entries.
            if (!podcast.hasGroupName()) {
              ActionUtils.listenAll(podcast.getLatestEpisode());
            }
            break;
          case R.id.item_favorite:
          case R.id.item_remove_fav:
            handleFavorite(podcast);
            break;
          case R.id.item_download:
            downloadEpisode(podcast);
            break;
          case R.id.item_share:
            shareEpisode(podcast);
            break;
          default:
            // Returning false lets unmatched item ids fall through to other handlers.
            return false;
        }
        return true;
      }
    });
    popupMenu.show();
  }

  protected abstract List<Podcast> getEpisodes();

  /**
   * Initiate downloading of an Episode.
   * 
   * @param e
   *          the Episode to download.
   */
  protected void downloadEpisode(Podcast e) {
    activity.beginPlayback(true);
    LoaderService.ProtocolLoader.loadFeed(e.getPodcastId(), true);
  }

  /**
   * share a single episode with a friend.
   * 
   * @param episode
   *          the {@link Podcast} object to share.
   */
  protected void shareEpisode(Podcast episode) {
    if (episode.hasValidFeed()) {
      Toast.makeText(activity, R.string.msg_share_error, Toast.LENGTH_LONG)
      .show();
    } else {
      shareFeed(episode.getPodcastId(), episode.getName());
    }
  }
  
  /**
   * add or remove a favorite for any episode.
   * @param episode - the source episode.
   */
  protected void handleFavorite(Podcast episode) {
    boolean isGrouped = episode.hasGroupName();
    boolean isManual = episode.isExpanded();
    boolean isMalleable = cu.a().an();
    
    // Grouped entries only update the favorite: no toast is shown and the expanded flag stays
    // unchanged.
    if (isGrouped) {
        episodeManager.updateFavorite(episode, 0L);
        return;
    }
    if (isMalleable) {
      // launch the options menu
      Episode latest = episode.getLatestEpisode();
      // Without a latest episode, episodeId 0 is sent.
      long episodeId = (latest != null) ? latest.getId() : 0;
        Intent intent = new Intent(activity,ManageFavoritesActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing ManageFavoritesActivity on the stack, which
        // then gets this intent in onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("feedId",episode.getPodcastId());
        intent.putExtra("feedName",episode.getName());
        intent.putExtra("episodeId",episodeId);
        intent.putExtra("thumbnailUrl",episode.getImage());
        startActivity(intent);
      return;
    }
    episodeManager.updateFavorite(episode, 0L);
    // The flag is toggled, but the message is chosen from the value it had before the toggle.
    episode.setExpanded(!isManual);
    int messageId = isManual ? R.string.favorite_removed : R.string.favorite_added;
    Toast.makeText(activity, activity.getString(messageId), Toast.LENGTH_LONG).show();
}

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    activity = PlaybackActivity.class.cast(getActivity());
    playbackManager = cr.a();
    episodeManager = PlaylistStore.getInstance();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // Restoring overwrites the shared static for all instances.
      currentFeedId = savedInstanceState.getLong("feedId", 0);
      savedListPosition = savedInstanceState.getInt("savedListPosition");
      savedListTop = savedInstanceState.getInt("savedListTop");
    } else {
      savedListPosition = 0;
      savedListTop = 0;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    ListView lv = getListView();
    if (lv != null) {
      savedListPosition = lv.getFirstVisiblePosition();
      View v = lv.getChildAt(0);
      // A partly scrolled first row has a negative top. For example, position 12 with top -40
      // means row 12 starts 40 pixels above the list, and both values together restore the exact
      // offset.
      savedListTop = v == null ? 0 : v.getTop();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // onStart has already registered nowPlayingReceiver, so the reply to this request reaches it
    // and resynchronizes the state missed while stopped.
    StitcherApp.sendLocalBroadcast(new Intent("GET_NOW_PLAYING_INFO"));
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putLong("feedId", currentFeedId);
    // getListView throws IllegalStateException when no content view exists; the values saved in
    // onPause are used then.
    try {
      outState.putInt("savedListPosition", getListView().getFirstVisiblePosition());
      View v = getListView().getChildAt(0);
      outState.putInt("savedListTop", (v == null) ? 0 : v.getTop());
    } catch (IllegalStateException e) {
      // Use the previous position and top values
      outState.putInt("savedListPosition", savedListPosition);
      outState.putInt("savedListTop", savedListTop);
    }
  }

  /**
   * Tracks the feed that is now playing and refreshes the list when it
   * changes.
   */
  private final StitcherBroadcastReceiver nowPlayingReceiver = new StitcherBroadcastReceiver("NowPlayingReceiver") {

    @Override
    public void onReceive(String action, Intent intent) {
      long stationId = intent.getLongExtra("stationId", 0);
      long listId = intent.getLongExtra("listId", 0);
      int position = intent.getIntExtra("position", 0);
      long feedId = intent.getLongExtra("feedId", 0L);
      long episodeId = intent.getLongExtra("episodeId", 0);

      // A missing feedId is resolved from episodeId through the store, or else from the position
      // in the station and list feeds.
      if (feedId == 0) {
        try {
          if (episodeId == 0) {
            // Get the FeedId out of the PlaylistStore
            List<Podcast> episodeList = episodeManager.getFeeds(stationId, listId, true);
            feedId = episodeList.get(position).getPodcastId();
          } else {
            feedId = episodeManager.getFeedForEpisode(episodeId).getPodcastId();
          }
        } catch (IndexOutOfBoundsException | NullPointerException e) {
          feedId = 0;
        } catch (Exception e) {
          feedId = 0;
          StitcherLogger.e(tag, e);
        }
      }
			
		long nowPlayingId = feedId;
		// END_OF_PLAYLIST clears the highlighted id, yet onPlaybackFeedChanged below still
		// receives the resolved feedId if it is non-zero.
		if ("END_OF_PLAYLIST".equals(action)) {
			// nothing is playing at the end of the playlist
			nowPlayingId = 0;
		}
			
		setCurrentFeedId(nowPlayingId);
		ListAdapter listAdapter = getListAdapter();
		// Only di and dm adapters are refreshed here; any other adapter keeps its old rows.
		if (listAdapter instanceof di) {
			di.class.cast(listAdapter).notifyDataSetChanged();
		} else if (listAdapter instanceof dm) {
			dm.class.cast(listAdapter).notifyDataSetChanged();
		}

		if (feedId != 0) {
			onPlaybackFeedChanged(feedId);
		}
    }

    @Override
    public void registerLocalReceiver() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("NOW_PLAYING_INFO");
      filter.addAction("PLAYBACK_LOADING");
      filter.addAction("PLAYBACK_STARTED");
      filter.addAction("END_OF_PLAYLIST");
      registerLocalReceiver(filter);
    }

  };

  /**
   * Called when the heard status of a feed was updated. Updates the matching
   * items and refreshes this fragment.
   */
  private final StitcherBroadcastReceiver heardStatusReceiver = new StitcherBroadcastReceiver("HeardStatusReceiver") {

    @Override
    public void onReceive(String action, Intent intent) {
      long feedId = intent.getLongExtra("feedId", 0);
      int heardStatus = intent.getIntExtra("heardStatus", 0);
      
      List<Podcast> dataSource = getEpisodes();
      if (dataSource != null) {
        for (Podcast k : dataSource) {
          if (k.getPodcastId() == feedId) {
            // Every podcast with a matching id is updated. A broadcast without feedId uses 0 and
            // so matches podcasts whose id is 0.
            k.setSourceType(heardStatus);
          }
        }
      }
	  ListAdapter adapter = getListAdapter();
      // Unlike the now-playing receiver, any BaseAdapter is refreshed here.
      if (adapter instanceof BaseAdapter) {
        BaseAdapter.class.cast(adapter).notifyDataSetChanged();
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelvarel.receivers.StitcherBroadcastReceiver#registerLocalReceiver()
     */
    @Override
    public void registerLocalReceiver() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("FEED_HEARD_STATUS_UPDATED");
      registerLocalReceiver(filter);
    }

  };

  @Override
  public void onStart() {
    super.onStart();
    nowPlayingReceiver.registerLocalReceiver();
    heardStatusReceiver.registerLocalReceiver();
  }

  @Override
  public void onStop() {
    // Receivers are removed in the reverse order of registration. Broadcasts sent while the
    // fragment is stopped are lost.
    heardStatusReceiver.unregisterLocalReceiver();
    nowPlayingReceiver.unregisterLocalReceiver();
    // The popup is dismissed and cleared so it cannot outlive the visible fragment.
    dismissPopup();
    super.onStop();
  }

  @Override
  public void setListAdapter(ListAdapter adapter) {
    // The adapter is dropped when the fragment is detached, before onAttach, or while the activity
    // shuts down.
    if (isDetached() || (activity == null) || activity.isFinishedOrDestroyed()) {
      return;
    }
    ListView listView = getListView();
    // The list state is captured before the swap and restored afterwards, so replacing the adapter
    // keeps the scroll position.
    Parcelable listState = listView == null ? null : listView.onSaveInstanceState();
    super.setListAdapter(adapter);
    if ((listView != null) && (listState != null)) {
      listView.onRestoreInstanceState(listState);
    }
  }

  public interface PlayerLauncher {
    public void openPlayer(long stationId, long listId, long feedId, long stationName, String listName);
  }

  /** event handler for item clicks; shows the item's popup menu. */
  public OnClickListener clickListener = new OnClickListener() {

                                         @Override
                                         public void onClick(View v) {
                                           showItemMenu(v);
                                         }
                                       };

  /**
   * do specific UI effects to indicate the item that is now playing.
   */
  protected void onPlaybackFeedChanged(long feedId) {
  }
}
