/*
 * Shows the upcoming playlist episodes in a list and refreshes them from PlaylistStore when local
 * broadcasts about downloads, playback, heard status or the network arrive. The episodes field is
 * the one list that the adapter and every index lookup share, so positions from taps, menus and
 * playback requests all point into it once header rows are subtracted. The receiver is registered
 * in onStart and removed in onStop, and onResume reloads from the store only while the list is
 * still empty. Tapping a row opens episode details, and each row's overflow button opens a popup
 * menu whose actions play, delete, change heard status or load the feed.
 */
package com.pelvarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.cr;
import android.support.v7.dg;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.ActionUtils;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.List;

public class UpcomingFeedListFragment extends ListFragment {
	private static final String TAG = UpcomingFeedListFragment.class
			.getSimpleName();

	/**
	 * Set in onAttach from the "embedded" argument; it stays false when no arguments were given.
	 */
	private boolean embedded = false;

	/**
	 * Cached in onAttach, so the PlayerActivity checks and intent building below need the fragment
	 * to be attached.
	 */
	private Activity activity = null;
	/**
	 * At most one popup is open at a time; dismissMenu closes it and sets this to null, which the
	 * menu listener checks.
	 */
	private PopupMenu popupMenu = null;

	/**
	 * Refilled from PlaylistStore only in reloadEpisodes; the indices used elsewhere in this class
	 * all point into this list.
	 */
	private final List<Episode> episodes = new ArrayList<Episode>();

