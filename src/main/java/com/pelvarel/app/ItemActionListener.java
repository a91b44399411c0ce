package com.pelvarel.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.cr;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.AudioDownloader;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.PlaylistStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The front page: the episodes the backend picks for the user (stored as station 9), newest
 * first. Pulling down reloads it, reaching the end loads the next page, and new items that arrive
 * while the user is further down show a banner that leads back to the top. It also takes the row
 * actions of its FrontPageAdapter.
 */
public class ItemActionListener extends Fragment {

	static final String TAG = ItemActionListener.class.getSimpleName();

	private static final long FRONT_PAGE_STATION = 9L;

	/** Whether the floating load-more bar is up. */
	boolean footerShown = false;

	private LaunchContainer host = null;
	private final List<Episode> episodes = new ArrayList<Episode>();
	private FrontPageAdapter adapter = null;
	private ListView listView = null;
	private SwipeRefreshLayout swipeRefresh = null;
	private TextView headerView = null;
	private TextView listFooter = null;
	private TextView emptyView = null;
	private View bannerView = null;
	private View footerView = null;
	private GestureDetector gestureDetector = null;
	private Animator activeAnimator = null;

	/** A load is under way (a page from the end, or the first page while near the top). */
	private boolean loading = false;
	/** A reload of the whole page is under way. */
	private boolean updating = false;
	/** A page asked for while scrolling brought nothing new: scrolling asks no more. */
	private boolean listExhausted = false;
	private boolean offline = false;
	/** The list goes back to the top when the page being reloaded arrives. */
	private boolean pendingScroll = false;
	private boolean bannerAnimating = false;
	private boolean footerAnimating = false;
	/** The list size that last asked for a page while scrolling. */
	private int totalItemCountHysteresis = 0;

	private final StitcherBroadcastReceiver frontPageReceiver = new ItemActionListener$1(this, "FrontPageReceiver");
	private final FileStore fileStore = new FileStore();
	private final DownloadTracker downloadTracker = new DownloadTracker();

	public static ItemActionListener newInstance(Bundle args) {
		ItemActionListener fragment = new ItemActionListener();
		fragment.setArguments(args);
		return fragment;
	}

	// ---
	// --- FrontPageAdapter's row actions
	// ---

	/** Plays the episode, loading its podcast first; the player opens once it plays. */
	public void onPlayEpisode(long episodeId, int position) {
		if (cr.a().c()) {
			this.host.showOfflineDialog();
			return;
		}
		this.host.beginPlayback(false);
		LoaderService.ProtocolLoader.loadEpisode(episodeId, true);
	}

	/** Takes the episode off the front page: it counts as heard, and heard episodes are not picked again. */
	public void onRemove(int position) {
		if (position < 0 || position >= this.episodes.size()) {
			return;
		}
		Episode.updateHeardStatus(FRONT_PAGE_STATION, 0L, this.episodes.get(position), 2);
	}

	/** Opens the episode's info screen. */
	public void onOpenEpisode(long episodeId, String title) {
		int position = Episode.indexOf(Long.valueOf(episodeId), this.episodes);
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(getActivity(), EpisodeInfoActivity.class);
		intent.putExtra("stationId", FRONT_PAGE_STATION);
		intent.putExtra("listId", 0L);
		intent.putExtra("feedId", this.episodes.get(position).getFeedId());
		intent.putExtra("episodeId", episodeId);
		intent.putExtra("frontPagePos", position);
		startActivity(intent);
	}

	// ---
	// --- State used by the listeners
	// ---

	static void setLoading(ItemActionListener o, boolean loading) {
		o.loading = loading;
		o.listFooter.setText(loading ? R.string.loading : R.string.load_more);
		o.showProgress();
	}

	static boolean isLoading(ItemActionListener o) {
		return o.loading;
	}

	static void setUpdating(ItemActionListener o, boolean updating) {
		o.updating = updating;
		o.showProgress();
	}

