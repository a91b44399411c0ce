/*
 * Shows one station playlist as an episode list, with a header row holding an offline switch, sort
 * and overflow menus, and a download progress and status area; in a two-pane layout it also shows
 * the selected episode's details in a sidebar. onAttach reads the station and list ids from the
 * arguments, and onCreateView builds the list and header. onResume reloads the items from
 * episodeManager and then either loads from the server or asks for a playlist refresh. Between
 * onStart and onStop, two local broadcast receivers turn station, network and download events into
 * reloadList or refreshAll calls. State shared across these paths is the items list, which is
 * refilled in place, selectedIndex, which is kept across reloads and saved state, and pendingSync,
 * which holds off a second pull-to-refresh until finishRefresh clears it.
 */
package com.pelvarel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.cc;
import android.support.v7.cg;
import android.support.v7.cu;
import android.support.v7.di;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.ActionUtils;
import com.pelvarel.utils.OfflineManager;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The fields this class uses but does not declare, such as stationId, listId, sourceName,
 * activity, episodeManager, playbackManager, popupMenu and currentFeedId, are inherited from
 * EpisodeListFragment.
 */
public class StationEpisodesFragment extends EpisodeListFragment
{
    static final String TAG = StationEpisodesFragment.class.getSimpleName();
    
    /**
     * Set from cu.a() in onAttach. Only its n("SEEN_AVAILABLE_OFFLINE") and e() results are read:
     * n decides whether the offline switch enables directly, and e gates the stale check in
     * shouldRefresh2.
     */
    private cu userSettings;
    
    private RelativeLayout rootLayout;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;

    private ViewGroup headerView = null;
    private View footerView;

    private View offlineContainer;
    private Switch offlineSwitch;
    private View statusContainer;
    private View statusIcon;
    private TextView statusText;

    private TextView progressText;
    private ProgressBar progressBar;
    /**
     * These four counters are reset and recomputed on every calculateProgress2 call, and
     * updateProgress reads them right after it.
     */
    private int episodeCount;
    private int heardCount;
    private int feedCount;
    private int heardFeedCount;
    
    protected ImageButton sortButton;
    protected PopupMenu sortMenu;
    protected ImageButton menuButton;
    protected PopupMenu overflowMenu;
    
    /**
     * Set by onPullRefresh before a server load and cleared only by finishRefresh. While it is
     * true, further pulls end at once, and loadFromServer passes false as its last loader
     * argument.
     */
    private boolean pendingSync = false;
    /**
     * True when the activity layout has a sidebar wrapper. This is decided in onCreateView and
     * switches openPlayer between sidebar details and the full player.
     */
    private boolean isTwoPane = false;
    
    /**
     * Backing list returned by getEpisodes and handed to the adapter. reloadList clears and
     * refills this same instance rather than replacing it.
     */
    private final List<Podcast> items = new ArrayList<>();
    
    public StationEpisodesFragment()
    {
        super();
    }
    
    /**
     * getArguments must be set this way before attach, because onAttach reads the ids from it
     * without a null check.
     */
    public static StationEpisodesFragment newInstance(Bundle args) {
        StationEpisodesFragment fragment = new StationEpisodesFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * An index outside the adapter range leaves itemFeedId at -1. That never equals a real id, so
     * such an index is never reported as playing.
     */
    private boolean isItemPlaying(int itemIndex) {
    	long itemFeedId = -1L;
    	if (getEpisodeAdapter() != null && itemIndex >= 0 && itemIndex < getEpisodeAdapter().getCount()) {
    		itemFeedId = getEpisodeAdapter().getItem(itemIndex).getPodcastId();
    	}
        // currentFeedId must also be non-zero, so a list row with feed id 0 never matches an idle
        // player.
        return (currentFeedId != 0 && currentFeedId == itemFeedId)
        		&& PlaybackService.getCurrentEpisode() != null;
    }
    
    private void showEpisodeDetails(int episodeIndex, long feedId) {
        // Committing a fragment transaction after the activity has saved its state throws
        // IllegalStateException, so the request is dropped instead.
        if (activity.isFinishedOrDestroyed() || activity.isStateSaved()) {
        	return;
        }

        // Copies the fragment's own arguments and adds the ids, so the detail fragment sees the
        // same station name and extras plus the chosen feed and position.
        Bundle bundle = new Bundle(getArguments());
        bundle.putLong("stationId", stationId);
        bundle.putLong("listId", listId);
        bundle.putLong("feedId", feedId);
        bundle.putInt("position", episodeIndex);
        bundle.putBoolean("sideBar", true);
        EpisodeDetailFragment detailFragment = EpisodeDetailFragment.newInstance(bundle);
        
        activity.getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.sidebar_container, detailFragment, detailFragment.getClass().getName())
            .commit();
    }
    
    /**
     * Station and network events. The four load and connectivity actions reload the items from
     * episodeManager. Every other registered action, including heard-status updates and the error
     * actions, reaches reloadList(false), which only refreshes the views from the current items.
     */
    private final StitcherBroadcastReceiver stationReceiver = new StitcherBroadcastReceiver("StationLoadedReceiver") {
    	@Override
		public void onReceive(String action, Intent intent) {
            switch (action) {
            case "EPISODE_HEARD_STATUS_UPDATED":
            {
                // Copies the new heard status, through setSourceType, onto every listed podcast
                // with that feed id before the list is redrawn below.
                long updatedFeedId = intent.getLongExtra("feedId", 0);
                int heardStatus = intent.getIntExtra("heardStatus", 0);
                for (Podcast podcast : getEpisodes())
                {
                    if (podcast.getPodcastId() == updatedFeedId)
                        podcast.setSourceType(heardStatus);
                }
                break;
            }
            case "STATION_LOADED":
            case "STATION_UPDATED":
            case "NETWORK_CONNECTED":
            case "NETWORK_DISCONNECTED":
                reloadList(true);
                return;
            default:
            }
            
			reloadList(false);
    	}
    	
    	@Override
    	public void registerLocalReceiver() {
    		IntentFilter filter = new IntentFilter();
    		filter.addAction("NETWORK_CONNECTED");
    		filter.addAction("NETWORK_DISCONNECTED");
    		filter.addAction("STATION_LOADED");
    		filter.addAction("STATION_UPDATED");
    		filter.addAction("EPISODE_HEARD_STATUS_UPDATED");
    		filter.addAction("MAINTENANCE");
    		filter.addAction("NO_NETWORK");
    		filter.addAction("NO_USER_ERROR");
    		filter.addAction("NO_USER_FOR_PW_RESET_ERROR");
    		filter.addAction("USER_ALREADY_EXISTS_ERROR");
    		filter.addAction("VERSION_ERROR");
    		filter.addAction("GENERIC_ERROR");
    		registerLocalReceiver(filter);
    	}
    };
    