	/**
	 * Given to each new adapter; the clicked view's tag is what showOverflowMenu matches against
	 * episodes.
	 */
	public View.OnClickListener overflowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showOverflowMenu(v);
		}
	};

	private final StitcherBroadcastReceiver playlistReceiver = new StitcherBroadcastReceiver(
			"PlaylistReceiver") {
		@Override
		public void onReceive(final String action, final Intent intent) {
			switch (action) {
			case "DOWNLOAD_STARTED":
			case "DOWNLOAD_STOPPED":
			case "DOWNLOAD_UPDATED":
				reloadEpisodes(true);
				break;
			case "DOWNLOAD_SUCCEEDED":
			case "DOWNLOAD_FAILED":
			case "NOW_PLAYING_INFO":
			case "EPISODE_HEARD_STATUS_UPDATED":
				// A missing extra gives 0, which triggers a reload only if some listed episode has
				// that id.
				final long episodeId = intent.getLongExtra(
						"episodeId", 0L);
				final int index = Episode.indexOf(episodeId, episodes);
				if (index >= 0) {
					reloadEpisodes(true);
				}
				break;
			// These three actions reload and then fall through to the scroll as well, while
			// UPCOMING_PLAYLIST only scrolls.
			case "PLAYBACK_LOADING":
			case "NETWORK_CONNECTED":
			case "NETWORK_DISCONNECTED":
				reloadEpisodes(true);
			case "UPCOMING_PLAYLIST":
				scrollToNowPlaying();
				break;
			}
		}

		@Override
		public void registerLocalReceiver() {
			// Must name every action handled in onReceive, because an action missing here never
			// reaches it.
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("DOWNLOAD_STARTED");
			intentFilter.addAction("DOWNLOAD_STOPPED");
			intentFilter.addAction("DOWNLOAD_UPDATED");
			intentFilter.addAction("DOWNLOAD_SUCCEEDED");
			intentFilter.addAction("DOWNLOAD_FAILED");
			intentFilter.addAction("NOW_PLAYING_INFO");
			intentFilter
					.addAction("EPISODE_HEARD_STATUS_UPDATED");
			intentFilter.addAction("PLAYBACK_LOADING");
			intentFilter.addAction("NETWORK_CONNECTED");
			intentFilter.addAction("NETWORK_DISCONNECTED");
			intentFilter.addAction("UPCOMING_PLAYLIST");
			registerLocalReceiver(intentFilter);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
				int position, long id) {
			try {
				// Header rows take the first positions, so a tap on one is ignored and any other
				// position is shifted to an episode index; for example, with one header, position
				// 3 opens episodes index 2.
				final int headerViewsCount = getListView()
						.getHeaderViewsCount();
				if (position < headerViewsCount) {
					return;
				}
				position -= headerViewsCount;
				openEpisodeInfo(position);
			} catch (Exception e) {
				// Failures are logged so that a bad tap does not crash the handler.
				StitcherLogger.e(TAG, e);
			}
		}
	};

	/**
	 * The arguments may carry the "embedded" flag that onAttach reads.
	 */
	public static UpcomingFeedListFragment newInstance(final Bundle args) {
		final UpcomingFeedListFragment playlistFragment = new UpcomingFeedListFragment();
		playlistFragment.setArguments(args);
		return playlistFragment;
	}

	private void playEpisode(final long episodeId) {
		// Picking the episode that is already playing inside PlayerActivity only shows the now
		// playing view and does not restart it.
		if ((activity instanceof PlayerActivity)
				&& (episodeId == getPlayingEpisodeId())) {
			(PlayerActivity.class.cast(activity))
					.showNowPlaying();
			return;
		}

		if (activity instanceof PlayerActivity) {
			(PlayerActivity.class.cast(activity))
					.setOpeningFeed(false);
			(PlayerActivity.class.cast(activity))
					.prepareForPlaylistPlay();
		}
		// Playback is requested by the episode's index in episodes, not by its id.
		StitcherApp.sendLocalBroadcast(new Intent("PLAY_FROM_PLAYLIST")
				.putExtra("position", Episode.indexOf(episodeId, episodes)));
	}

	private void loadFeed(final Episode episode) {
		// Marks the player as opening a feed before the loader starts; playEpisode clears this
		// flag again.
		if (activity instanceof PlayerActivity) {
			(PlayerActivity.class.cast(activity))
					.setOpeningFeed(true);
		}
		final long feedId = episode.getFeedId();
		LoaderService.ProtocolLoader.loadFeed(feedId, true);
	}

	/**
	 * Returns the associated {@link dg}. We're wrapping it so we
	 * don't need to cast every time.
	 */
	public dg getAdapter() {
		return dg.class.cast(super
				.getListAdapter());
	}

	protected void openEpisodeInfo(final int index) {
		Episode episode = episodes.get(index);
		if ((activity instanceof PlayerActivity)
				&& (episode.getId() == getPlayingEpisodeId())) {
			(PlayerActivity.class.cast(activity))
					.showNowPlaying();
			return;
		}

		// Sends the list index as "position" along with both playlist flags, and uses request code
		// 5 for the result.
		final Intent intent = new Intent(activity,
				EpisodeInfoActivity.class);
		intent.putExtra("feedId", episode.getFeedId());
		intent.putExtra("episodeId", episode.getId());
		intent.putExtra("position", index);
		intent.putExtra("fromPlaylist", true);
		intent.putExtra("fromPlayer", true);
		activity.startActivityForResult(intent, 5);
	}

	protected void showOverflowMenu(View view) {
		// A tag that matches no episode, for example after the list changed, leaves the menu
		// closed.
		int index = Episode.indexOf(view.getTag(),
				episodes);
		if (index < 0) {
			return;
		}
		final Episode episode = episodes.get(index);
		// Which menu resource is used depends on cr.a().c().
		final int menuResId = cr.a().c() ? R.menu.episode_info_account
				: R.menu.episode_info_noaccount;

		// Closes any earlier popup so that only one is shown.
		dismissMenu();
		popupMenu = new PopupMenu(getActivity(), view, Gravity.LEFT);
		popupMenu.inflate(menuResId);
		MenuItem heardItem = popupMenu.getMenu()
				.findItem(R.id.menuAddToHeard);
		// The inflated menu may not contain this item, hence the null check.
		if (heardItem != null) {
			heardItem
					.setTitle((episode.getHeardStatus() == 2) ? R.string.episode_menu_removefromheard
							: R.string.episode_menu_addtoheard);
		}
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						// A null field means dismissMenu ran, from a reload or onStop, so the
						// click is consumed and nothing happens.
						if (popupMenu == null) {
							return true;
						}

						switch (item.getItemId()) {
						case R.id.menuEpisodePlay:
						// Both play items start the same episode through playEpisode.
						case R.id.menuEpisodePlayAfter:
							playEpisode(episode.getId());
							return true;
						case R.id.menuEpisodeDelete:
							if (!episode.hasError()) {
								ActionUtils.deleteEpisode(episode);
							}
							return true;
						case R.id.menuAddToHeard:
							// The new status comes from the item's title: the add title sets 2 and
							// the remove title sets 0, matching the title chosen above.
							Episode.updateHeardStatus(
									101L, 0L, episode,
									(activity.getString(
											R.string.episode_menu_addtoheard)
											.equals(item.getTitle())) ? 2
											: 0);
							return true;
						case R.id.menuLoadFeed:
							loadFeed(episode);
							return true;
						}
						return false;
					}
				});
		popupMenu.show();
	}

	/**
	 * Dismisses the menu, reloads the episodes if requested and notifies the
	 * adapter of data set changed.
	 */
	public void reloadEpisodes(final boolean reload) {
		// A reload can change which episode an open menu refers to, so the popup is closed first.
		dismissMenu();
		if (reload) {
			episodes.clear();
			episodes.addAll(PlaylistStore.getInstance().getUpcomingEpisodes());
		}

		// Before any adapter is set, getAdapter returns null and instanceof is false, so the first
		// call creates the adapter over episodes and later calls only notify it.
		if (getAdapter() instanceof dg) {
			getAdapter().notifyDataSetChanged();
		} else {
			final dg adapter = new dg(activity,
					overflowClickListener, episodes);
			setListAdapter(adapter);
		}
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public long getPlayingEpisodeId() {
		return PlaybackService.getCurrentEpisodeId();
	}

	public void scrollToNowPlaying() {
		// Adds the header count so the selection lands on the playing row; for example, index 4
		// with one header selects position 5.
		getListView().setSelection(
				Episode.indexOf(getPlayingEpisodeId(),
						episodes) + getListView().getHeaderViewsCount());
	}

	protected void dismissMenu() {
		if (popupMenu != null) {
			popupMenu.dismiss();
			popupMenu = null;
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public ListAdapter getListAdapter() {
		// Sends the base accessor through getAdapter so both accessors return the same object.
		return getAdapter();
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		activity = getActivity();
		embedded = ((getArguments() != null) && (getArguments()
				.getBoolean("embedded")));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_feed, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		StitcherApp.sendLocalBroadcast(new Intent(
				"CLOSE_DRAWER_IF_OPEN"));
		// Reads the store only when the list is empty; otherwise it just redraws, because
		// broadcasts keep the list current while the fragment is started.
		reloadEpisodes(episodes.isEmpty());
	}

	@Override
	public void onStart() {
		super.onStart();
		playlistReceiver.registerLocalReceiver();
	}

	@Override
	public void onStop() {
		// Unregistered before stopping so that no broadcast reloads the hidden list; this pairs
		// with onStart.
		playlistReceiver.unregisterLocalReceiver();
		dismissMenu();
		super.onStop();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final View headerView = LayoutInflater.from(activity).inflate(
				R.layout.header_feed_description, null);
		(TextView.class.cast(headerView
				.findViewById(R.id.txtHeader))).setText(R.string.header_upcoming);

		// The header is added only inside PlayerActivity, and the tap handler and
		// scrollToNowPlaying use getHeaderViewsCount so that both layouts map correctly.
		if (activity instanceof PlayerActivity) {
			getListView().addHeaderView(headerView);
		}

		getListView().setOnItemClickListener(itemClickListener);
	}
}
