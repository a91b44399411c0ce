/*
 * Shows a paged list of podcast search results and drives the loading of further pages.
 * setSearchPhrase asks LoaderService for a query, and searchReceiver catches the SEARCH_LOADED
 * reply. The receiver stores the loaded Phrase on the search field and calls showResults, which
 * either builds a fresh adapter for a first page or appends the new tail for a later page, then
 * trims the footer and rewrites the summary header. The load-more footer calls loadSearchPage with
 * the count of entries already held. Row taps and popup actions open the player, load a feed,
 * share or favourite, and the receiver listens only between onStart and onStop.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.di;
import android.support.v7.dr;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Phrase;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;

import java.util.List;

public class SearchFeedlistFragment extends EpisodeListFragment {
	private static final String TAG = SearchFeedlistFragment.class.getSimpleName();

	/**
	 * Null until setSearchPhrase runs. a() is compared with query strings, and b() yields the
	 * loaded Phrase, which stays null until the first SEARCH_LOADED for that query arrives.
	 */
	private dr search = null;
	private boolean wizardMode = false;
	/**
	 * Keeps the wizard launch in onPlaybackFeedChanged to once per fragment creation; onCreate
	 * resets it to false.
	 */
	private boolean wizardShown = false;
	/**
	 * Carried across recreation through the saved-state bundle under the key feedPlayed.
	 */
	private int feedPlayed = 0;
	private View headerView;
	private View footerView;
	private TextView summaryView;
	
	public static SearchFeedlistFragment newInstance(Bundle args) {
		SearchFeedlistFragment frag = new SearchFeedlistFragment();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Returns null when nothing is loaded or the position is past the end, so with 5 entries,
	 * position 5 gives null and position 4 gives the last item.
	 */
	private Podcast getItemAt(int position) {
		Phrase phrase = this.search == null ? null : this.search.b();
		List episodes = phrase == null ? null : phrase.getEntries();
		return episodes != null && episodes.size() > position ? (Podcast) episodes.get(position) : null;
	}

	/**
	 * Returns early until a Phrase has loaded, so the header stays hidden before the first result
	 * arrives. The {2} phrase replacement is applied to both templates.
	 */
	private void updateSummary() {
		if(this.search == null || this.search.b() == null) {
			return;
		}
		headerView.setVisibility(View.VISIBLE);

		// {0} = shown results, {1} = total results, {2} = search phrase
		String summary;
		List result = this.getEpisodes();
		// Missing or empty entries switch to the no-results template and hide the list's empty
		// view, so the header carries the message alone.
		if(result==null || result.size()<=0) {
			summary = this.activity.getString(R.string.searchToast);
			View emptyView = this.activity.findViewById(android.R.id.empty);
			emptyView.setVisibility(View.GONE);
		} else {
			summary = this.activity.getString(R.string.searchFragmentSummary).replace("{0}", result.size()+"").replace("{1}", this.search.b().getCount()+"");
		}
		summary = summary.replace("{2}", this.search.b().getPhrase()+"");
		this.summaryView.setText(summary);
	}
	
	/**
	 * Once every result is held, the load-more footer is removed so no further page can be
	 * requested: 57 of 57 removes it, while 40 of 57 keeps it. Only showResults adds it back, on a
	 * new search.
	 */
	private void updateFooter() {
		if(this.search == null || this.search.b() == null || this.search.b().getEntries()==null) {
			return;
		}
		Phrase results = this.search.b();
		if(results.getCount() == results.getEntries().size()) {
			getListView().removeFooterView(this.footerView);
		}
	}
	
	/**
	 * isFavorite takes precedence over isPlaying; without it, a false isPlaying selects the play
	 * menu and a true one the plain result menu.
	 */
	@Override
	protected int getMenuResId(boolean isFavorite, boolean isPlaying) {
		if(isFavorite) {
			return R.menu.search_faved_result_menu;
		}
		if(!isPlaying) {
			return R.menu.search_play_result_menu;
		}
		return R.menu.search_result_menu;
	}
	
	@Override
	protected void dismissPopup() {
		if(this.popupMenu != null) {
			this.popupMenu.dismiss();
			this.popupMenu = null;
		}
	}
	
	/**
	 * Requests one page of the current query from start. While no Phrase has loaded, the offset is
	 * forced to 0, so the first request always fetches the first page. search must already be set.
	 */
	public void loadSearchPage(int start) {
		if(this.search.b() == null) {
			start = 0;
		}
		LoaderService.ProtocolLoader.loadSearch(this.search.a(), start);
	}
	
	/**
	 * Opens the player for the result's feed, using fallbackId when the position has no item. If
	 * that feed is already playing, it only brings up the playing section. Otherwise the host,
	 * which must implement PlayerLauncher, opens the player, and a SEARCH_RESULT_SELECTED event
	 * goes to PostService with the effective feed id, the matched episode id (0 when none) and the
	 * query. Any exception, including a failed cast, is logged and not thrown.
	 */
	@Override
	protected void openPlayer(int position, long fallbackId) {
		try {
			Podcast e = this.getItemAt(position);
			long feedId = e==null ? fallbackId : e.getPodcastId();
			
			Episode currentlyPlaying = PlaybackService.getCurrentEpisode();
			if(currentlyPlaying != null && currentlyPlaying.getFeedId() == feedId) {
				Section.launch(this.activity);
				return;
			}
			
			(PlayerLauncher.class.cast(this.activity)).openPlayer(this.stationId, this.listId, feedId, 0L, this.activity.getString(R.string.search));
			// The ids sent in the event come from the PlaylistStore lookup by feed id, not from
			// the list item itself.
			Podcast episode = PlaylistStore.getInstance().getPodcastById(feedId);
			Episode matchedEpisode = PlaylistStore.getInstance().getEpisodeForPodcast(episode);
			String searchPhrase = "";
			if(this.search != null) {
				searchPhrase = this.search.a();
			}
			Intent eventIntent = new Intent(StitcherApp.getAppContext(), PostService.class);
			eventIntent.setAction("SEARCH_RESULT_SELECTED");
			eventIntent.putExtra("feedId", episode.getEffectiveId());
			eventIntent.putExtra("episodeId", matchedEpisode == null ? 0L : matchedEpisode.getId());
			eventIntent.putExtra("searchPhrase", searchPhrase);
			StitcherApp.startAppService(eventIntent);
		} catch (Exception ex) {
			StitcherLogger.e(TAG, ex);
		}
	}
	
	/**
	 * Does not start playback here: it shows the progress indicator and requests the feed load
	 * with both flags set.
	 */
	@Override
	protected void playEpisode(long podcastId) {
		this.activity.showProgress(true);
		LoaderService.ProtocolLoader.loadFeed(podcastId, true, true);
	}

	/**
	 * Builds a popup for the row whose tag matches a podcast among the current entries; a tag that
	 * matches none (index below 0) does nothing. Any open popup is dismissed first, so only one
	 * exists at a time. For group-named items, favorite_feed is retitled to collapse or expand
	 * according to isExpanded. Clicks on a dismissed menu are ignored, and while offline they show
	 * the offline dialog instead of acting.
	 */
	@Override
	protected void showItemMenu(View view) {
		List episodeList = this.getEpisodes();
		int position = Podcast.indexOfPodcast(view.getTag(), episodeList);
		if(position < 0) {
			return;
		}
		final Podcast e = (Podcast) episodeList.get(position);
		int resId = this.getMenuResId(e.hasGroupName(), this.playbackManager.isOffline());
		this.dismissPopup();
		this.popupMenu = new PopupMenu(this.getActivity(), view, Gravity.LEFT);
		this.popupMenu.inflate(resId);
		if(e.hasGroupName()) {
			MenuItem expandItem = this.popupMenu.getMenu().findItem(R.id.favorite_feed);
			if(expandItem != null) {
				expandItem.setTitle(e.isExpanded() ? R.string.collapse : R.string.expandSearch);
			}
		}
		this.popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				if(SearchFeedlistFragment.this.popupMenu == null) {
					return true;
				}
				if(SearchFeedlistFragment.this.playbackManager.isOffline()) {
					SearchFeedlistFragment.this.activity.showOfflineDialog();
					return true;
				}
				switch(item.getItemId()) {
					// The two favourite ids share one handler, and download and playEpisode both
					// go through playEpisode's feed load.
					case R.id.favorite_feed:case R.id.favorite_feed_searching: {
						SearchFeedlistFragment.this.handleFavorite(e);
						return true;
					}
					case R.id.share_clip: {
						SearchFeedlistFragment.this.shareEpisode(e);
						return true;
					}
					case R.id.download:case R.id.playEpisode: {
						SearchFeedlistFragment.this.playEpisode(e.getPodcastId());
						return true;
					}
					case R.id.autoDownloadFeed: {
						SearchFeedlistFragment.this.downloadEpisode(e);
						return true;
					}
					default: {
						// Unhandled ids return false so the menu framework can pass the item on to
						// other handlers.
						return false;
					}
				}
			}
		});
		this.popupMenu.show();
	}
	
	/**
	 * Shows progress, requests the feed load with a single flag, and opens PlayerActivity with the
	 * NOW_PLAYING_INFO action using request code 0.
	 */
	@Override
	protected void downloadEpisode(Podcast episode) {
		this.activity.showProgress(true);
		LoaderService.ProtocolLoader.loadFeed(episode.getPodcastId(), true);
		Intent intent = new Intent(this.activity, PlayerActivity.class).setAction("NOW_PLAYING_INFO");
		this.activity.startActivityForResult(intent, 0);
	}
	
	// Loads the next page of results, starting after the entries already shown
	private class PagedLoaderClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// When not online, the tap shows the offline dialog instead of loading.
			if(!SearchFeedlistFragment.this.playbackManager.isOnline()) {
				SearchFeedlistFragment.this.activity.showOfflineDialog();
				return;
			}
			// With 20 entries held, the next request starts at offset 20. With nothing loaded,
			// count stays 0, and loadSearchPage also starts at 0.
			Phrase results = SearchFeedlistFragment.this.search == null ? null : SearchFeedlistFragment.this.search.b();
			int count = 0;
			if(results != null) {
				List entries = results.getEntries();
				count = entries == null ? 0 : entries.size();
			}
			SearchFeedlistFragment.this.loadSearchPage(count);
		}
	}
	
	/**
	 * Only a new or changed query replaces the search state. It then writes the query back into
	 * the arguments for recreation, hides the header, empties the adapter and pushes the query
	 * text to the host's search field. In every case page 0 is requested, so repeating the same
	 * query reloads it from the start. headerView must already exist, so the view has to be
	 * created first.
	 */
	public void setSearchPhrase(String query) {
		if(this.search == null || !TextUtils.equals(this.search.a(), query)) {
			if(this.getArguments() != null) {
				this.getArguments().putString("searchPhrase", query);
			}
			this.search = new dr(query);
			this.headerView.setVisibility(View.GONE);
			di adapter = this.getResultAdapter();
			if(adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
			if(this.activity instanceof LaunchContainer) {
				(LaunchContainer.class.cast(this.activity)).setSearchQuery(this.search.a());
			} else if(this.activity instanceof SearchFeedlistActivity) {
				(SearchFeedlistActivity.class.cast(this.activity)).setQuery(this.search.a());
			}
		}
		this.loadSearchPage(0);
	}

	/**
	 * A new search re-adds the footer if it was removed and installs a fresh adapter, passing no
	 * click listener when hosted by SearchFeedlistActivity. A later page appends only the tail
	 * beyond what the adapter shows: with the adapter at 20 and entries at 40, items 20 to 39 are
	 * added. This relies on the new entries extending the old ones in the same order.
	 */
	public void showResults(boolean isNewSearch) {
		this.dismissPopup();
		List resultList = this.getEpisodes();
		if(isNewSearch) {
			if(getListView().getFooterViewsCount() < 1) {
				getListView().addFooterView(this.footerView, null, true);
			}
			PlaybackActivity activity = this.activity;
			View.OnClickListener clickListener = this.activity instanceof SearchFeedlistActivity? null: this.clickListener;
			di adapter = new di(activity, clickListener, resultList, false, true);
			setListAdapter(adapter);
		} else {
			di resultAdapter = this.getResultAdapter();
			if(resultAdapter != null) {
				List addList = resultList.subList(resultAdapter.getCount(), resultList.size());
				resultAdapter.addAll(addList);
				resultAdapter.notifyDataSetChanged();
			}
		}
		this.updateFooter();
		this.updateSummary();
	}

	/**
	 * Null until a Phrase has loaded; callers treat null as having no results.
	 */
	@Override
	protected List<Podcast> getEpisodes() {
		Phrase query = this.search == null ? null : this.search.b();
		return query == null ? null : query.getEntries();
	}

	@Override
	protected void onPlaybackFeedChanged(long feedId) {
		super.onPlaybackFeedChanged(feedId);
		if(this.wizardMode && !this.wizardShown) {
			// in wizard mode, open the player once for the played feed
			Section.launchFromWizard(activity, feedId, 99);
			this.wizardShown = true;
		}
	}
	
	@Override
	protected void shareEpisode(Podcast podcast) {
		if(podcast.isVisible()) {
			Toast.makeText(this.activity, R.string.thisEpisodeCannotBeShared, Toast.LENGTH_LONG).show();
		} else {
			this.shareFeed(podcast.getPodcastId(), podcast.getName());
		}
	}

	public void setWizardMode(boolean value) {
		this.wizardMode = value;
	}
	
	/**
	 * Goes through Class.cast, so a null adapter comes back as null but any other adapter type
	 * throws ClassCastException. getListAdapter is routed through this method as well.
	 */
	public di getResultAdapter() {
		return di.class.cast(super.getListAdapter());
	}
	
	@Override
	public ListAdapter getListAdapter() {
		return this.getResultAdapter();
	}
	
	/**
	 * wizardShown always starts false, so a recreated fragment may launch the wizard section
	 * again. wizardMode and feedPlayed come back from saved state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.wizardShown = false;
		if(savedInstanceState != null) {
			this.wizardMode = savedInstanceState.getBoolean("wizard", false);
			this.feedPlayed = savedInstanceState.getInt("feedPlayed", 0);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View view = inflater.inflate(R.layout.search_list, container, false);
		this.headerView = view.findViewById(R.id.header);
		this.summaryView = (TextView)view.findViewById(R.id.summaryText);
		
		// The footer is inflated without a parent, so it gets explicit list params: MATCH_PARENT
		// width and WRAP_CONTENT height (-1, -2). It is attached to the list only in showResults.
		this.footerView = inflater.inflate(R.layout.loading_footer, null);
		this.footerView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
		this.footerView.setOnClickListener(new SearchFeedlistFragment.PagedLoaderClickListener());
		
		// A search that outlived the view gets its query text put back into the host's search
		// field.
		if(this.search != null && this.activity instanceof LaunchContainer) {
			(LaunchContainer.class.cast(this.activity)).setSearchQuery(this.search.a());
		}
		return view;
	}

	/**
	 * Clearing wizardMode means a reattached instance launches no wizard section unless
	 * setWizardMode is called again.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		this.wizardMode = false;
	}

	/**
	 * A tapped result whose feed is already playing only brings up the playing section; any other
	 * result goes to openPlayer with 0 as the fallback id.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Podcast e = this.getItemAt(position);
		Episode current = PlaybackService.getCurrentEpisode();
		if(current!=null && e!=null && current.getFeedId() == e.getPodcastId()) {
			Section.launch(this.activity);
			return;
		}
		this.openPlayer(position, 0L);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("wizard", this.wizardMode);
		outState.putInt("feedPlayed", this.feedPlayed);
	}
	

	/**
	 * Acts on SEARCH_LOADED only when the broadcast's phrase equals the current query, so replies
	 * to an abandoned query are dropped. It fetches the Phrase by searchId from PlaylistStore,
	 * attaches its entries and stores it on the search state. A startIndex of 0 rebuilds the list,
	 * and any other offset appends a page. Network changes rebuild the list as a new search.
	 */
	private StitcherBroadcastReceiver searchReceiver = new StitcherBroadcastReceiver("SearchReceiver") {
		public void onReceive(String action, Intent intent) {
			switch(action) {
				case "SEARCH_LOADED":
					long searchId = intent.getLongExtra("searchId", -1L);
					String searchPhrase = intent.getStringExtra("searchPhrase");
					int offset = intent.getIntExtra("startIndex", 0);
					if(SearchFeedlistFragment.this.search!=null && TextUtils.equals(SearchFeedlistFragment.this.search.a(), searchPhrase)) {
						Phrase phrase = PlaylistStore.getInstance().getPhraseById(searchId);
						if(phrase != null) {
							phrase.setEntries(PlaylistStore.getInstance().getEntries(searchId));
						}
						SearchFeedlistFragment.this.search.a(phrase);
						SearchFeedlistFragment.this.showResults(offset == 0);
					}
					break;
				case "NETWORK_DISCONNECTED":
				case "NETWORK_CONNECTED":
					SearchFeedlistFragment.this.showResults(true);
					break;
				default:
					break;
			}
		}

		@Override
		public void registerLocalReceiver() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("SEARCH_LOADED");
			filter.addAction("NETWORK_CONNECTED");
			filter.addAction("NETWORK_DISCONNECTED");
			this.registerLocalReceiver(filter);
		}
	};
	
	/**
	 * The receiver is registered before any load is requested, so the SEARCH_LOADED reply finds it
	 * listening. On a first start the query comes from the arguments. If results are already
	 * loaded, as on a restart, the list is rebuilt as a new search.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.searchReceiver.registerLocalReceiver();
		this.activity.setTitle(this.activity.getString(R.string.search));
		this.updateSummary();
		Bundle args = this.getArguments();
		if(args != null && this.search == null) {
			this.setSearchPhrase(args.getString("searchPhrase"));
		}
		if(this.search != null && this.search.b() != null) {
			this.showResults(true);
		}
	}
	
	/**
	 * Unregistering first means no result broadcast reaches the fragment while it is stopped.
	 */
	@Override
	public void onStop() {
		this.searchReceiver.unregisterLocalReceiver();
		this.dismissPopup();
		super.onStop();
	}
}
