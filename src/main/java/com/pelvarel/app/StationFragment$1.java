/*
 * Listens for local broadcasts for a StationFragment. A station load whose ids match the
 * fragment's station and list refreshes its list. A feed load for the podcast waiting to play
 * reloads that podcast from the store and, once it has an author, replays the play click. It works
 * with the play click listener, which sets the pending podcast before it starts a feed load and
 * clears it when it plays.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

class StationFragment$1
  extends StitcherBroadcastReceiver
{
  final StationFragment owner;
  
  StationFragment$1(StationFragment paramFragment, String paramString)
  {
    super(paramString);
    this.owner = paramFragment;
  }
  
  public void onReceive(String paramString, Intent paramIntent)
  {
    switch (paramString)
    {
    case "STATION_LOADED": 
      long l2 = paramIntent.getLongExtra("stationId", 0L);
      long l3 = paramIntent.getLongExtra("listId", 0L);
      // Both extras default to 0 when absent, so a broadcast without ids matches only a fragment
      // whose ids are also 0.
      if ((l2 == this.owner.stationId) && (l3 == this.owner.listId)) {
        this.owner.refreshList(true);
      }
      return;
    case "FEED_LOADED": 
      if (StationFragment.getPendingPodcast(this.owner) == null) {
        return;
      }
      long l1 = paramIntent.getLongExtra("feedId", 0L);
      // A feed load counts for the pending podcast if its id matches either the podcast id or the
      // effective id, since the play listener requests the feed by effective id.
      if ((l1 != StationFragment.getPendingPodcast(this.owner).getPodcastId()) && (l1 != StationFragment.getPendingPodcast(this.owner).getEffectiveId())) {
        return;
      }
      StationFragment.setPendingPodcast(this.owner, StationFragment.getPodcastStore(this.owner).getPodcast(StationFragment.getPendingPodcast(this.owner).getEffectiveId()));
      this.owner.refreshList(false);
      // The null view sent to onClick makes the play listener take the pending podcast and clear
      // it. If the reloaded podcast still has no author, it stays pending and nothing plays.
      if ((StationFragment.getPendingPodcast(this.owner) != null) && (!TextUtils.isEmpty(StationFragment.getPendingPodcast(this.owner).getAuthor()))) {
        StationFragment.getPlayClickListener(this.owner).onClick(null);
      }
      return;
    default: 
      return;
    }
  }
  
  public void registerLocalReceiver()
  {
    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter.addAction("STATION_LOADED");
    localIntentFilter.addAction("FEED_LOADED");
    registerLocalReceiver(localIntentFilter);
  }
}
