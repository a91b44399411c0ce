/*
 * Bans and unbans podcast feeds through the shared PlaylistStore. For each change the store
 * reports as applied, it broadcasts the change inside the app and asks PostService to send it.
 * Every method holds the class lock, so store updates and their notifications from different
 * threads do not interleave.
 */
package com.pelvarel.utils;

import android.content.Intent;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PostService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FeedBanManager {
	
	private static final String TAG = FeedBanManager.class.getSimpleName();
	
	
	// ---
	// --- IMPL
	// --- No instantiation of this class
	// ---
	
	/** nop */
	private FeedBanManager() {}
	
	
	// ---
	// --- API
	// ---
	
	public static List<Podcast> getBannedFeeds() {
		synchronized (FeedBanManager.class) {
			// station 7 holds the banned feeds
			return PlaylistStore.getInstance()
					.listPodcasts(
							7L,
							0,
							true);
		}
	}
	
	public static void banFeed(Podcast feed) {
		synchronized (FeedBanManager.class) {
			// A null feed, or one whose id is 0, is ignored. The extras carry getEffectiveId(),
			// not the podcast id checked here.
			if ((feed != null) && (feed.getPodcastId() != 0)) {
				if (PlaylistStore.getInstance().banFeed(feed)) {
					// notify others
					StitcherApp.broadcast(
							new Intent("BAN_FEED")
									.putExtra(
											"feedId",
											feed.getEffectiveId()
									)
					);
					// register at server
					StitcherApp.startAppService(
							new Intent(StitcherApp.getAppContext(), PostService.class)
									.setAction("BAN_FEED")
									.putExtra(
											"feedId",
											feed.getEffectiveId()
									)
					);
				}
			}
		}
	}
	
	/** @param feedIds set of feed ids as text */
	public static void unbanFeeds(HashSet<CharSequence> feedIds) {
		synchronized (FeedBanManager.class) {
			if (AppConfig.DEBUG)
				StitcherLogger.i(
						TAG,
						"unbanFeeds(): feed ids = " + feedIds);
			// Ids that do not parse as longs are logged and dropped, so {"12", "x"} becomes [12].
			// The list overload then takes the same class lock again, which a Java monitor allows
			// for the thread that already holds it.
			if ((feedIds != null) && (!feedIds.isEmpty())) {
				List<Long> actualIds = new ArrayList<>();
				for (CharSequence feedId : feedIds) {
					try {
						actualIds.add(Long.parseLong(String.valueOf(feedId)));
					} catch (NumberFormatException e) {
						StitcherLogger.e(TAG, e);
					}
				}
				FeedBanManager.unbanFeeds(actualIds);
			}
		}		
	}
	
	public static void unbanFeeds(List<Long> feedIds) {
		synchronized (FeedBanManager.class) {
			if ((feedIds != null) && (!feedIds.isEmpty())) {
				if (PlaylistStore.getInstance().unbanFeedIds(feedIds)) {
					for (long feedId : feedIds) {
						// notify others
						StitcherApp.broadcast(
								new Intent("UNBAN_FEED")
										.putExtra(
												"feedId",
												feedId
										)
						);
						// register at server
						StitcherApp.startAppService(
								new Intent(StitcherApp.getAppContext(), PostService.class)
										.setAction("UNBAN_FEED")
										.putExtra(
												"feedId",
												feedId
										)
						);
					}
					// After the per-feed notices, station 9 list 0 is cleared and a STATION_LOADED
					// broadcast is sent for station 7, list 0.
					PlaylistStore.getInstance().clearStation(
							9L,
							0L);
					StitcherApp.broadcast(
							new Intent("STATION_LOADED")
									.putExtra(
											"stationId",
											7L)
									.putExtra(
											"listId",
											0L
									));
				}
			}
		}		
	}
}
