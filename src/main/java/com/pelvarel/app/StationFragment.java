/*
 * Lists one station's podcasts from the store in a list that each refresh clears and refills in
 * place, so the row adapter, built once over that same list, only needs telling that it changed.
 * When nothing is stored, refreshList asks LoaderService for the station, and StationFragment$1
 * hears its arrival while the page is started. Each row's play button, body and menu button are
 * tagged with the row's podcast; their listeners find the podcast again from that tag. A menu pick
 * or a removal goes back through the store, and refreshList(true) redraws.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.BitmapCache;
import com.pelvarel.utils.PlaylistStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One station's podcasts. Each row plays its podcast, opens it, or shows a menu (details, newest
 * episode, add to favorites, remove). Arguments: "stationId", "listId" and "stationName".
 */
public class StationFragment extends EpisodeListFragment {

	/**
	 * Final because PodcastRowAdapter wraps this very list; assigning a new list would leave the
	 * adapter showing the old one.
	 */
	private final List<Podcast> podcasts = new ArrayList<Podcast>();
	/** The podcast whose feed is loading before it can play. */
	private Podcast pendingPodcast = null;
	private final View.OnClickListener playClickListener = new StationFragment$2(this);
	private final View.OnClickListener rowClickListener = new StationFragment$4(this);
	private final View.OnClickListener menuClickListener = this::showPodcastMenu;
	private final StitcherBroadcastReceiver stationReceiver = new StationFragment$1(this, "StationReceiver");
	private TextView descriptionView = null;
	private ImageLoader imageLoader = null;

	public static StationFragment newInstance(Bundle args) {
		StationFragment fragment = new StationFragment();
		fragment.setArguments(args);
		return fragment;
	}

	static Podcast getPendingPodcast(StationFragment f) {
		return f.pendingPodcast;
	}

	static void setPendingPodcast(StationFragment f, Podcast podcast) {
		f.pendingPodcast = podcast;
	}

	static PlaylistStore getPodcastStore(StationFragment f) {
		return f.episodeManager;
	}

	static View.OnClickListener getPlayClickListener(StationFragment f) {
		return f.playClickListener;
	}

	static PopupMenu getPopupMenu(StationFragment f) {
		return f.popupMenu;
	}

