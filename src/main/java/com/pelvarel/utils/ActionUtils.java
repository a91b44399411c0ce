package com.pelvarel.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.EpisodeInfoActivity;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PostService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the episode rows and menus do with one episode.
 */
public final class ActionUtils {

	private static final long LISTEN_LATER_STATION = 13L;

	private ActionUtils() {
	}

	public static boolean isDownloaded(Episode episode) {
		return episode != null && episode.hasLocalFile();
	}

	/**
	 * The app downloads the episodes of the lists kept offline, so the episode joins the Listen
	 * Later list (here and at the backend), and that list is kept offline.
	 */
	public static void download(Episode episode) {
		if (episode == null) {
			return;
		}
		PlaylistStore store = PlaylistStore.getInstance();
		store.saveStationEpisodes(LISTEN_LATER_STATION, 0L, Collections.singletonList(episode), false, false);
		List<String> ids = new ArrayList<String>();
		for (Episode saved : store.getStationEpisodes(LISTEN_LATER_STATION, 0L, false)) {
			ids.add(String.valueOf(saved.getId()));
		}
		StitcherApp.launchService(new Intent(StitcherApp.getAppContext(), PostService.class).setAction("LISTEN_LATER_EDITED")
				.putExtra("stationId", LISTEN_LATER_STATION).putExtra("listId", 0L).putExtra("episodeList", TextUtils.join(",", ids)));
		OfflineManager.setListOffline(LISTEN_LATER_STATION, 0L, true, true);
	}

	/** Forgets the downloaded audio; it counts as a failed try, so it is not fetched again at once. */
	public static void removeDownload(Episode episode) {
		if (episode == null) {
			return;
		}
		PlaylistStore.getInstance().removeDownload(episode);
		episode.setLocalFile(null);
	}

	/** Forgets the downloaded audio and image of the episode. */
	public static void deleteEpisode(Episode episode) {
		PlaylistStore.getInstance().deleteEpisode(episode);
	}

	/** Plays the episode's podcast from this episode on. */
	public static void listenAll(Episode episode) {
		if (episode == null) {
			return;
		}
		PlaybackService.PlayIntents.playFeedEpisode(episode.getFeedId(), episode.getId());
	}

	/** Opens the episode's info screen. */
	public static void openEpisode(Episode episode) {
		if (episode == null) {
			return;
		}
		Intent intent = new Intent(StitcherApp.getAppContext(), EpisodeInfoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("feedId", episode.getFeedId());
		intent.putExtra("episodeId", episode.getId());
		StitcherApp.getAppContext().startActivity(intent);
	}

	/** The episode menu's open item; the same as openEpisode. */
	public static void performAction(Episode episode) {
		openEpisode(episode);
	}
}