	/** Brings the empty view and the list's load-more row up to date. */
	static void refreshItems(ItemActionListener o) {
		boolean empty = o.episodes.isEmpty();
		int message = (o.updating || o.loading) ? R.string.loading : (o.offline ? R.string.msg_mode_offline : R.string.front_page_empty);
		o.emptyView.setText(message);
		o.emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		o.listFooter.setVisibility((empty || o.listExhausted) ? View.GONE : View.VISIBLE);
		o.headerView.setText(o.offline ? R.string.msg_mode_offline : R.string.section_front_page);
	}

	static void setInfiniteScroll(ItemActionListener o, boolean exhausted) {
		o.listExhausted = exhausted;
	}

	static boolean isListExhausted(ItemActionListener o) {
		return o.listExhausted;
	}

	/** Whether the list is there to take new items. */
	static boolean canLoadMore(ItemActionListener o) {
		return o.isAdded() && o.adapter != null;
	}

	/** Shows the stored front page. */
	static void updateEpisodeList(ItemActionListener o) {
		o.reloadEpisodes();
		refreshItems(o);
	}

	static ListView getListView(ItemActionListener o) {
		return o.listView;
	}

	/**
	 * Shows a page that has arrived. After a reload the list goes to the top; otherwise the rows
	 * at keepPosition (-1: none) stay in view below the new ones.
	 */
	static void applyFrontPage(ItemActionListener o, boolean newItems, int keepPosition) {
		if (newItems) {
			int before = o.episodes.size();
			o.reloadEpisodes();
			if (o.pendingScroll) {
				o.listView.setSelection(0);
			} else if (keepPosition >= 0) {
				o.listView.setSelection(keepPosition + Math.max(0, o.episodes.size() - before));
			}
		}
		refreshItems(o);
	}

	static void setPendingScroll(ItemActionListener o, boolean pending) {
		o.pendingScroll = pending;
	}

	/** Fades the new-items banner (which leads back to the top) in or out. */
	static void setScrollTopVisible(ItemActionListener o, boolean visible) {
		View banner = o.bannerView;
		if (!o.bannerAnimating && visible == (banner.getVisibility() == View.VISIBLE)) {
			return;
		}
		if (o.activeAnimator != null) {
			o.activeAnimator.cancel();
		}
		banner.setVisibility(View.VISIBLE);
		ObjectAnimator animator = ObjectAnimator.ofFloat(banner, "alpha", banner.getAlpha(), visible ? 1.0f : 0.0f);
		animator.setDuration(300);
		animator.addListener(new ItemActionListener$3(o));
		animator.addListener(new BannerSettler(banner, visible));
		o.activeAnimator = animator;
		animator.start();
	}

	static FileStore getFileStore(ItemActionListener o) {
		return o.fileStore;
	}

	static List<Episode> getEpisodeList(ItemActionListener o) {
		return o.episodes;
	}

	static DownloadTracker getDownloadManager(ItemActionListener o) {
		return o.downloadTracker;
	}

	/** Redraws the rows; reload first reads the page again from the store. */
	static void setNeedsRefresh(ItemActionListener o, boolean reload) {
		if (reload) {
			updateEpisodeList(o);
		} else {
			o.adapter.notifyDataSetChanged();
		}
	}

	static void setOffline(ItemActionListener o, boolean offline) {
		o.offline = offline;
		if (offline) {
			o.hideFooter();
		}
		refreshItems(o);
		o.adapter.notifyDataSetChanged();
	}

	/**
	 * Asks for the page after the items shown.
	 *
	 * @param userInitiated the user asked, so a list that seemed at its end is asked again
	 * @param fromInfiniteScroll the page goes at the end rather than at the top
	 */
	static void loadMoreItems(ItemActionListener o, boolean userInitiated, boolean fromInfiniteScroll) {
		if (o.offline || cr.a().c()) {
			o.host.showOfflineDialog();
			return;
		}
		if (userInitiated) {
			o.listExhausted = false;
		}
		o.hideFooter();
		setLoading(o, true);
		AudioDownloader.loadFrontPageAdditionalItems(o.getFirstEpisodeIndex(), fromInfiniteScroll);
	}

