/*
 * Shows a premium page built from stored carousel JSON for station 24: pager carousels, station
 * lineups and a subscription status line, with pull-to-refresh and timed auto-advance of the main
 * carousel. onResume either asks LoaderService for fresh data or builds the page from
 * PlaylistStore, and a CAROUSEL_LOADED broadcast later drives loadCarousel, which fills the
 * layout, updates the status text and posts a pass that alternates lineup backgrounds. The
 * broadcast receiver, touch listener and lifecycle methods share carouselId, the loading flag and
 * pendingSwipeIntent. onAttach must run before onCreateView, because the view setup reads
 * userSession and the refresh offset reads launchContainer.
 */
package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.cv;
import android.support.v7.do$b;
import android.support.v7.do_;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelvarel.api.classes.JsonObjectIterator;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.BitmapCache;
import com.pelvarel.utils.SortOptions.EntryPoint;
import com.pelvarel.utils.SortOptions.SubscriptionState;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.ux.StationLineupView;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumFragment extends Fragment {
	private static final String logTag = PremiumFragment.class.getSimpleName();

	private long carouselId = 0;
	private JSONObject carouselData = null;
	/**
	 * Stays at 0 until onAttach or a layout pass supplies a positive width, and every carousel's
	 * size is derived from it.
	 */
	private float pageWidth = 0;
	private ViewPager carouselPager = null;
	private LinearLayout contentLayout = null;
	private TextView statusText = null;
	private SwipeRefreshLayout swipeRefresh = null;
	/**
	 * Set when a refresh request goes out and cleared by stopRefreshing, so a second pull cannot
	 * start a duplicate request.
	 */
	private boolean loading = false;

	private LaunchContainer launchContainer = null;
	private do_ handler = null;
	private cr userSession = null;
	private PlaylistStore dataManager = null;
	private ImageLoader imageLoader = null;

	/**
	 * Holds the scheduled SWIPE_NEXT broadcast so touches and onPause can cancel it.
	 */
	private Intent pendingSwipeIntent = null;
	/**
	 * 6000 ms between automatic advances; touchSwipeDelay gives 30000 ms of quiet after the user
	 * lets go of the pager.
	 */
	private final long autoSwipeDelay = TimeUnit.MILLISECONDS.convert(6, TimeUnit.SECONDS);
	private final long touchSwipeDelay = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
	private final do$b backoffPolicy = new do$b(369L);
	private boolean cachedCarousel = false;
	private boolean tabletLayout = false;
	private OnGlobalLayoutListener layoutListener = null;

	private final StitcherBroadcastReceiver receiver = new StitcherBroadcastReceiver("PremiumShowsReceiver") {
		@Override
		public void onReceive(String action, final Intent intent) {
			switch (action) {
				case "CAROUSEL_LOADED":
					// Only carousel loads for station 24 matter here; loads for other stations
					// leave the page and the spinner untouched.
					if (intent.getLongExtra("stationId", 0) == 24L) {
						stopRefreshing();
						loadCarousel(intent.getLongExtra("carouselId", 0));
					}

					break;

				case "STATION_LOADED":
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The delayed run may land after the view is torn down or the activity
							// has finished, so it does nothing in that case.
							if (getView() == null || getView().getWindowToken() == null || isDetached() || launchContainer == null || launchContainer.isFinishedOrDestroyed()) {
								return;
							}

							long stationId = intent.getLongExtra("stationId", 0);
							long listId = intent.getLongExtra("listId", 0);
							// Lineups are found by using their list id as the view tag, the same
							// key populateLayout uses.
							StationLineupView lineup = (StationLineupView) getView().findViewWithTag(listId);

							if (lineup != null) {
								lineup.setItems(dataManager.getListItems(stationId, listId, false), dataManager.getListInfo(stationId, listId));
							}
						}
					}, backoffPolicy.a());

					break;

				case "SWIPE_NEXT":
					// Schedules the next advance before moving, so rotation keeps going even when
					// the pager has too few pages to move.
					StitcherApp.scheduleBroadcast(pendingSwipeIntent, autoSwipeDelay);

					if (carouselPager != null && carouselPager.getAdapter() != null && carouselPager.getAdapter().getCount() >= 2) {
						// The modulo wraps past the last page, e.g. with 3 pages current item 2
						// becomes (2+1)%3 = 0.
						carouselPager.setCurrentItem((carouselPager.getCurrentItem() + 1) % carouselPager.getAdapter().getCount());
					}

					break;

				case "SUBSCRIPTION_UPDATED":
					updateStatusText();
					break;

				case "NETWORK_CONNECTED":
				case "NETWORK_DISCONNECTED":
					// Rebuilds from stored data for the current id so the page reflects the new
					// network state.
					loadCarousel(carouselId);
					break;

				case "MAINTENANCE":
				case "VERSION_ERROR":
				case "NO_USER_ERROR":
				case "NO_NETWORK":
				case "GENERIC_ERROR":
					stopRefreshing();

					Bundle retryCall = intent.getBundleExtra("KEY_RETRY_INTENT_EXTRAS");

					// A retry is made only when the failed request's extras target station 24; the
					// local carouselId here shadows the field, which loadCarousel then overwrites.
					if (retryCall != null && retryCall.getLong("stationId", 0) == 24L) {
						long carouselId = retryCall.getLong("carouselId", 0);
						loadCarousel(carouselId);
					}

					break;
			}
		}

		@Override
		public void registerLocalReceiver() {
			IntentFilter filter = new IntentFilter();

			filter.addAction("CAROUSEL_LOADED");
			filter.addAction("STATION_LOADED");
			filter.addAction("SWIPE_NEXT");
			filter.addAction("SUBSCRIPTION_UPDATED");
			filter.addAction("NETWORK_CONNECTED");
			filter.addAction("NETWORK_DISCONNECTED");
			filter.addAction("MAINTENANCE");
			filter.addAction("NO_NETWORK");
			filter.addAction("NO_USER_ERROR");
			filter.addAction("VERSION_ERROR");
			filter.addAction("GENERIC_ERROR");

			registerLocalReceiver(filter);
		}
	};

	private final OnTouchListener swipeTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch event cancels the pending advance, so the carousel never flips while the
			// user is touching it.
			pendingSwipeIntent = StitcherApp.cancelBroadcast(pendingSwipeIntent);

			if (MotionEvent.ACTION_UP == event.getAction()) {
				// Only a release re-arms the advance, using the longer delay; returning false lets
				// the pager still handle the swipe.
				pendingSwipeIntent = StitcherApp.scheduleBroadcast(new Intent("SWIPE_NEXT"), touchSwipeDelay);
			}

			return false;
		}
	};

	private final OnClickListener authClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			StitcherApp.sendLocalBroadcast(new Intent("PROMPT_FOR_AUTHENTICATION")
					.putExtra("authMethod", dataManager.getAuthMethod().toString())
					.putExtra("authSource", EntryPoint.PREMIUM_PAGE));
		}
	};

	public PremiumFragment() {
	}

	public static PremiumFragment newInstance(Bundle initState) {
		PremiumFragment newInstance = new PremiumFragment();
		newInstance.setArguments(initState);
		return newInstance;
	}

	private void setPageWidth(int newPageWidth) {
		// A zero or negative width, such as an unmeasured view, is ignored so the last good width
		// is kept.
		if (newPageWidth > 0) {
			pageWidth = newPageWidth;
		}
	}

	/**
	 * Needs getView() to be non-null; entries are handled in order, and the first carousel entry
	 * always fills the pager from the layout.
	 */
	private void populateLayout(JSONObject data) {
		try {
			boolean first = true;
			LinearLayout container = (LinearLayout) getView().findViewById(R.id.premiumList);

			for (JSONObject obj : new JsonObjectIterator(data)) {
				switch (obj.optString("class")) {
					case "class_carousel":
						ViewPager newCarousel = new ViewPager(getContext());
						String tag = obj.getString("id");
						boolean addToContainer = false;

						// the first carousel reuses the pager from the layout
						if (first) {
							newCarousel = carouselPager;
							first = false;
						} else {
							// Later carousels are matched by their id tag, so a reload reuses the
							// existing pager instead of appending a duplicate.
							ViewPager newCarouselCandidate = (ViewPager) getView().findViewWithTag(tag);
							if (newCarouselCandidate != null) {
								newCarousel = newCarouselCandidate;
							} else {
								newCarousel.setTag(tag);
								addToContainer = true;
							}
						}

						cv adapter = new cv(getContext(), contentLayout, obj, true, tabletLayout);
						adapter.a(pageWidth);

						if (obj.has("height") && obj.has("width")) {
							// Aspect ratio is height over width, e.g. 300 by 800 gives 0.375, the
							// same value used when either size is missing.
							adapter.b((float) obj.getInt("height") / obj.getInt("width"));
						} else {
							adapter.b(0.375f);
						}

						if (tabletLayout) {
							// Tablets use half the page width as the height base, so the carousel
							// is half as tall as on a phone for the same value.
							newCarousel.setLayoutParams(new LinearLayout.LayoutParams((int) pageWidth, (int) ((pageWidth / 2) * adapter.a())));
						} else {
							newCarousel.setLayoutParams(new LinearLayout.LayoutParams((int) pageWidth, (int) (pageWidth * adapter.a())));
						}

						newCarousel.setVisibility(View.VISIBLE);
						if (newCarousel.getAdapter() instanceof cv) {
							// A reused pager still has its old adapter registered as a page
							// listener, and removing it stops listeners piling up across reloads.
							newCarousel.removeOnPageChangeListener((cv) newCarousel.getAdapter());
						}
						newCarousel.setAdapter(adapter);
						newCarousel.addOnPageChangeListener(adapter);
						adapter.a(newCarousel.getCurrentItem());

						if (addToContainer) {
							container.addView(newCarousel);
						}

						break;

					case "class_station_group":
					case "class_feed":
						break;

					case "class_station":
						// The entry holds a Station object rather than nested JSON, hence the
						// cast.
						Station currentStation = (Station) obj.get("class_station");
						StationLineupView stationView = (StationLineupView) getView().findViewWithTag(currentStation.getListId());

						if (stationView == null) {
							stationView = new StationLineupView(getContext(), null);
							container.addView(stationView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						} else {
							// A reused lineup is emptied before bind so its items are not added
							// twice.
							stationView.removeAllViewsInLayout();
						}

						stationView.bind(new StationLineupView.ActionListener() {
							@Override
							public void onStationClick(Station relatedStation) {
								launchContainer.openStation(relatedStation, relatedStation.getListName(), relatedStation.getListType());
							}

							@Override
							public void onPodcastClick(Podcast relatedPodcast) {
								StitcherApp.sendLocalBroadcast(new Intent("GOTO_FEED")
										.putExtra("EXTRA_FEED_ID", relatedPodcast.getEffectiveId()));
							}
						}, imageLoader, currentStation, dataManager.getListItems(currentStation.getStationId(), currentStation.getListId(), false));

						break;

					default:
						StitcherLogger.e(logTag, "unable to add " + obj.optString("class") + " to premium page.");
						break;
				}
			}
		} catch (JSONException e) {
			StitcherLogger.e(logTag, e);
		} finally {
			cachedCarousel = false;
		}
	}

	private void setRefreshingState(boolean refreshing) {
		final float displayDensity = launchContainer.getResources().getDisplayMetrics().density;

		swipeRefresh.setSize(SwipeRefreshLayout.LARGE);
		swipeRefresh.setColorSchemeResources(R.color.stitcher_giphy_blue, R.color.stitcher_giphy_red, R.color.stitcher_giphy_yellow, R.color.stitcher_giphy_green);
		swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.stitcher_background_light);

		// Offsets scale with screen density; with density 2 the spinner starts at -125 px when
		// idle, hidden above the top, or at 0 when refreshing, and ends at 79 px.
		swipeRefresh.setProgressViewOffset(false, (int) ((refreshing ? 0 : -62.5f) * displayDensity), (int) (39.5f * displayDensity));

		swipeRefresh.setRefreshing(refreshing);
	}

	private void requestRefresh() {
		userSession.B();

		// A request already in flight, or either session check failing, just hides the spinner
		// instead of loading.
		if (loading || userSession.S() || !userSession.e()) {
			stopRefreshing();
		} else {
			loading = true;
			// The result returns as a CAROUSEL_LOADED or error broadcast, and both paths call
			// stopRefreshing.
			LoaderService.ProtocolLoader.requestCarousel(24L, carouselId);
		}
	}

	private void stopRefreshing() {
		loading = false;
		setRefreshingState(false);
	}

	public void updateStatusText() {
		statusText.setText(R.string.main_profile_creation_status);

		// A trimmed value equal to "howl-mobile" forces the NONE case regardless of the stored
		// subscription state.
		SubscriptionState subState = (SubscriptionState) (("howl-mobile".equals(com.pelvarel.utils.UrlUtils.trimWhitespace(cu.a().w()))) ? SubscriptionState.NONE : cu.a().u());
		switch (subState) {
			case NONE:
				// NONE has no break, so after setting the upsell text it shares the visibility
				// rule of the expired states.
				statusText.setText(R.string.main_premium_upsell_status);
				// falls through to the visibility update

			case ACTIVE_EXPIRED:
			case ACTIVE_EXPIRED_PROMPTED:
				statusText.setVisibility(userSession.d() ? View.VISIBLE : View.GONE);
				break;

			case ACTIVE:
				statusText.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Requires the fragment's view; callers reach it from the receiver, registered in onStart, or
	 * from onResume, both after onCreateView.
	 */
	public void loadCarousel(long id) {
		carouselId = id;
		carouselData = dataManager.getCarousel(24L, carouselId);
		populateLayout(carouselData);
		updateStatusText();

		getView().findViewById(R.id.noPremiumMessageView).setVisibility(View.GONE);
		getView().findViewById(R.id.contentLayoutWrapper).setVisibility(View.VISIBLE);

		// Posting waits until the new views are attached, so the background pass can find them by
		// tag.
		getView().post(updateStationsRunnable);
	}

	private final Runnable updateStationsRunnable = new Runnable() {
		@Override
		public void run() {
			if (getView() == null || getView().getWindowToken() == null || isDetached() || launchContainer == null || launchContainer.isFinishedOrDestroyed()) {
				return;
			}

			try {
				boolean alt = false;

				for (JSONObject obj : new JsonObjectIterator(carouselData)) {
					if ("class_station".equals(obj.optString("class"))) {
						Station currentStation = (Station) obj.get("class_station");
						StationLineupView stationView = (StationLineupView) getView().findViewWithTag(currentStation.getListId());

						if (stationView != null) {
							// Only lineups actually on screen take part in the toggle, e.g. three
							// present stations get true, false, true.
							alt = !alt;
							stationView.setAlternateBackground(alt);
						}
					}
				}
			} catch (Exception e) {
				StitcherLogger.e(logTag, e);
			}
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		launchContainer = LaunchContainer.class.cast(getActivity());
		handler = StitcherApp.getMainHandler();
		userSession = cr.a();
		dataManager = PlaylistStore.getInstance();
		imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());
		imageLoader.setBatchedResponseDelay(123);

		// Screen width is a first guess; the global layout listener replaces it with the measured
		// root width.
		setPageWidth(context.getResources().getDisplayMetrics().widthPixels);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.premium, container, false);

		// Either session check selects the tablet sizing used by populateLayout.
		tabletLayout = (userSession.l() >= 4 || userSession.ae());
		contentLayout = (LinearLayout) root.findViewById(R.id.contentLayout);
		carouselPager = (ViewPager) root.findViewById(R.id.carouselView);
		carouselPager.setOnTouchListener(swipeTouchListener);
		swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.premiumSwipeLayout);
		swipeRefresh.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestRefresh();
			}
		});
		// Starts with the spinner hidden so the page does not open mid-refresh.
		setRefreshingState(false);
		statusText = (TextView) root.findViewById(R.id.statusText);
		statusText.setOnClickListener(authClickListener);

		layoutListener = new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				setPageWidth(root.getMeasuredWidth());
			}
		};
		root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		return root;
	}

	@Override
	public void onDestroyView() {
		if (getView() != null && layoutListener != null) {
			// The listener is removed so it stops updating pageWidth from a destroyed view.
			getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		}
		layoutListener = null;

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// The auto-advance is cancelled while paused and rescheduled in onResume.
		pendingSwipeIntent = StitcherApp.cancelBroadcast(pendingSwipeIntent);
		swipeRefresh.setEnabled(false);

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));
		swipeRefresh.setEnabled(true);
		stopRefreshing();

		carouselId = dataManager.getCarouselId(24L);

		// When a reload is needed the page waits for CAROUSEL_LOADED; otherwise it builds from
		// stored data only when the pager has no adapter yet.
		cachedCarousel = LoaderService.needsReload(carouselId);
		if (cachedCarousel) {
			LoaderService.ProtocolLoader.requestCarousel(24L, carouselId);
		} else if (carouselPager.getAdapter() == null) {
			loadCarousel(carouselId);
		}

		pendingSwipeIntent = StitcherApp.scheduleBroadcast(new Intent("SWIPE_NEXT"), autoSwipeDelay);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Broadcasts are handled only between onStart and onStop, so loadCarousel never runs
		// before the view exists.
		receiver.registerLocalReceiver();
		launchContainer.setSelectedSection(1);
	}

	@Override
	public void onStop() {
		receiver.unregisterLocalReceiver();

		super.onStop();
	}
}
