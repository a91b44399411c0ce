/*
 * Listens for local broadcast actions and turns each into state changes on the owning
 * ItemActionListener. Front-page load and refresh events update the loading, updating,
 * infinite-scroll and scroll-to-top flags. Download events restart the download of the matching
 * episode, heard-status events patch the listed episode in place, and network events toggle the
 * offline flag. Nothing arrives until registerLocalReceiver has run, and its filter decides which
 * actions reach onReceive; registered actions with no case of their own clear the updating flag
 * and refresh the items.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.receivers.StitcherBroadcastReceiver;

import java.io.File;

class ItemActionListener$1 extends StitcherBroadcastReceiver {
   final ItemActionListener owner;

   ItemActionListener$1(ItemActionListener owner, String action) {
      super(action);
      this.owner = owner;
   }

   public void onReceive(String action, Intent intent) {
      switch(action) {
      case "FRONT_PAGE_LOADED": {
         ItemActionListener.setLoading(this.owner, false);
         ItemActionListener.setUpdating(this.owner, false);
         ItemActionListener.refreshItems(this.owner);
         // The infinite-scroll flag stays true only for an infinite-scroll load that brought
         // nothing new: fromInfiniteScroll true with newItemsLoaded false gives true, and every
         // other pair gives false.
         boolean fromInfiniteScroll = intent.getBooleanExtra("KEY_UFP_FROM_INFINITE_SCROLL", false);
         boolean newItemsLoaded = intent.getBooleanExtra("ufpNewItemsWereLoaded", false);
         ItemActionListener.setInfiniteScroll(this.owner, fromInfiniteScroll && !newItemsLoaded);
         if(newItemsLoaded && ItemActionListener.canLoadMore(this.owner)) {
            ItemActionListener.updateEpisodeList(this.owner);
         }

         // Only a non-scroll load that brought new items passes the current first visible position
         // to applyFrontPage; every other load passes -1.
         int position;
         if(!fromInfiniteScroll && newItemsLoaded) {
            position = ItemActionListener.getListView(this.owner).getFirstVisiblePosition();
         } else {
            position = -1;
         }

         ItemActionListener.applyFrontPage(this.owner, newItemsLoaded, position);
         ItemActionListener.setPendingScroll(this.owner, false);
         // After new items from a non-scroll load, a user already past position 2 gets the
         // scroll-to-top control and the method returns; otherwise the episode list is updated.
         if(newItemsLoaded && !fromInfiniteScroll) {
            if(ItemActionListener.getListView(this.owner).getFirstVisiblePosition() > 2) {
               ItemActionListener.setScrollTopVisible(this.owner, true);
               return;
            }
            ItemActionListener.updateEpisodeList(this.owner);
         }
         return;
      }
      case "FRONT_PAGE_REFRESHING":
         // The loading indicator is switched on only while one of the first three positions (0 to
         // 2) is at the top.
         if(ItemActionListener.getListView(this.owner).getFirstVisiblePosition() < 3) {
            ItemActionListener.setLoading(this.owner, true);
         }
         return;
      case "DOWNLOAD_UPDATED":
      case "DOWNLOAD_SUCCEEDED": {
         // 0 is the default when the extra is missing and counts as no episode, so returning here
         // also skips the needs-refresh reset at the end.
         long episodeId = intent.getLongExtra("episodeId", 0L);
         if(episodeId == 0L) {
            return;
         }

         File downloadDirectory = ItemActionListener.getFileStore(this.owner).getDownloadDirectory();
         // Every listed episode with this id is handed to the download manager, with null as the
         // second argument and the file store's download directory.
         for(Episode episode : ItemActionListener.getEpisodeList(this.owner)) {
            if(episode.getId() == episodeId) {
               ItemActionListener.getDownloadManager(this.owner).download(episode, null, downloadDirectory);
            }
         }
         // break rather than return, so the download cases and the playback cases below reach the
         // final needs-refresh reset.
         break;
      }
      case "NOW_PLAYING_INFO":
      case "PLAYBACK_STARTED":
      case "PLAYBACK_STOPPED":
         // The playback actions have no other effect than the needs-refresh reset after the
         // switch.
         break;
      case "EPISODE_HEARD_STATUS_UPDATED": {
         long episodeId = intent.getLongExtra("episodeId", 0L);
         int heardStatus = intent.getIntExtra("heardStatus", 0);
         // Each listed episode with a matching id takes the new heard status (0 when the extra is
         // missing), and the flag is then cleared directly.
         for(Episode episode : ItemActionListener.getEpisodeList(this.owner)) {
            if(episode.getId() == episodeId) {
               episode.setHeardStatus(heardStatus);
            }
         }

         ItemActionListener.setNeedsRefresh(this.owner, false);
         return;
      }
      case "STATION_LOADED":
         // Only a station id of 7 marks the list as needing a refresh; any other id, or a missing
         // one (0), leaves it as it is.
         if(intent.getLongExtra("stationId", 0L) == 7L) {
            ItemActionListener.setNeedsRefresh(this.owner, true);
         }
         return;
      case "BAN_FEED":
         ItemActionListener.setNeedsRefresh(this.owner, true);
         return;
      case "NETWORK_CONNECTED":
         ItemActionListener.setOffline(this.owner, false);
         return;
      case "NETWORK_DISCONNECTED":
         ItemActionListener.setOffline(this.owner, true);
         return;
      // Reached by the error and status actions registered below that have no case of their own,
      // such as MAINTENANCE or GENERIC_ERROR.
      default:
         ItemActionListener.setUpdating(this.owner, false);
         ItemActionListener.refreshItems(this.owner);
         return;
      }

      // Reached only through a break, that is by the download and playback actions.
      ItemActionListener.setNeedsRefresh(this.owner, false);
   }

   @Override
   public void registerLocalReceiver() {
      // Every action added here must either have a case above or be fine with the default branch's
      // updating reset and item refresh.
      IntentFilter filter = new IntentFilter();
      filter.addAction("FRONT_PAGE_LOADED");
      filter.addAction("FRONT_PAGE_REFRESHING");
      filter.addAction("DOWNLOAD_UPDATED");
      filter.addAction("DOWNLOAD_SUCCEEDED");
      filter.addAction("NOW_PLAYING_INFO");
      filter.addAction("PLAYBACK_STARTED");
      filter.addAction("PLAYBACK_STOPPED");
      filter.addAction("NETWORK_CONNECTED");
      filter.addAction("NETWORK_DISCONNECTED");
      filter.addAction("EPISODE_HEARD_STATUS_UPDATED");
      filter.addAction("STATION_LOADED");
      filter.addAction("BAN_FEED");
      filter.addAction("MAINTENANCE");
      filter.addAction("NO_NETWORK");
      filter.addAction("NO_USER_ERROR");
      filter.addAction("NO_USER_FOR_PW_RESET_ERROR");
      filter.addAction("USER_ALREADY_EXISTS_ERROR");
      filter.addAction("VERSION_ERROR");
      filter.addAction("GENERIC_ERROR");
      this.registerLocalReceiver(filter);
   }
}
