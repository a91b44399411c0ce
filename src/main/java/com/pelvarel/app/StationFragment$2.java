/*
 * Handles a play click for a podcast in the StationFragment list. A podcast with an author plays
 * at once. One without an author is stored as pending and its feed is loaded by effective id. The
 * feed-load receiver then calls back with a null view to play it.
 */
package com.pelvarel.app;

import android.support.v7.cr;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelvarel.api.classes.Podcast;
import com.pelvarel.services.LoaderService;

class StationFragment$2
  implements View.OnClickListener
{
  final StationFragment owner;
  
  StationFragment$2(StationFragment paramFragment)
  {
    this.owner = paramFragment;
  }
  
  public void onClick(View paramView)
  {
    Object localObject = null;
    // Nothing runs once the host activity is missing, finishing or destroyed.
    if ((this.owner.activity == null) || (this.owner.activity.isFinishedOrDestroyed())) {
      return;
    }
    // a null view means the podcast whose feed was being loaded
    if (paramView == null)
    {
      localObject = StationFragment.getPendingPodcast(this.owner);
      StationFragment.setPendingPodcast(this.owner, null);
    }
    else
    {
      // The clicked view's tag identifies the podcast, and a fresh copy is fetched from the store
      // by effective id. An index below 0 leaves nothing to do.
      int i = Podcast.indexOfPodcast(paramView.getTag(), this.owner.getPodcastList());
      if (i >= 0) {
        localObject = StationFragment.getPodcastStore(this.owner).getPodcast(this.owner.getPodcastAt(i).getEffectiveId());
      }
    }
    if (localObject != null)
    {
      if (!TextUtils.isEmpty(((Podcast)localObject).getAuthor()))
      {
        this.owner.activity.playPodcast((Podcast)localObject);
      }
      else
      {
        // When cr.a().c() is true, the offline dialog is shown and no podcast is made pending.
        if (cr.a().c())
        {
          this.owner.activity.showOfflineDialog();
          return;
        }
        StationFragment.setPendingPodcast(this.owner, (Podcast)localObject);
        // A null view fails the instanceof test, so only a clicked TextView gets the loading
        // label.
        if ((paramView instanceof TextView)) {
          (TextView.class.cast(paramView)).setText(this.owner.activity.getString(R.string.loading));
        }
        LoaderService.ProtocolLoader.loadFeed(((Podcast)localObject).getEffectiveId(), false);
      }
    }
  }
}
