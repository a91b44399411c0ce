/*
 * Shows the Listen Later list and its controls, keeping a local copy of the stored list that the
 * adapter draws. onResume reloads that copy from EpisodeStore, refetches it when LoaderService
 * reports it stale and shows the first-visit overlay; the three receivers, registered from onStart
 * to onStop, react to list, download and playback broadcasts. The offline setting is stored in
 * PlaylistStore under this list's station and list ids, and the switch only mirrors it: it is
 * rewritten without firing its listener. The static accessors give the EpisodeListFragment2$N
 * helpers the fragment's private state, and clearSelection keeps at most one menu open.
 */
package com.pelvarel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.dg;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.AudioDownloader;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.EpisodeStore;
import com.pelvarel.utils.OfflineUtils;
import com.pelvarel.utils.PlaylistStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The Listen Later list (station 13, list 0): the saved episodes in the list's sort order, with
 * the offline switch, sort and list menus, a menu per episode, pull to refresh from the backend
 * and the first-visit overlay. The list itself is kept by EpisodeStore / ListenLaterUtils.
 */
public class EpisodeListFragment2 extends EpisodeListFragment {
  private static final String TAG = EpisodeListFragment2.class.getSimpleName();
  /**
   * The station and list ids name this list to the store, the loader and the player alike.
   */
  private static final long LISTEN_LATER_STATION_ID = 13L;
  private static final long LISTEN_LATER_LIST_ID = 0L;
  /**
   * The request code the overlay screen is started with.
   */
  private static final int OVERLAY_REQUEST_CODE = 13;

  /**
   * The adapter holds this very list, so it is refilled in place (clear, addAll) and never
   * replaced.
   */
  private final List<Episode> episodes = new ArrayList<Episode>();
  private dg adapter;
  private SwipeRefreshLayout refreshLayout;
  private Switch offlineSwitch;
  private View offlineOffView;
  private View emptyView;
  private PopupMenu actionMenu;
  private PopupMenu sortMenu;
  private PopupMenu episodeMenu;

  /**
   * All three receivers are registered in onStart and unregistered in onStop.
   */
  private final StitcherBroadcastReceiver listReceiver = new EpisodeListFragment2$1(this, "ListenLaterReceiver");
  private final StitcherBroadcastReceiver downloadReceiver = new EpisodeListFragment2$8(this, "DownloadReceiver");
  private final StitcherBroadcastReceiver playbackReceiver = new EpisodeListFragment2$9(this, "PlaybackReceiver");

  // ---
  // --- accessors of the EpisodeListFragment2$N helpers
  // ---

  static String tag() {
    return TAG;
  }

  static cu prefs(EpisodeListFragment2 f) {
    // The argument is not used by these accessors; they return the shared instances.
    return cu.a();
  }

  static cr session(EpisodeListFragment2 f) {
    return cr.a();
  }

  static PlaylistStore playlistStore(EpisodeListFragment2 f) {
    return PlaylistStore.getInstance();
  }

  static List<Episode> episodes(EpisodeListFragment2 f) {
    return f.episodes;
  }

  static ListView listView(EpisodeListFragment2 f) {
    return f.getListView();
  }

  static PopupMenu actionMenu(EpisodeListFragment2 f) {
    return f.actionMenu;
  }

  static void setActionMenu(EpisodeListFragment2 f, PopupMenu menu) {
    f.actionMenu = menu;
  }

  static PopupMenu sortMenu(EpisodeListFragment2 f) {
    return f.sortMenu;
  }

  static void setSortMenu(EpisodeListFragment2 f, PopupMenu menu) {
    f.sortMenu = menu;
  }

  static PopupMenu episodeMenu(EpisodeListFragment2 f) {
    return f.episodeMenu;
  }

