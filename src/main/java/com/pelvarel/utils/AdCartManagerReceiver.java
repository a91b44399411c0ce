/*
 * Copies the now-playing ids and flags from playback broadcasts into the given AdCartManager, and
 * zeroes them when a playlist ends. registerLocalReceiver subscribes to exactly the three actions
 * that onReceive handles. Both playing actions share one branch, and only PLAYBACK_STARTED also
 * sets the source to Player.
 */
package com.pelvarel.utils;

import android.content.Intent;
import android.content.IntentFilter;

import com.pelvarel.api.classes.Podcast;
import com.pelvarel.receivers.StitcherBroadcastReceiver;

class AdCartManagerReceiver extends StitcherBroadcastReceiver {

	final AdCartManager manager;


	AdCartManagerReceiver(
			final AdCartManager manager,
			final String source
			) {
		super(source);
		this.manager = manager;
	}


	@Override
	public void onReceive(final String action, final Intent i) {
		switch (action) {
			case "NOW_PLAYING_INFO":
			case "PLAYBACK_STARTED":
				{
					if ("PLAYBACK_STARTED".equals(action))
						manager.setSource("Player");

					manager.setStationId(i.getLongExtra("stationId", 0));
					manager.setListId(i.getLongExtra("listId", 0));
					manager.setFeedId(i.getLongExtra("feedId", 0));
					// The podcast is looked up in the store only when a station id is present and
					// the cached feed is missing or belongs to another station, so repeated
					// updates for one station reuse it. Missing extras default to 0 and false.
					if (0 != manager.getStationId()) {
						final Podcast feed = manager.getFeed();
						if ((null == feed) || (feed.getPodcastId() != manager.getStationId()))
							manager.setFeed(manager.getPodcastStore().findPodcast(manager.getStationId()));
					}
					manager.setEpisodeId(i.getLongExtra("episodeId", 0));
					manager.setRecoPlaylist(i.getBooleanExtra("recoPlaylist", false));
					manager.setAd(i.getBooleanExtra("isAd", false));
				break;
				}

			case "END_OF_PLAYLIST":
				{
					manager.setStationId(0);
					manager.setListId(0);
					manager.setFeedId(0);
					manager.setEpisodeId(0);
					manager.setRecoPlaylist(false);
					manager.setAd(false);
				}

			default: break;
		}
	}


	@Override
	public void registerLocalReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("NOW_PLAYING_INFO");
		filter.addAction("PLAYBACK_STARTED");
		filter.addAction("END_OF_PLAYLIST");
		this.registerLocalReceiver(filter);
	}
}