	static void setBannerAnimating(ItemActionListener o, boolean animating) {
		o.bannerAnimating = animating;
	}

	static void setFooterAnimating(ItemActionListener o, boolean animating) {
		o.footerAnimating = animating;
	}

	static View getFooterView(ItemActionListener o) {
		return o.footerView;
	}

	/** Pull to refresh: the page loads again from the top. */
	static void refreshPage(ItemActionListener o) {
		refreshFrontPage(o, true, true);
	}

	/** Keeps the new-items banner just below the list's header while the header is in view. */
	static void measureHeader(ItemActionListener o) {
		View header = o.headerView;
		o.bannerView.setTranslationY((header.getParent() == o.listView) ? Math.max(0, header.getBottom()) : 0);
	}

	static GestureDetector getGestureDetector(ItemActionListener o) {
		return o.gestureDetector;
	}

	static Animator getActiveAnimator(ItemActionListener o) {
		return o.activeAnimator;
	}

	static void setActiveAnimator(ItemActionListener o, Animator animator) {
		o.activeAnimator = animator;
	}

	static boolean isScrollLoadingEnabled(ItemActionListener o) {
		return !o.offline && !o.episodes.isEmpty();
	}

	static int getTotalItemCountHysteresis(ItemActionListener o) {
		return o.totalItemCountHysteresis;
	}

	static void setTotalItemCountHysteresis(ItemActionListener o, int count) {
		o.totalItemCountHysteresis = count;
	}

	static void loadFrontPageAdditionalEpisodes(ItemActionListener o) {
		loadMoreItems(o, false, true);
	}

	/**
	 * Loads the front page again.
	 *
	 * @param clearOldItems the stored page is dropped and comes again from its first item
	 */
	static void refreshFrontPage(ItemActionListener o, boolean userInitiated, boolean clearOldItems) {
		if (o.offline || cr.a().c()) {
			setUpdating(o, false);
			o.host.showOfflineDialog();
			return;
		}
		o.listExhausted = false;
		o.totalItemCountHysteresis = 0;
		setScrollTopVisible(o, false);
		setPendingScroll(o, true);
		setUpdating(o, true);
		refreshItems(o);
		AudioDownloader.loadFrontPage(userInitiated, clearOldItems);
	}

	// ---
	// --- Own helpers
	// ---

	private void reloadEpisodes() {
		this.episodes.clear();
		this.episodes.addAll(PlaylistStore.getInstance().getStationEpisodes(FRONT_PAGE_STATION, 0L, false));
		this.adapter.notifyDataSetChanged();
	}

	/** Pages count the episodes only: the ads among the items are not part of them. */
	private int getFirstEpisodeIndex() {
		int count = 0;
		for (Episode episode : this.episodes) {
			if (!episode.isAd()) {
				count++;
			}
		}
		return count;
	}

	/** The top spinner turns while the page reloads, or while a load runs near the top. */
	private void showProgress() {
		this.swipeRefresh.setRefreshing(this.updating || (this.loading && this.listView.getFirstVisiblePosition() < 3));
	}

	private void showFooter() {
		if (this.footerShown || this.footerAnimating || this.listExhausted || this.loading) {
			return;
		}
		this.footerShown = true;
		this.footerView.setVisibility(View.VISIBLE);
		Animation show = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		show.setDuration(250);
		show.setAnimationListener(new ItemActionListener$4(this));
		this.footerView.startAnimation(show);
	}

	private void hideFooter() {
		if (!this.footerShown || this.footerAnimating) {
			return;
		}
		Animation hide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		hide.setDuration(250);
		hide.setAnimationListener(new ItemActionListener$5(this));
		this.footerView.startAnimation(hide);
	}