  /** Shows the offline state on the switch only; the list's setting is left as it is. */
  static void setAvailableOffline(EpisodeListFragment2 f, boolean enabled) {
    if (f.offlineSwitch != null) {
      // The listener is removed before setChecked, so showing the state does not fire
      // EpisodeListFragment2$2 as if the user had moved the switch; a new one is attached
      // afterwards.
      f.offlineSwitch.setOnCheckedChangeListener(null);
      f.offlineSwitch.setChecked(enabled);
      f.offlineSwitch.setOnCheckedChangeListener(new EpisodeListFragment2$2(f));
    }
    if (f.offlineOffView != null) {
      f.offlineOffView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Asks before keeping the list offline. Without a connection nothing can be saved: the user may
   * try again or turn offline off.
   */
  static void showOfflineDialog(EpisodeListFragment2 f) {
    // The activity field may be null, or the activity finishing, and then no dialog is built.
    if (f.activity == null || f.activity.isFinishing()) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(f.activity);
    // A true result gives the keep-or-turn-off question; a false one gives the no-connection
    // dialog with try again instead of keep.
    if (cr.a().e()) {
      builder.setTitle(R.string.offline_enable_title)
          .setMessage(R.string.offline_enable_msg)
          .setPositiveButton(R.string.offline_keep, new EpisodeListFragment2$3(f))
          .setNegativeButton(R.string.offline_turn_off, new EpisodeListFragment2$4(f));
    } else {
      builder.setTitle(R.string.no_connection_title)
          .setMessage(R.string.no_connection_msg)
          .setPositiveButton(R.string.try_again, new EpisodeListFragment2$5(f))
          .setNegativeButton(R.string.offline_turn_off, new EpisodeListFragment2$4(f));
    }
    // Cancelling sets the switch back to the stored setting, which the dialog has not changed.
    builder.setOnCancelListener(dialog -> setAvailableOffline(f, f.isStoredOffline()));
    builder.show();
  }

  /** The first time offline is turned on: no question asked, the episodes start saving. */
  static void startDownloadAll(EpisodeListFragment2 f) {
    cu.a().a("SEEN_AVAILABLE_OFFLINE", true);
    // The setting is stored before OfflineUtils.update() runs, and the switch is updated with it.
    f.setAvailableOffline(true);
    OfflineUtils.update();
  }

  static void stopDownloadAll(EpisodeListFragment2 f) {
    f.setAvailableOffline(false);
    OfflineUtils.update();
  }

  static void clearAll(EpisodeListFragment2 f) {
    // An empty list shows no confirmation dialog.
    if (f.episodes.isEmpty()) {
      return;
    }
    new AlertDialog.Builder(f.activity)
        .setTitle(R.string.menu_clear_playlist)
        .setMessage(R.string.listen_later_clear_msg)
        .setPositiveButton(R.string.menu_clear_playlist, new EpisodeListFragment2$7(f))
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  static void refreshAdapter(EpisodeListFragment2 f) {
    if (f.adapter != null) {
      f.adapter.notifyDataSetChanged();
    }
    // The empty view follows the list even when there is no adapter yet.
    f.updateEmptyState();
  }

  /** A tapped row plays its episode, or shows the player when it is the one playing. */
  static void onEpisodeSelected(EpisodeListFragment2 f, Episode episode) {
    // The same test as in EpisodeInfoFragment: ids are compared only while something is playing.
    if (PlaybackService.getCurrentEpisode() != null && PlaybackService.getCurrentEpisodeId() == episode.getId()) {
      Section.launch(f.activity);
    } else {
      f.playEpisode(episode.getId());
    }
  }

  // ---
  // --- the list
  // ---

  /** Shows the stored list again, in its sort order. */
  public void reloadList() {
    // Open menus are closed before the rows they were opened for are replaced.
    clearSelection();
    episodes.clear();
    episodes.addAll(EpisodeStore.getInstance().getEpisodes(true));
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    // Each reload puts the switch back in line with the stored offline setting.
    setAvailableOffline(this, isStoredOffline());
    if (refreshLayout != null) {
      // Ends the spinner fetchEpisodes started; a reload is what stops it.
      refreshLayout.setRefreshing(false);
    }
    updateEmptyState();
  }

  /** Loads the list from the backend; LISTEN_LATER_LOADED (or an error) reloads it. */
  public void fetchEpisodes() {
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(true);
    }
    // The stored offline setting is passed along with the request.
    AudioDownloader.loadListenLater(true, isStoredOffline(), false);
  }

  public void updateEmptyState() {
    if (emptyView != null) {
      emptyView.setVisibility(episodes.isEmpty() ? View.VISIBLE : View.GONE);
    }
  }

  public BaseAdapter getAdapter() {
    return adapter;
  }

  /** The switch's state while it is shown (the user may just have moved it), else the setting. */
  public boolean isAvailableOffline() {
    return (offlineSwitch != null) ? offlineSwitch.isChecked() : isStoredOffline();
  }

  private boolean isStoredOffline() {
    return PlaylistStore.getInstance().isOfflineEnabled(LISTEN_LATER_STATION_ID, LISTEN_LATER_LIST_ID);
  }

  /** Stores whether the list is kept offline and shows it; OfflineUtils.update() applies it. */
  public void setAvailableOffline(boolean enabled) {
    // Stored first, then shown; setAvailableOffline(this, enabled) alone changes only the views.
    PlaylistStore.getInstance().setOfflineEnabled(LISTEN_LATER_STATION_ID, LISTEN_LATER_LIST_ID, enabled);
    setAvailableOffline(this, enabled);
  }

  /** Closes every open menu of the list. */
  public void clearSelection() {
    // Each menu is dismissed and then forgotten, so clearSelection can be called any number of
    // times.
    dismissPopup();
    if (actionMenu != null) {
      actionMenu.dismiss();
      actionMenu = null;
    }
    if (sortMenu != null) {
      sortMenu.dismiss();
      sortMenu = null;
    }
    if (episodeMenu != null) {
      episodeMenu.dismiss();
      episodeMenu = null;
    }
  }

  /** The menu of the episode whose overflow button was tapped (the button is tagged with it). */
  public void showOptionsMenu(View anchor) {
    int index = Episode.indexOf(anchor.getTag(), episodes);
    // A button whose tag matches no listed episode opens no menu.
    if (index < 0) {
      return;
    }
    Episode episode = episodes.get(index);
    // Closing the other menus also nulls episodeMenu before a new one is assigned.
    clearSelection();
    episodeMenu = new PopupMenu(getActivity(), anchor, Gravity.LEFT);
    episodeMenu.inflate(R.menu.listen_later_episode_menu);
    MenuItem heardItem = episodeMenu.getMenu().findItem(R.id.menu_episode_action_mark_heard);
    // Heard status 2 gets the "mark not heard" title; any other value gets "mark heard".
    heardItem.setTitle(episode.getHeardStatus() == 2 ? R.string.menu_item_mark_not_heard : R.string.menu_item_mark_heard);
    // The click handler is bound to this episode, not to the row position, which may change on
    // reload.
    episodeMenu.setOnMenuItemClickListener(new EpisodeListFragment2$15(this, episode));
    episodeMenu.show();
  }

  /** Opens the episode's details. */
  public void onEpisodeSelected(Episode episode) {
    Intent intent = new Intent(activity, EpisodeInfoActivity.class);
    // EpisodeInfoFragment reads these two extras from the activity's intent.
    intent.putExtra("feedId", episode.getFeedId());
    intent.putExtra("episodeId", episode.getId());
    activity.startActivity(intent);
  }

  /** Plays Listen Later from the episode (0: from the top). */
  @Override
  protected void playEpisode(long episodeId) {
    // The activity is told before the play intent is sent.
    activity.beginPlayback(false);
    PlaybackService.PlayIntents.playStation(LISTEN_LATER_STATION_ID, LISTEN_LATER_LIST_ID, episodeId);
  }

  /** The feeds of the listed episodes. */
  @Override
  protected List<Podcast> getEpisodes() {
    List<Podcast> feeds = new ArrayList<Podcast>();
    for (Episode episode : episodes) {
      // Each feed is added once, in the order first seen, and episodes without a feed are skipped;
      // episodes from feeds A, B and A give [A, B].
      if (episode.getFeed() != null && Podcast.indexOfPodcast(episode.getFeed(), feeds) < 0) {
        feeds.add(episode.getFeed());
      }
    }
    return feeds;
  }

  // ---
  // --- lifecycle
  // ---

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The superclass fields are set on attach, before any view is built.
    stationId = LISTEN_LATER_STATION_ID;
    listId = LISTEN_LATER_LIST_ID;
    sourceName = context.getString(R.string.listen_later_header);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.listen_later_fragment, container, false);
    offlineSwitch = (Switch) root.findViewById(R.id.listen_later_offline_switch);
    // setAvailableOffline swaps this listener for a new EpisodeListFragment2$2 each time it sets
    // the switch.
    offlineSwitch.setOnCheckedChangeListener(new EpisodeListFragment2$2(this));
    offlineOffView = root.findViewById(R.id.listen_later_offline_off);
    offlineOffView.setOnClickListener(new EpisodeListFragment2$12(this));
    root.findViewById(R.id.listen_later_sort).setOnClickListener(new EpisodeListFragment2$11(this));
    root.findViewById(R.id.listen_later_menu).setOnClickListener(new EpisodeListFragment2$6(this));
    refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.listen_later_refresh);
    refreshLayout.setOnRefreshListener(new EpisodeListFragment2$10(this));
    emptyView = root.findViewById(R.id.listen_later_empty);
    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The adapter draws the episodes list; EpisodeListFragment2$14 goes with it.
    adapter = new dg(activity, new EpisodeListFragment2$14(this), episodes);
    setListAdapter(adapter);
    getListView().setOnItemClickListener(new EpisodeListFragment2$13(this));
  }

  @Override
  public void onStart() {
    super.onStart();
    listReceiver.registerLocalReceiver();
    downloadReceiver.registerLocalReceiver();
    playbackReceiver.registerLocalReceiver();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The drawer is closed each time the list comes to the front.
    StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));
    // The stored list is shown at once; the backend is asked only when the list is stale, and its
    // answer reloads it.
    reloadList();
    if (LoaderService.isStale(LISTEN_LATER_STATION_ID, LISTEN_LATER_LIST_ID)) {
      fetchEpisodes();
    }
    // The first visit explains the list.
    if (!cu.a().n("SEEN_OVERLAY_LISTEN_LATER")) {
      OverlayActivity.showOverlay(activity, new Intent(activity, ListenLaterOverlayActivity.class), OVERLAY_REQUEST_CODE);
    }
  }

  @Override
  public void onStop() {
    playbackReceiver.unregisterLocalReceiver();
    downloadReceiver.unregisterLocalReceiver();
    listReceiver.unregisterLocalReceiver();
    // Menus are closed on stop so none stays open over a hidden list.
    clearSelection();
    super.onStop();
  }
}