    /**
     * Download events. A finished or failed download asks for a playlist refresh only when its
     * feed id is in the shown items. Start, stop and progress events always ask for one.
     * DOWNLOAD_INCOMPLETE and SYNC_STATUS_UPDATE fall through to refreshAll, which recomputes
     * progress locally.
     */
    private final StitcherBroadcastReceiver downloadReceiver = new StitcherBroadcastReceiver("DownloadReceiver") {
    	@Override
		public void onReceive(String action, Intent intent) {
            switch (action) {
            case "DOWNLOAD_SUCCEEDED":
            case "DOWNLOAD_FAILED":
            	// only refresh if one of the currently viewed items is
            	// affected
                long episodeId = intent.getLongExtra("feedId", 0);
            	if (Podcast.indexOfPodcast(episodeId, items) >= 0) {
            		requestRefresh();
            	}
            	return;

            case "DOWNLOAD_STARTED":
            case "DOWNLOAD_STOPPED":
            case "DOWNLOAD_UPDATED":
            	requestRefresh();
            	return;
            }
            
			refreshAll();
    	}
    	
    	@Override
    	public void registerLocalReceiver() {
    		IntentFilter filter = new IntentFilter();
    		
    		filter.addAction("DOWNLOAD_STARTED");
    		filter.addAction("DOWNLOAD_STOPPED");
    		filter.addAction("DOWNLOAD_UPDATED");

    		filter.addAction("DOWNLOAD_SUCCEEDED");
    		filter.addAction("DOWNLOAD_FAILED");
    		filter.addAction("DOWNLOAD_INCOMPLETE");

    		filter.addAction("SYNC_STATUS_UPDATE");
			registerLocalReceiver(filter);
    	}
    };