	/**
	 * Shows the stored podcasts of the station. While none are stored, the station is requested,
	 * unless this follows its arrival (loaded).
	 */
	public void refreshList(boolean loaded) {
		// No view yet, or it is gone: there is no list or description to fill.
		if (getView() == null) {
			return;
		}
		this.podcasts.clear();
		this.podcasts.addAll(this.episodeManager.getListItems(this.stationId, this.listId, true));
		// Only a refresh that does not follow an arrival asks for the station; otherwise a station
		// that arrives empty would trigger another request each time.
		if (this.podcasts.isEmpty() && !loaded) {
			LoaderService.ProtocolLoader.loadStation(this.stationId, this.listId, 0L, false, null, true, false, false);
		}
		Station info = this.episodeManager.getListInfo(this.stationId, this.listId);
		if (info != null && !TextUtils.isEmpty(info.getDescription())) {
			// The description view is only ever made visible here; a later refresh without a
			// description leaves the earlier text showing.
			this.descriptionView.setText(info.getDescription());
			this.descriptionView.setVisibility(View.VISIBLE);
		}
		// Until the station has arrived, the empty view keeps its layout text; afterwards an empty
		// list reads as "no episodes".
		if (loaded) {
			((TextView) getView().findViewById(android.R.id.empty)).setText(R.string.episode_list_empty);
		}
		// The adapter is made once, on the first refresh with a view; later refreshes only notify
		// it.
		if (getListAdapter() == null) {
			setListAdapter(new PodcastRowAdapter());
		} else {
			((PodcastRowAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}

	public List<Podcast> getPodcastList() {
		return this.podcasts;
	}

	public Podcast getPodcastAt(int position) {
		return this.podcasts.get(position);
	}

	/** The source the station's podcasts are opened from: its name. */
	public String getListSource() {
		return this.sourceName;
	}

	public void showPodcastDetails(long podcastId) {
		Podcast podcast = this.episodeManager.getPodcast(podcastId);
		if (podcast != null) {
			this.activity.openFeedInfo(podcast);
		}
	}

	public void addToPlaylist(Podcast podcast) {
		handleFavorite(podcast);
	}

	/** Drops the podcast from this station's stored list. */
	public void removeFromList(Podcast podcast) {
		// refreshList(true) follows, so emptying the list by removals does not start a new request
		// for the station.
		this.episodeManager.removePodcasts(this.stationId, this.listId, Collections.singletonList(Long.valueOf(podcast.getPodcastId())));
		refreshList(true);
	}

	/** Opens the podcast's page. */
	public void openPodcast(long podcastId, String source) {
		StitcherApp.sendLocalBroadcast(new Intent("GOTO_FEED").putExtra("EXTRA_FEED_ID", podcastId).putExtra("source", source));
	}

	private void showPodcastMenu(View view) {
		// The tag is the podcast bound to that row; a negative index means the list no longer
		// holds it, and no menu opens.
		int index = Podcast.indexOfPodcast(view.getTag(), this.podcasts);
		if (index < 0) {
			return;
		}
		// Any open popup is dismissed first, so popupMenu only ever refers to the one currently
		// showing.
		dismissPopup();
		this.popupMenu = new PopupMenu(getActivity(), view, Gravity.LEFT);
		this.popupMenu.inflate(R.menu.station_podcast_menu);
		this.popupMenu.setOnMenuItemClickListener(new StationFragment$3(this, this.podcasts.get(index)));
		this.popupMenu.show();
	}

	@Override
	protected List<Podcast> getEpisodes() {
		return this.podcasts;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Without arguments, the ids keep their inherited values and sourceName stays unset,
			// so no title is set in onStart.
			this.stationId = args.getLong("stationId", 0L);
			this.listId = args.getLong("listId", 0L);
			this.sourceName = args.getString("stationName");
		}
		// The loader is per fragment, but it sits on the shared request queue and bitmap cache.
		this.imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.station_fragment, container, false);
		this.descriptionView = (TextView) view.findViewById(R.id.station_description);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver listens only from here until onStop; whatever is stored while the page is
		// stopped is picked up by the refreshList that follows.
		this.stationReceiver.registerLocalReceiver();
		refreshList(false);
		if (!TextUtils.isEmpty(this.sourceName)) {
			this.activity.setTitle(this.sourceName);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));
	}

	@Override
	public void onStop() {
		this.stationReceiver.unregisterLocalReceiver();
		super.onStop();
	}

	/** Rows of the station's podcasts; every control is tagged with its row's podcast. */
	final class PodcastRowAdapter extends ArrayAdapter<Podcast> {

		PodcastRowAdapter() {
			super(StationFragment.this.getActivity(), R.layout.station_podcast_row, StationFragment.this.podcasts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row may still carry another podcast's tags and image, so every field, tag
			// and listener is set again on each bind.
			View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.station_podcast_row, parent, false);
			Podcast podcast = getItem(position);
			((TextView) row.findViewById(R.id.podcast_name)).setText(podcast.getName());
			((TextView) row.findViewById(R.id.podcast_author)).setText(podcast.getAuthor());
			NetworkImageView image = (NetworkImageView) row.findViewById(R.id.podcast_image);
			// The default image shows while the URL loads, and when it is null.
			image.setDefaultImageResId(R.drawable.generic_icon_trans);
			image.setImageUrl(podcast.getThumbnailUrl(), StationFragment.this.imageLoader);
			TextView play = (TextView) row.findViewById(R.id.podcast_play);
			play.setText(R.string.menu_episode_play);
			play.setTag(podcast);
			play.setOnClickListener(StationFragment.this.playClickListener);
			View menu = row.findViewById(R.id.podcast_menu);
			menu.setTag(podcast);
			menu.setOnClickListener(StationFragment.this.menuClickListener);
			row.setTag(podcast);
			row.setOnClickListener(StationFragment.this.rowClickListener);
			return row;
		}
	}
}