	// ---
	// --- Lifecycle
	// ---

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.host = LaunchContainer.class.cast(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.front_page_fragment, container, false);
		this.listView = (ListView) view.findViewById(R.id.front_page_list);
		this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.front_page_refresh);
		this.emptyView = (TextView) view.findViewById(R.id.front_page_empty);
		this.bannerView = view.findViewById(R.id.front_page_new_items);
		this.footerView = view.findViewById(R.id.front_page_load_more);

		this.headerView = (TextView) inflater.inflate(R.layout.front_page_header, this.listView, false);
		this.headerView.setOnClickListener(new ItemActionListener$11(this));
		this.headerView.getViewTreeObserver().addOnPreDrawListener(new ItemActionListener$8(this));
		this.listView.addHeaderView(this.headerView, null, false);
		this.listFooter = (TextView) inflater.inflate(R.layout.loading_footer, this.listView, false);
		this.listFooter.setOnClickListener(new ItemActionListener$12(this));
		this.listView.addFooterView(this.listFooter, null, false);

		this.adapter = new FrontPageAdapter(getActivity(), this, this.episodes);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnScrollListener(new ItemActionListener$10(this));
		this.gestureDetector = new GestureDetector(getActivity(), new FooterGestures());
		this.listView.setOnTouchListener(new ItemActionListener$9(this));
		this.swipeRefresh.setOnRefreshListener(new ItemActionListener$6(this));
		this.swipeRefresh.setColorSchemeResources(R.color.stitcher_giphy_blue, R.color.stitcher_giphy_red, R.color.stitcher_giphy_yellow, R.color.stitcher_giphy_green);
		this.bannerView.setOnClickListener(new ItemActionListener$7(this));
		this.footerView.setOnClickListener(new ItemActionListener$2(this));
		this.emptyView.setOnClickListener(new ItemActionListener$13(this));
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		this.frontPageReceiver.registerLocalReceiver();
		this.offline = cr.a().c();
		updateEpisodeList(this);
		// Nothing stored yet: the page loads from its first item.
		if (this.episodes.isEmpty() && !this.offline) {
			refreshFrontPage(this, false, true);
		}
		this.host.setTitle(getString(R.string.section_front_page));
		this.host.setSelectedSection(LaunchContainer.SECTION_FRONT_PAGE);
	}

	@Override
	public void onResume() {
		super.onResume();
		StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));
	}

	@Override
	public void onStop() {
		this.frontPageReceiver.unregisterLocalReceiver();
		if (this.activeAnimator != null) {
			this.activeAnimator.cancel();
		}
		super.onStop();
	}

	// ---
	// --- Helper types
	// ---

	/** Where the downloads are kept: the directory the storage settings chose. */
	static final class FileStore {
		File getDownloadDirectory() {
			return cr.a().K();
		}
	}

	/** Brings a list entry up to date with the download stored for its episode. */
	static final class DownloadTracker {
		/**
		 * @param stored the stored episode, or null to read it from the store
		 * @param directory where downloads are kept; a file that is not there counts as none
		 */
		void download(Episode episode, Episode stored, File directory) {
			if (stored == null) {
				stored = PlaylistStore.getInstance().getEpisode(episode.getId());
			}
			boolean present = stored != null && stored.hasLocalFile() && directory != null
					&& new File(directory, stored.getAudioFileName()).exists();
			episode.setLocalFile(present ? stored.getLocalFile() : null);
			episode.setDownloadStatus((stored != null) ? stored.getDownloadStatus() : 0);
		}
	}

	/** Leaves the banner shown or gone once its fade ends or is cut short. */
	static final class BannerSettler extends AnimatorListenerAdapter {
		private final View banner;
		private final boolean visible;

		BannerSettler(View banner, boolean visible) {
			this.banner = banner;
			this.visible = visible;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			settle();
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			settle();
		}

		private void settle() {
			this.banner.setAlpha(this.visible ? 1.0f : 0.0f);
			this.banner.setVisibility(this.visible ? View.VISIBLE : View.GONE);
		}
	}

	/** Dragging toward the end brings up the load-more bar; dragging back puts it away. */
	final class FooterGestures extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
			if (distanceY > 0 && ItemActionListener.this.listView.getLastVisiblePosition() >= ItemActionListener.this.listView.getCount() - 1) {
				showFooter();
			} else if (distanceY < 0) {
				hideFooter();
			}
			return false;
		}
	}
}
