/*
 * Runs the wizard step that shows the episodes of one station and starts playing the first one.
 * Each row has a popup to play it or open its info, and a launch button ends the wizard. onStart
 * picks the first cached station, syncs the current playing feed, builds the list, registers the
 * receiver and plays row 0. A STATION_LOADED broadcast can set the station later, and a saved
 * station id restores it after recreation. getEpisodes fills the station's podcasts from
 * PlaylistStore the first time they are needed.
 */
package com.pelvarel.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.cu;
import android.support.v7.dm;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PreloaderService;
import com.pelvarel.utils.PlaylistStore;

import java.util.ArrayList;
import java.util.List;

public class WizardFeedlistFragment extends EpisodeListFragment
{

	private final static String LOG_TAG = WizardFeedlistFragment.class.getSimpleName();

	/**
	 * Saved and restored across recreation. It is set only when a matching STATION_LOADED arrives.
	 */
	private boolean stationsLoaded = false;
	private Station station;
	private ImageButton launchButton;
	/**
	 * Always 0 here. It is passed as the list id whenever a station is looked up by id alone.
	 */
	private long defaultListId = 0;

	public View.OnClickListener itemMenuListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showItemMenu(v);
		}
	};

	private final StitcherBroadcastReceiver stationLoadedReceiver = new StitcherBroadcastReceiver(
			"StationLoadedReceiver")
	{
		@Override
		public void onReceive(String action, Intent intent)
		{
			switch (action)
			{
			case "STATION_LOADED":
				long stationId = intent.getLongExtra("stationId", 0);
				// Only fills in a missing station. An existing one is kept, and a broadcast for
				// another id is ignored.
				if (station == null)
				{
					station = PlaylistStore.getInstance().getStation(stationId, defaultListId);
				}
				if (station != null && stationId == station.getId())
				{
					showEpisodeList();
					// Passes false, so the automatic start does not ask about offline playback.
					playEpisode(0, false);
					stationsLoaded = true;
					PreloaderService.PreloaderLauncher.startFavoritesPreload();
				}
				break;
			case "FAVORITE_STATIONS_LOADED":
				break;
			}
		}

		@Override
		public void registerLocalReceiver()
		{
			IntentFilter f = new IntentFilter();
			f.addAction("STATION_LOADED");
			registerLocalReceiver(f);
		}
	};

	public void playEpisodeAt(int position)
	{
		playEpisode(position, true);
	}

	public void playEpisode(int position, boolean canAskForOfflinePlayback)
	{
		List<Podcast> episodes = getEpisodes();
		// getEpisodes returns an empty list when no station is set, so this check also ensures
		// station is non-null before station.getId() below.
		if (episodes == null || position < 0 || position >= (int)episodes.size())
			return;
		activity.setCanAskForOfflinePlayback(canAskForOfflinePlayback);
		long feedToPlay = episodes.get((int)position).getPodcastId();
		// Skips a restart when the row's feed is already playing. A currentFeedId of 0 means
		// nothing is playing.
		if (currentFeedId != 0 && feedToPlay == currentFeedId)
		{
			return;
		}
		PlaybackService.PlayIntents.playStation(station.getId(), station.getListId(), feedToPlay);
	}

	@Override
	protected void showItemMenu(View v)
	{
		List<Podcast> episodes = getEpisodes();
		// The row is found from the tag on the tapped view. If it is not in the current list, no
		// menu opens.
		int index = Podcast.indexOfPodcast(v.getTag(), episodes);
		if(index < 0 )
			return;
		dismissPopup();
		popupMenu = new PopupMenu(getActivity(), v, Gravity.LEFT);
		popupMenu.inflate(R.menu.preloader_popup);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Clicks are ignored after dismissPopup has cleared the field.
				if (popupMenu == null)
				{
					return true;
				}
				switch (item.getItemId())
				{
				case R.id.preloader_menu_play_now:
					playEpisodeAt(index);
					return true;
				case R.id.preloader_menu_episode_info:
					openEpisodeInfo(index);
					return true;
				}
				return false;
			}
		});
		popupMenu.show();
	}

	@Override
	protected void dismissPopup()
	{
		if (popupMenu != null)
		{
			popupMenu.dismiss();
			popupMenu = null;
		}
	}

	@Override
	public List<Podcast> getEpisodes()
	{
		if (station == null)
		{
			return new ArrayList<Podcast>();
		}
		// The station's own non-empty list is reused. An empty or null one is replaced by the
		// store's list for this station and list id.
		if (station.getPodcasts() != null && !(station.getPodcasts().isEmpty()))
		{
			return station.getPodcasts();
		}
		station.setPodcasts(PlaylistStore.getInstance().getPodcasts(station.getId(), station.getListId(), false));

		return station.getPodcasts();
	}

	public void openEpisodeInfo(int index)
	{
		List<Podcast> episodes = getEpisodes();
		if (episodes == null || index < 0 || index >= (int)episodes.size())
			return;
		long stationId = station.getId();
		long listId = station.getListId();
		Podcast p = episodes.get((int)index);
		// Matches against getEffectiveId, while playEpisode compares getPodcastId.
		long feedId = p == null ? 0 : p.getEffectiveId();
		if (currentFeedId != 0 && feedId == currentFeedId)
		{
			// For the episode already playing, the player section opens instead of the info
			// screen.
			Section.launch(activity, true);
			return;
		}
		Episode episode = PlaylistStore.getInstance().getEpisode(
				PlaylistStore.getInstance().getFeedEntry(feedId));
		// The intent gets 0 for the episode id when the store has no episode for this feed entry.
		long episodeId = episode == null ? 0 : episode.getId();
		Intent next = new Intent(activity, EpisodeInfoActivity.class);
		next.putExtra("stationId", stationId);
		next.putExtra("listId", listId);
		next.putExtra("feedId", feedId);
		next.putExtra("episodeId", episodeId);
		next.putExtra("position", index);
		activity.startActivity(next);
	}

	public void showEpisodeList()
	{
		dismissPopup();
		List<Podcast> episodes = getEpisodes();
		setListAdapter(new dm(activity, episodes, this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			stationsLoaded = savedInstanceState.getBoolean("didLoadStations", false);
			long stationId = savedInstanceState.getLong("stationId");
			// getLong defaults to 0 when no station was saved.
			station = PlaylistStore.getInstance().getStation(stationId, defaultListId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View main = inflater.inflate(R.layout.wizard_feedlist_fragment, container, false);

		launchButton = (ImageButton)main.findViewById(R.id.launch_button);

		launchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cu settings = cu.a();
				settings.i(true);

				Activity a = getActivity();
				a.setResult(Activity.RESULT_OK);
				Intent i = new Intent(getActivity(), LaunchContainer.class);
				// NEW_TASK with CLEAR_TASK makes the launch screen the root of a new task, so the
				// wizard screens are not under it.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
				a.startActivity(i);
				a.finish();
			}
		});

		return main;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		openEpisodeInfo(position);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("didLoadStations", stationsLoaded);
		if (station != null)
		{
			outState.putLong("stationId", station.getId());
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (!cu.a().n("SEEN_OVERLAY_WELCOME"))
		{
			startActivity(new Intent(activity, WelcomeOverlayActivity.class));
		}
		List<Station> cachedStations = PlaylistStore.getInstance().getStations();
		if (cachedStations != null && cachedStations.size() > 0)
		{
			// The first cached station replaces any restored station.
			this.station = cachedStations.get(0);
		}
		if (PlaybackService.getCurrentFeedId() != 0)
		{
			// The current feed is passed on before playEpisode(0), so the playing-feed check can
			// skip restarting a row that is already playing.
			this.onPlaybackFeedChanged(PlaybackService.getCurrentFeedId());
		}
		this.showEpisodeList();
		// Registered here and unregistered in onStop, so broadcasts arrive only while the fragment
		// is started.
		stationLoadedReceiver.registerLocalReceiver();

		playEpisode(0, false);
	}

	@Override
	public void onStop()
	{
		stationLoadedReceiver.unregisterLocalReceiver();
		dismissPopup();
		super.onStop();
	}

}