	/**
	 * Used as cg's a listener, both when the dialog is built and when onActivityCreated finds an
	 * existing one. It turns the switch and the list's offline flag off together.
	 */
	private DialogInterface.OnClickListener offlineCancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			updateOfflineSwitch(false);
			OfflineManager.setListOffline(stationId, listId, false);
		}
	};
	/**
	 * Confirm path of the cc dialog shown when the offline switch is turned on for the first time.
	 */
	private DialogInterface.OnClickListener offlineConfirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			enableOffline();
		}
	};
	
	private void setBusySpinner(boolean indicatorIsVisible) {
		if (AppConfig.debug) StitcherLogger.d(TAG, "setBusySpinner(): isVisible = " + indicatorIsVisible);

		// Only touches the layout when the state actually changes, because setRefreshIndicator
		// also resets colours, size and offsets.
		if (refreshLayout.isRefreshing() != indicatorIsVisible) {
			setRefreshIndicator(indicatorIsVisible);
		}
	}
	
	private void updateOfflineSwitch(final boolean enabled) {
		if (offlineSwitch == null || this.isDetached() || activity == null || activity.isFinishedOrDestroyed()) {
			return;
		}
		
		try {
			// The listener is detached while the checked state is set in code. Otherwise
			// setChecked would fire offlineToggleListener and reopen the enable or disable flow.
			offlineSwitch.setOnCheckedChangeListener(null);
			offlineSwitch.setChecked(enabled);
			offlineSwitch.setOnCheckedChangeListener(offlineToggleListener);

			// Before API 23 the thumb and track are tinted with colour filters. From API 23 tint
			// lists are used, since Context.getColorStateList(int) only exists there.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				offlineSwitch.getThumbDrawable()
					.setColorFilter(
							activity.getResources().getColor(
									enabled ? R.color.toggle_thumb_pressed : R.color.toggle_thumb_off),
					       					PorterDuff.Mode.SRC_ATOP );
				offlineSwitch.getTrackDrawable()
					.setColorFilter(
							activity.getResources().getColor(
									enabled ? R.color.toggle_thumb_pressed : R.color.color_toggle_track_off),
									PorterDuff.Mode.SRC_ATOP );
			} else {
				offlineSwitch.setThumbTintList(offlineSwitch.getContext().getColorStateList(
						enabled ? R.color.toggle_thumb_pressed : R.color.color_toggle_thumb_off));
				offlineSwitch.setThumbTintMode(PorterDuff.Mode.SRC_IN);
				offlineSwitch.setTrackTintList(offlineSwitch.getContext().getColorStateList(
						enabled ? R.color.toggle_track_on : R.color.color_toggle_track_off));
				offlineSwitch.setTrackTintMode(PorterDuff.Mode.SRC_OVER);
			}
		} catch (Exception x) {
			StitcherLogger.e(TAG, x);
		}
	}
	
	private final OnCheckedChangeListener offlineToggleListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Turning the switch on enables offline at once only when
			// userSettings.n("SEEN_AVAILABLE_OFFLINE") is true. Otherwise the switch is put back
			// off and the cc dialog decides, through offlineConfirmListener. Turning it off always
			// goes through the disable dialog.
			if (isChecked) {
	            if (userSettings.n("SEEN_AVAILABLE_OFFLINE")) {
	            	enableOffline();
	            } else {
	        		updateOfflineSwitch(false);
	                showEnableOfflineDialog();
	            }
	        } else {
	        	showDisableOfflineDialog();
	        }
    	}
	};
	
	private void setRefreshIndicator(boolean show) {
	    // Offsets are given in dp and scaled to pixels
	    float density = activity.getResources().getDisplayMetrics().density;
	    
		// Size, colours and offsets are reapplied on every call, because the colour scheme depends
		// on isAvailableOffline, which can change between calls.
		refreshLayout.setSize(SwipeRefreshLayout.LARGE);
	    if (this.isAvailableOffline()) {
	    	refreshLayout.setColorSchemeResources(R.color.toggle_track_on, R.color.toggle_thumb_pressed);
	    } else {
	    	refreshLayout.setColorSchemeResources(R.color.refresh_spinner_stroke, R.color.refresh_background_light);
	    }
	    refreshLayout.setProgressBackgroundColorSchemeResource(R.color.background_color);
	    // The start offset is 0 when shown and -62.5dp when hidden, which pushes the spinner above
	    // the top edge. The end offset is 18.75dp for the favorites list and 6.25dp otherwise. At
	    // density 2.0 a hidden spinner starts at -125px and ends at 37px in favorites, after int
	    // truncation of 37.5, or 12px elsewhere.
	    refreshLayout.setProgressViewOffset(false, (int) ((show ? 0 : -62.5f) * density), (int)((isFavoritesList() ? 18.75 : 6.25) * density));
		refreshLayout.setRefreshing(show);
	}
	
	private boolean shouldRefresh2() {
    	// Refresh from the server when nothing is listed yet, or when userSettings.e() is true and
    	// the loader reports this station and list as stale.
    	boolean shouldRefresh = getEpisodes().isEmpty() || (userSettings.e() && LoaderService.isStale(stationId, listId));
    	
    	if (AppConfig.debug) StitcherLogger.d(TAG, "shouldRefresh(" + stationId + "." + listId + "): " + shouldRefresh);
    	return shouldRefresh;
    }
    
    private void requestRefresh() {
    	episodeManager.refreshPlaylist(stationId, listId);
    }
    
    /**
     * The counts are computed only when playback data is ready and the list is offline-enabled;
     * otherwise all four stay 0 and the method returns false. Each listed podcast with a non-zero
     * id is matched to the first cached podcast with the same id. That cached copy's isCached flag
     * is copied onto the listed podcast, and only its first getPreviewCount() episodes are
     * counted. For example, with 3 matched feeds, 1 of them cached, and 10 counted episodes of
     * which 4 have local files, the method returns true because 3 >= 1 and 10 > 4. If all 10 had
     * local files it would return false.
     */
    private boolean calculateProgress2() {
    	
    	episodeCount = 0;
    	heardCount = 0;
    	feedCount = 0;
    	heardFeedCount = 0;
    	
    	if (playbackManager.isDataReady() && episodeManager.isOfflineEnabled(stationId, listId)) {

    		CopyOnWriteArrayList<Podcast> podcastList = playbackManager.getCachedPodcasts();

    		for (Podcast spot : getEpisodes()) {
    			if (spot.getPodcastId() != 0) {
	    			for (Podcast cached : podcastList) {
	    				if (spot.getPodcastId() == cached.getPodcastId()) {
	    					spot.setCached(cached.isCached());
	    	    			feedCount++;
	    	    			if (cached.isCached()) {
	    	    				heardFeedCount++;
	    	    			}
	    	    			List<Episode> episodeList = cached.getEpisodes();
	    	    			if (episodeList != null) {
	    		    			// The preview count is clamped to the list size, so a preview
	    		    			// count of 5 on a 3-episode list counts 3 episodes instead of
	    		    			// throwing.
	    		    			for (Episode episode : episodeList.subList(0, Math.min(cached.getPreviewCount(), episodeList.size()))) {
	    	    	    			episodeCount++;
	    	    	    			if (episode.hasLocalFile()) {
	    	    	    				heardCount++;
	    	    	    			}
	    		    			}
	    	    			}
	    					// Stops at the first match, so a feed id repeated in the cached list
	    					// is counted only once per listed podcast.
	    					break;
	    				}
	    			}
    			}
    		}    		
    	}
    	if (AppConfig.debug) StitcherLogger.d(TAG, "calculateProgress(): " + heardCount + " of " + episodeCount + " episodes : " + heardFeedCount + " of " + feedCount + " feeds");
    	return feedCount >= heardFeedCount && episodeCount > heardCount;
    }

    private boolean isSystemStation() {
    	// Station ids 1 and 3 are the ones treated as system stations. isEditableList and the
    	// adapter flags depend on this.
    	return stationId == 1L
    		|| stationId == 3L;
    }
    
    final boolean isFavoritesList() {
    	// The favorites list is recognised by comparing listId with the system list id that
    	// PlaylistStore gives for 3. That decides whether the header row is added, and so shifts
    	// click positions.
    	return listId == PlaylistStore.getInstance().getSystemListId(3L);
    }

    final boolean isEditableList() {
    	// Only lists of a system station count as editable, and the favorites list and the system
    	// list for id 1 are excluded.
    	return isSystemStation()
    			&& !isFavoritesList()
    			&& listId != PlaylistStore.getInstance().getSystemListId(1L);
    }
    
    private void showEmptyMessage() {
        // Replaces whatever is in the sidebar with a centred text view. It is used in two-pane
        // mode when there is no episode to show.
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.sidebar_container);
        layout.removeAllViews();
        
        TextView textView = new TextView(activity);
        textView.setText(activity.getString(R.string.episode_list_empty));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(activity.getResources().getDimension(R.dimen.full_size));
        layout.addView(textView);
    }
	
	final void playAll() {
        if (getEpisodes().isEmpty()) {
			Toast.makeText(activity, R.string.empty_playlist_no_play, Toast.LENGTH_LONG).show();
	        return;
        }
        // Id 0 is passed when playing the whole list, as opposed to the single podcast id the item
        // menu passes.
        playEpisode(0L);
	}
    
    private void showDisableOfflineDialog() {
    	@SuppressWarnings("unchecked")
		Class<DialogFragment> dialogClass = DialogFragment.class;
    	// An open cg found under its class-name tag is dismissed first, so at most one disable
    	// dialog is shown.
    	DialogFragment existingFragment = dialogClass.cast(activity.getSupportFragmentManager().findFragmentByTag(cg.class.getName()));
        if (existingFragment != null) {
        	existingFragment.dismiss();
        }
    	
    	cg dialog = new cg();
    	
		// Its b action sets the switch and the OfflineManager flag back to whatever
		// isAvailableOffline currently reports, so this choice leaves the stored state as it is.
		// Its a action turns offline off through offlineCancelListener.
		dialog.b = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean isOffline = isAvailableOffline();
				updateOfflineSwitch(isOffline);
				OfflineManager.setListOffline(stationId, listId, isOffline);
			}
		};
		dialog.a = offlineCancelListener;
		
		activity.getDialogHost().showDialog(dialog);
    }
    
    private void showEnableOfflineDialog() {
    	cc dialog = new cc();
    	
		dialog.a = offlineConfirmListener;
		activity.getDialogHost().showDialog(dialog);
    }
    
    /**
     * Marks the list offline first. Only when online does it go further: if connected, the list's
     * episodes are cached through the loader; if not, but storage is ready, the flag is set again
     * with an extra false argument; otherwise an UNAVAILABLE_STORAGE broadcast is sent.
     */
    private void enableOffline() {
		updateOfflineSwitch(true);
		OfflineManager.setListOffline(stationId, listId, true);
        if (playbackManager.isOnline()) {
        	if (playbackManager.isConnected()) {
        		LoaderService.ProtocolLoader.cacheEpisodesForList(listId);
        	} else if (playbackManager.isStorageReady()) {
        		OfflineManager.setListOffline(stationId, listId, true, false);
        	} else {
        		StitcherApp.sendLocalBroadcast(new Intent("UNAVAILABLE_STORAGE"));
        	}
        }
    }
    
    @Override
    protected void dismissPopup() {
    	super.dismissPopup();
    	// Both menus are set to null after dismissal. Their item listeners check for null and
    	// consume any click that arrives after the menu was closed.
    	if (overflowMenu != null) {
    		overflowMenu.dismiss();
    		overflowMenu = null;
    	}
    	if (sortMenu != null) {
    		sortMenu.dismiss();
    		sortMenu = null;
    	}
    }
    
    /**
     * -2 means no selection yet. It is restored from saved state in onActivityCreated and remapped
     * by reloadList when the items change.
     */
    private int selectedIndex = -2;
    
    @Override
    protected void openPlayer(int itemIndex, long feedId) {
    	// A negative index is clamped to 0, so the first row is tried when nothing is selected.
    	if (itemIndex < 0) {
    		itemIndex = 0;
    	}
    	
        di adapter = getEpisodeAdapter();
        // When there is no adapter or the index is past the end, nothing opens. In two-pane mode
        // the sidebar shows the empty message only if no feed id was given either.
        if (adapter == null || itemIndex >= adapter.getCount()) {
        	if (feedId == 0 && isTwoPane) {
        		showEmptyMessage();
        	}
            return;
        }
        long selectedFeedId = feedId;
        // With feed id 0 the id is taken from the adapter row, so callers may pass either an index
        // or an explicit feed.
        if (feedId == 0) {
        	selectedFeedId = adapter.getItem(itemIndex).getPodcastId();
        }
        
        if (isTwoPane) {
    		if (selectedFeedId == 0) {
    			showEmptyMessage();
    		} else {
    			showEpisodeDetails(itemIndex, selectedFeedId);
    		}
        }
        else if (isItemPlaying(itemIndex)) {
            Section.launch(activity);
        }
        else {
        	if (activity instanceof PlayerLauncher) {
        		PlayerLauncher launcher = PlayerLauncher.class.cast(activity);
        		launcher.openPlayer(stationId, listId, selectedFeedId, 0L, sourceName);
        	} else {
        		super.openPlayer(itemIndex, feedId);
        	}
        }
    }
    
	@Override
	protected void showItemMenu(View anchor) {
		List<Podcast> items = getEpisodes();
		// The anchor view's tag is used to find the podcast. A tag that is not in the list, or a
		// podcast without a latest episode, shows no menu.
		int index = Podcast.indexOfPodcast(anchor.getTag(), items);
		if (index < 0) {
			return;
		}
		final Podcast podcast = items.get(index);
		final Episode episode = podcast.getLatestEpisode();
		if (episode == null) {
			return;
		}
		boolean favorites = isFavoritesList();
		boolean premium = playbackManager.isPremium();
		// Favorites get their own menu; otherwise premium users get the premium menu and all
		// others the standard menu.
		int menuId = favorites ? R.menu.fav_episode_action_menu : (
				premium ? R.menu.premium_episode_action_menu : R.menu.episode_action_menu);
		
		this.dismissPopup();
		this.popupMenu = new PopupMenu(this.activity, anchor, Gravity.LEFT);
		this.popupMenu.inflate(menuId);
		MenuItem heardItem = this.popupMenu.getMenu().findItem(R.id.menu_episode_action_mark_heard);
		if (heardItem != null) {
			// A heard status of 2 gives the "mark not heard" title. The click handler later reads
			// this title back to choose between status 2 and 0.
			heardItem.setTitle(episode.getHeardStatus() == 2
				? R.string.menu_item_mark_not_heard
				: R.string.menu_item_mark_heard);
		}
		
		this.popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (StationEpisodesFragment.this.popupMenu == null) {
					return true;
				}
				boolean premium = playbackManager.isPremium();
				switch (item.getItemId()) {
				case R.id.menu_episode_action_download:
					// When isPremium() returns true, download and share open the premium dialog
					// instead of acting, and play does the same for podcasts that are not cached.
					if (premium) {
						activity.showPremiumDialog();
					} else {
						downloadEpisode(podcast);
					}
					return true;
				case R.id.menu_episode_action_play_preview:
				case R.id.menu_episode_action_play:
					if (premium && !podcast.isCached()) {
						activity.showPremiumDialog();
					} else {
						playEpisode(podcast.getPodcastId());
					}
					return true;
				case R.id.menu_episode_action_remove:
					// Removing a download is ignored in the favorites list even if that menu
					// contains the item.
					if (!favorites) {
						ActionUtils.removeDownload(episode);
					}
					return true;
				case R.id.menu_episode_action_mark_heard:
					// If the title is "mark heard" the episode is set to status 2; any other title
					// sets it to 0.
					Episode.updateHeardStatus(stationId, listId, episode,
							activity.getString(R.string.menu_item_mark_heard).equals(item.getTitle())
								? 2
								: 0);
					return true;
				case R.id.menu_episode_action_share:
					if (premium) {
						activity.showPremiumDialog();
					} else {
						shareEpisode(podcast);
					}
					return true;
				}
				return false;
			}
		});
		
        popupMenu.show();
		return;
	}
    
    public void updateStatusViews(boolean anyFeedCached) {
        if (statusIcon == null || statusText == null) {
        	return;
        }
    	// The offline-mode flag is read only when the network and cached feeds are not both
    	// present; otherwise isOffline stays false. The icon appears only when both are present.
    	boolean networkAvailable = playbackManager.isOnline();
    	boolean isOffline = false;
    	if (!(networkAvailable & anyFeedCached)) {
    		isOffline = playbackManager.isOfflineMode();
    	}
    	statusIcon.setVisibility((networkAvailable && anyFeedCached) ? View.VISIBLE : View.GONE);
    	// The status line is also shown while an offline list still has uncached feeds
    	boolean showStatus = isOffline;
    	// With isOffline false and no online-and-cached state, an offline-enabled list still shows
    	// the status line if any listed podcast with a non-zero id is uncached. For example,
    	// offline and with no cached feeds, it shows "no network".
    	if (!(isOffline || (networkAvailable && anyFeedCached)) && isAvailableOffline()) {
        	for (Podcast spot : getEpisodes()) {
    			if (spot.getPodcastId() != 0 && !spot.isCached()) {
    				showStatus = true;
    				break;
    			}
        	}
    	}
    	statusText.setText(activity.getString(isOffline ? R.string.msg_mode_offline : (networkAvailable ? R.string.msg_mode_online : R.string.msg_mode_no_network)));
    	statusText.setVisibility(showStatus ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Builds the overflow menu. themeContext is created on each click and used by the rename,
     * name-required and delete dialogs below, so those dialogs must be opened only after onClick
     * has run.
     */
    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
    	private Context themeContext;
    	
		@Override
		public void onClick(View anchor) {
    		themeContext = new ContextThemeWrapper(activity, R.style.actionBarTheme);

			boolean favorites = isFavoritesList();
			int menuId;
			// Favorites use fav_list_menu. Non-editable lists use fixed_list_menu when the device
			// can go offline, and list_menu otherwise. Editable lists use unpinned_playlist_menu
			// for non-premium users and list_menu for premium users.
			if (favorites) {
				menuId = R.menu.fav_list_menu;
			} else if (!isEditableList()) {
				if (playbackManager.isOfflineCapable()) {
					menuId = R.menu.fixed_list_menu;
				} else {
					menuId = R.menu.list_menu;
				}
			} else if (!playbackManager.isPremium()) {
					menuId = R.menu.unpinned_playlist_menu;
			} else {
				menuId = R.menu.list_menu;
			}
			
			StationEpisodesFragment.this.dismissPopup();
			StationEpisodesFragment.this.overflowMenu = new PopupMenu(
					StationEpisodesFragment.this.activity, anchor, Gravity.LEFT);
			StationEpisodesFragment.this.overflowMenu.inflate(menuId);
	    	
			StationEpisodesFragment.this.overflowMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					if (StationEpisodesFragment.this.overflowMenu == null) {
						return true;
					}
					switch (item.getItemId()) {
					case R.id.menu_rename_playlist:
						showRenameDialog();
						return true;
				    	
					case R.id.menu_delete_playlist:
						showDeleteConfirmDialog();
						return true;
						
					case R.id.menu_play_playlist:
						playAll();
						return true;
						
					case R.id.menu_reorder_playlist:
						if (getEpisodes().isEmpty()) {
							Toast.makeText(activity, R.string.empty_playlist_no_edit, Toast.LENGTH_LONG).show();
				            return true;
				        }
						Intent intent = new Intent(activity, StationPlaylistEditingActivity.class);
						intent.putExtra("stationName", sourceName);
						// The editing activity always receives station id 1, whatever stationId
						// this fragment shows.
						intent.putExtra("stationId", 1L);
						intent.putExtra("listId", listId);
						activity.startActivity(intent);
						return true;

					case R.id.menu_offline_settings:
						activity.startActivity(new Intent(activity, OfflineSettings.class));
						return true;
					}
					return false;
				}
			});
	        
	        overflowMenu.show();
    	}
		
	    void showNameRequiredDialog() {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
	    	builder.setMessage(activity.getString(R.string.msg_name_required));
	    	// OK on the name-required dialog reopens the rename dialog, so an empty name loops
	    	// back instead of being saved.
	    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
					showRenameDialog();
	    		}
	    	});
   	        AlertDialog dialog = builder.create();
   	        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
   	        dialog.show();
	    }
	    
		void showRenameDialog() {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
	    	builder.setTitle(R.string.prompt_rename_playlist);
			final EditText input = new EditText(activity);
			input.setText(sourceName);
			input.setHint(R.string.hint_playlist_name);
			input.setSingleLine();
			builder.setView(input);
	    	builder.setPositiveButton(R.string.menu_rename_playlist, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			String stationName = input.getText().toString();
	    			// An empty name goes to the name-required dialog, and a name equal to the
	    			// current sourceName is dropped without calling episodeManager.
	    			if (TextUtils.isEmpty(stationName)) {
	    				showNameRequiredDialog();
	    			} else if (!TextUtils.equals(sourceName, stationName)) {
	    				renameList2(stationName);
	    			}
	    		}
	    	});
	    	builder.setNegativeButton(android.R.string.cancel, null);
   	        AlertDialog dialog = builder.create();
   	        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
   	        dialog.show();
	    }
	    
	    void renameList2(String newName) {
			if (AppConfig.debug) StitcherLogger.d(TAG, "renameList(): newName = " + newName);
			// A false result from renamePlaylist is reported as a clash with an existing playlist
			// name. On success the favorites list is told to reload.
			if (episodeManager.renamePlaylist(listId, newName)) {
				StitcherApp.sendLocalBroadcast(new Intent("RELOAD_FAVORITES_LIST"));
				Toast.makeText(activity, activity.getString(R.string.playlist_renamed, newName), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, R.string.playlist_matches_existing, Toast.LENGTH_LONG).show();
			}
		}

	    void showDeleteConfirmDialog() {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
	    	builder.setIcon(R.drawable.ic_delete_grey_36dp);
	    	builder.setTitle(R.string.prompt_delete_playlist);
	    	builder.setMessage(String.format(activity.getString(R.string.msg_delete_playlist), sourceName));
	    	builder.setPositiveButton(R.string.menu_delete_playlist, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			deleteList();
	    		}
	    	});
	    	builder.setNegativeButton(android.R.string.cancel, null);
	       	builder.show();
	    }
	    
    	void deleteList() {
    		episodeManager.deletePlaylist(listId);
    		// After deletion, playlist (1, 0) is selected and favorites are reloaded before the
    		// remaining ids are sent to the post service.
    		episodeManager.selectPlaylist(1L, 0L);
    		StitcherApp.sendLocalBroadcast(new Intent("RELOAD_FAVORITES_LIST"));
    		
    		// Pass the ids of the remaining lists to the post service
    		StringBuilder slids = new StringBuilder();
    		for (Playlist list : episodeManager.getPlaylists())
    		{
    			long id = list.getPlaylistId();
    			// Ids 0 and the deleted listId are skipped and the rest are joined with '_'. With
    			// playlists 5, 7 and 9 and 7 deleted, slids is "5_9".
    			if (id != 0 && id != listId) {
					if (slids.length() > 0) {
						slids.append('_');
					}
					slids.append(id);
				}
    		}
    		
    		Intent msg = new Intent(StitcherApp.getAppContext(), PostService.class);
    		msg.setAction("DELETE_FAVORITE_STATION");
    		msg.putExtra("slids", slids.toString());
    		StitcherApp.startPostService(msg);
    		
    		String message = activity.getString(R.string.playlist_deleted, sourceName);
    		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    		// Leaves the screen, since the list it showed no longer exists.
    		activity.onBackPressed();
    	}
		
	};
	
    @Override
	protected List<Podcast> getEpisodes()
	{
		return items;
	}

    public void loadFromBundle(Bundle b)
    {
        // A null bundle gives ids 0. Only when listId is -1 or the user is premium are the ids
        // copied into the fragment and the list redrawn locally. Otherwise the server is asked to
        // load the current stationId and listId, and the bundle ids are not applied.
        long stationId = b == null ? 0 : b.getLong("stationId", 0);
        long listId = b == null ? 0 : b.getLong("listId", 0);
    	if (listId == -1L || playbackManager.isPremium()) {
    		this.stationId = stationId;
    		this.listId = listId;
    		reloadList(false);
    	} else {
    		loadFromServer();
    	}
    }

    public void reloadList(boolean reload) {
    	// The title comes from the station record when there is one, and otherwise stays at the
    	// sourceName already held, for example from the arguments.
    	Station station = episodeManager.getStation(this.stationId, this.listId);
    	if (station != null) {
    		sourceName = station.getName();
    	}
        if (!TextUtils.isEmpty(sourceName)) {
    		activity.setTitle(sourceName);
        }
		this.dismissPopup();
        updateOfflineSwitch(isAvailableOffline());
        
        List<Podcast> items = getEpisodes();
        // The selected podcast is captured before the items are replaced, so its new position can
        // be found again afterwards. An out-of-range index captures null.
        int i = selectedIndex;
		Podcast podcast = i < 0 || i >= items.size() ? null : items.get(i);
		if (reload) {
			items.clear();
			// reload true re-queries episodeManager, which is how a new sort order or station load
			// reaches the list; false keeps the current items and only refreshes the views.
			items.addAll(episodeManager.getPodcasts(stationId, listId, true));
		}
		selectedIndex = Podcast.indexOfPodcast(podcast, items);

		// The adapter is created once, over the same items list. The last flag is true only for
		// non-favorites lists of a system station on an offline-capable device.
		if (!(getEpisodeAdapter() instanceof di)) {
	        this.setListAdapter(new di(
	        		this.activity, this.clickListener, items, isSystemStation(), isSystemStation() && !isFavoritesList() && playbackManager.isOfflineCapable()));
		}
        
        setBusySpinner(false);
        refreshAll();
        
        // Always ends any pull or server refresh, which clears pendingSync and hides the spinner.
        finishRefresh();
    	// In two-pane mode the sidebar is reopened only when the selected position moved, for
    	// example when a sort moved the selected podcast from row 2 to row 5.
    	if (isTwoPane && selectedIndex != i) {
    		openPlayer(selectedIndex, podcast == null ? 0 : podcast.getPodcastId());
    	}
    }
    
    public di getEpisodeAdapter()
    {
    	@SuppressWarnings("unchecked")
		Class<di> adapterClass = di.class;
        // A plain cast, so a null list adapter gives null, and callers check for that.
        return adapterClass.cast(super.getListAdapter());
    }
    
    public boolean isAvailableOffline() {
    	return episodeManager.isOfflineEnabled(stationId, listId);
    }
    
	public void updateProgress() {
		// A true result fills the bar with heardCount of episodeCount and the text with
		// heardFeedCount of feedCount. With 4 of 10 episodes and 1 of 3 feeds, the text reads "1
		// of 3". A false result leaves both views unchanged.
		if (calculateProgress2()) {
			if (progressBar != null) {
		        progressBar.setMax(episodeCount);
		        progressBar.setProgress(heardCount);
			}
	        if (progressText != null) {
	        	progressText.setText(heardFeedCount + " of " + feedCount);
	        }
	        updateStatusViews(true);
		} else {
	        updateStatusViews(false);
		}
	}
	
	public void refreshAll () {
		updateProgress();
		di adapter = getEpisodeAdapter();
		// The instanceof test also fails for null, so this is safe to call before the adapter
		// exists.
		if (adapter instanceof di) {
			adapter.notifyDataSetChanged();
		}
	}

    @Override
    public ListAdapter getListAdapter() {
    	return getEpisodeAdapter();
    }
    
    public void loadFromServer() {
    	this.setBusySpinner(true);
        // The last two arguments are the list's offline flag and the negation of pendingSync. That
        // negation is true for resume loads and false for pull-to-refresh loads.
        LoaderService.ProtocolLoader.loadStation(
        		stationId, listId, 0, false, null, true, isAvailableOffline(), !pendingSync);
    }
    
    private final OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The header and footer are tagged with themselves in onCreateView, which is how they
			// are recognised here. A footer tap opens page 4 through a broadcast.
			if (view.getTag() == headerView) {
				return;
			} else if (view.getTag() == footerView) {
				StitcherApp.sendLocalBroadcast(new Intent("GOTO_PAGE")
						.putExtra("currentPage", 4));
				return;
			}
			
			List<Podcast> items = getEpisodes();
			// The header row takes the first position except in the favorites list
			selectedIndex = position - (isFavoritesList() ? 0 : 1);
			if (selectedIndex < 0 || selectedIndex >= items.size()) {
				return;
			}
			Podcast podcast = items.get(selectedIndex);
			openPlayer(selectedIndex, podcast.getPodcastId());
	        // In two-pane mode a selection also asks for a playlist refresh, while the list stays
	        // on screen.
	        if (isTwoPane) {
	            requestRefresh();
	        }
		}
    };
    
    void onPullRefresh() {
		playbackManager.refreshState();
		// A pull while a sync is pending, in offline mode or without network ends at once.
		// Otherwise pendingSync is set and stays set until reloadList runs on a later station
		// event.
		if (pendingSync || playbackManager.isOfflineMode() || !playbackManager.isOnline()) {
			finishRefresh();
		} else {
            pendingSync = true;
            loadFromServer();
		}
	}
    
    void finishRefresh() {
        pendingSync = false;
        setRefreshIndicator(false);
    }
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Restores the index saved by onSaveInstanceState under the same key.
        if(savedInstanceState != null){
            selectedIndex = savedInstanceState.getInt("KEY_mSelectedIndex");
        }
        
        @SuppressWarnings("unchecked")
		Class<cg> cancelDialogClass = cg.class;
    	// Dialogs recreated by the fragment manager are found by class-name tag, and their a field
    	// is pointed at this instance's listener, because the old fragment's listeners went with
    	// it.
    	cg cancelDialog = cancelDialogClass.cast(activity.getSupportFragmentManager().findFragmentByTag(cg.class.getName()));
    	if (cancelDialog != null) {
    		cancelDialog.a = offlineCancelListener;
    	} 
    	
        @SuppressWarnings("unchecked")
		Class<cc> confirmDialogClass = cc.class;
    	cc confirmDialog = confirmDialogClass.cast(activity.getSupportFragmentManager().findFragmentByTag(cc.class.getName()));
    	if (confirmDialog != null) {
    		confirmDialog.a = offlineConfirmListener;
    	} 
    }
    
    @Override
    public void onAttach(Context activity) {
    	super.onAttach(activity);
    	userSettings = cu.a();
    	// Requires arguments carrying these keys, as newInstance provides. A missing long gives 0.
    	stationId = getArguments().getLong("stationId");
    	listId = getArguments().getLong("listId");
    	sourceName = getArguments().getString("stationName");
    }
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Two-pane mode is chosen by the activity layout: if the sidebar wrapper exists, the main
        // container is narrowed to the sidebar width and both sidebar views are shown.
        View container2 = activity.findViewById(R.id.sidebar_container_wrapper);
        isTwoPane = container2 != null;
        if (isTwoPane) {
        	View frame = activity.findViewById(R.id.main_container);
        	if (frame != null) {
        		frame.setLayoutParams(new LayoutParams(
        				(int) activity.getResources().getDimension(R.dimen.sidebar_width), LayoutParams.MATCH_PARENT));
        	}
            container2.setVisibility(View.VISIBLE);
            ViewGroup sidebar = (ViewGroup) activity.findViewById(R.id.sidebar_container);
            if (sidebar != null) {
            	sidebar.setVisibility(View.VISIBLE);
            }
        }
        
        boolean favorite = isFavoritesList();
        
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.timesucker_wrapper, container, false);
        refreshLayout = (SwipeRefreshLayout) rootLayout.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				onPullRefresh();
			}
        });
        setRefreshIndicator(false);
        listView = (ListView) rootLayout.findViewById(android.R.id.list);
        
        // The header is always inflated, because the sort, menu, offline and status views are
        // looked up in it, but it is added to the list only outside favorites. itemClickListener's
        // position offset depends on this.
        headerView = (ViewGroup) inflater.inflate(R.layout.offline_switch, listView, false);
        headerView.setTag(headerView);
        if (!favorite) {
        	listView.addHeaderView(headerView);
        }
        
        sortButton = (ImageButton) headerView.findViewById(R.id.sort_button);
        if (favorite) {
        	sortButton.setVisibility(View.GONE);
        } else {
        	sortButton.setVisibility(View.VISIBLE);

        	sortButton.setOnClickListener(new View.OnClickListener() {
    			
    			// If the sort order has no matching menu item, or lookup fails, the failure is
    			// logged and every item is unchecked instead.
    			final void markCurrentSort(PopupMenu menu) {
    				// Show the current sort order
    				try {
    					SortOptions.SortOrder sort = episodeManager.getSortOrder(stationId, listId);
    					int menuId = SortOptions.menuIdForSort(sort);
    					MenuItem item = menu.getMenu().findItem (menuId);
    					item.setChecked(true);
    				} catch (Exception x) {
    					StitcherLogger.e(TAG, x);
    					for (int i = 0; i < menu.getMenu().size(); ++i) {
    						menu.getMenu().getItem(i).setChecked(false);
    					}
    				}
    			}
    			
    			@Override
    			public void onClick(View anchor) {
    				dismissPopup();
    				sortMenu = new PopupMenu(activity, anchor, Gravity.LEFT);
    				sortMenu.inflate(R.menu.sort_popup);
    				sortMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
    					public boolean onMenuItemClick(MenuItem item) {
    						if (sortMenu == null) {
    							return true;
    						}
    						// Stores the new order, marks it, and reloads the items from
    						// episodeManager so the list is shown in that order.
    						episodeManager.setSortOrder(stationId, listId, SortOptions.sortForMenuId(item.getItemId()));
    						markCurrentSort(sortMenu);
    						reloadList(true);
    						return true;
    					}
    				});
    				markCurrentSort(sortMenu);
    				sortMenu.show();
    			}
    		});
        }

        if (activity instanceof LaunchContainer) {
            // The find-station footer appears only in a LaunchContainer activity, on a system
            // station outside favorites, for non-premium users.
            if (isSystemStation() && !favorite && !playbackManager.isPremium()) {
                footerView = inflater.inflate(R.layout.find_station_row, listView, false);
                footerView.setTag(footerView);
    	        listView.addFooterView(footerView, null, true);
            }
        }
        
    	menuButton = (ImageButton) headerView.findViewById(R.id.menu_button);
    	menuButton.setOnClickListener(menuClickListener);

    	offlineContainer = headerView.findViewById(R.id.OfflineToggle_container);
    	offlineSwitch = (Switch) headerView.findViewById(R.id.offline_switch);
    	if (favorite) {
    		offlineContainer.setVisibility(View.GONE);
    	} else {
    		offlineContainer.setVisibility(View.VISIBLE);
    		// Sets the initial checked state without triggering offlineToggleListener, since
    		// updateOfflineSwitch detaches it while setting.
    		updateOfflineSwitch(isAvailableOffline());
    	}

    	statusContainer = headerView.findViewById(R.id.StatusContainer_container);
    	statusText = (TextView) statusContainer.findViewById(R.id.StatusContainer_statusText);
    	statusIcon = statusContainer.findViewById(R.id.StatusContainer_networkStatusIcon);
    	
    	progressBar = (ProgressBar) statusContainer.findViewById(R.id.StatusContainer_progressBar);
        progressText = (TextView) statusContainer.findViewById(R.id.StatusContainer_text);
        progressBar.setIndeterminate(false);
	    
	    Drawable progressDrawable = progressBar.getProgressDrawable();
	    if (progressDrawable != null) {
	    	progressDrawable.setColorFilter(
					activity.getResources().getColor(R.color.combo_thumb_pressed),
					PorterDuff.Mode.SRC_ATOP 
					);
	    }
    	
        ImageButton refreshButton = (ImageButton) headerView.findViewById(R.id.sync_status_button);
	    refreshButton.setColorFilter(
    			activity.getResources().getColor(R.color.background_color_1),
    			PorterDuff.Mode.SRC_ATOP
    			);
        refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the status line and icon first; later broadcasts that reach refreshAll
				// bring them back from the new offline state.
				updateStatusViews(false);
		        OfflineManager.refreshOffline();
			}
		});
        
        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        // Undoes onCreateView's two-pane layout: the main container goes back to full size and the
        // sidebar views are hidden.
        if (isTwoPane) {
            View container = activity.findViewById(R.id.main_container);
            container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            container = activity.findViewById(R.id.sidebar_container_wrapper);
            container.setVisibility(View.GONE);

            container = (ViewGroup) activity.findViewById(R.id.sidebar_container);
            container.setVisibility(View.GONE);
        }

    	super.onDestroyView();
    }
    
    @Override
    public void onPause()
    {
        // Swipe refresh is disabled while paused and re-enabled in onResume.
        refreshLayout.setEnabled(false);
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));
    	
        refreshLayout.setEnabled(true);
        
        // The list is drawn from local data first. shouldRefresh2 then sees the reloaded items and
        // picks a server load or a cheaper playlist refresh.
        reloadList(true);

    	if(shouldRefresh2()) {
        		loadFromBundle(getArguments()); 
        } else {
        	requestRefresh();
        }
    	
    	// The item listener is set on every resume, after the list view exists.
    	this.getListView().setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        
        bundle.putInt("KEY_mSelectedIndex", selectedIndex);
    }
    
	@Override
	public void onStart() {
		super.onStart();
		
		// Receivers are registered here and removed in onStop, so events arrive only while the
		// fragment is started.
		downloadReceiver.registerLocalReceiver();
		stationReceiver.registerLocalReceiver();
	}

	@Override
	public void onStop() {
		stationReceiver.unregisterLocalReceiver();
		downloadReceiver.unregisterLocalReceiver();
		super.onStop();
	}
}
