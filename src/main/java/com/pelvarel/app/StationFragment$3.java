/*
 * Handles item clicks in the popup menu for one podcast row of a StationFragment. It routes each
 * handled item id to a fragment action for the podcast captured at construction.
 */
package com.pelvarel.app;

import android.support.v7.cr;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.pelvarel.api.classes.Podcast;
import com.pelvarel.utils.ActionUtils;

class StationFragment$3
  implements PopupMenu.OnMenuItemClickListener
{
  final Podcast item;
  final StationFragment owner;
  
  StationFragment$3(StationFragment paramFragment, Podcast paramPodcast)
  {
    this.owner = paramFragment;
    this.item = paramPodcast;
  }
  
  public boolean onMenuItemClick(MenuItem paramMenuItem)
  {
    // If the fragment no longer holds its popup menu, the click is reported as handled and nothing
    // is done.
    if (StationFragment.getPopupMenu(this.owner) == null) {
      return true;
    }
    // When cr.a().c() is true, every item is blocked behind the offline dialog, whatever its id.
    if (cr.a().c())
    {
      this.owner.activity.showOfflineDialog();
      return true;
    }
    switch (paramMenuItem.getItemId())
    {
    case R.id.menu_feed_subscribe: 
      this.owner.showPodcastDetails(this.item.getPodcastId());
      return true;
    case R.id.menu_episode_action_open: 
      ActionUtils.openEpisode(this.item.getLatestEpisode());
      return true;
    case R.id.menu_feed_unsubscribe: 
      this.owner.addToPlaylist(this.item);
      return true;
    case R.id.menu_feed_share: 
      this.owner.removeFromList(this.item);
      return true;
    }
    // Unlisted item ids return false, which reports the click as not handled.
    return false;
  }
}
