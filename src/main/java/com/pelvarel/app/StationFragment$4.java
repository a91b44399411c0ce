/*
 * Opens the podcast whose row was clicked in a StationFragment. It finds the podcast by the view's
 * tag and passes the fragment's list source along.
 */
package com.pelvarel.app;

import android.support.v7.cr;
import android.view.View;

import com.pelvarel.api.classes.Podcast;

class StationFragment$4
  implements View.OnClickListener
{
  final StationFragment owner;
  
  StationFragment$4(StationFragment paramFragment)
  {
    this.owner = paramFragment;
  }
  
  public void onClick(View paramView)
  {
    int i = Podcast.indexOfPodcast(paramView.getTag(), this.owner.getPodcastList());
    if (i < 0) {
      return;
    }
    Podcast localPodcast = this.owner.getPodcastAt(i);
    // When cr.a().c() is true, only a podcast that is already cached may open; any other gets the
    // offline dialog.
    if ((cr.a().c()) && (!localPodcast.isCached()))
    {
      this.owner.activity.showOfflineDialog();
      return;
    }
    this.owner.openPodcast(localPodcast.getPodcastId(), this.owner.getListSource());
  }
}
