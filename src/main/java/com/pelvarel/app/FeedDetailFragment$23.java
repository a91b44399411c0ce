/*
 * Menu handler for a podcast's popup, built with that podcast. If the owner's popup is gone it
 * does nothing, and when login is required it prompts sign-in. Otherwise it dispatches on the item
 * id: the subscribe and unsubscribe entries call loadRecommendations, and share opens a system
 * chooser.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelvarel.api.classes.Podcast;
import com.pelvarel.services.LoaderService;

class FeedDetailFragment$23
  implements PopupMenu.OnMenuItemClickListener
{
  final Podcast podcast;
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$23(FeedDetailFragment fragment, Podcast paramPodcast)
  {
    mOwner = fragment;
    podcast = paramPodcast;
  }
  
  public boolean onMenuItemClick(MenuItem item)
  {
    if (FeedDetailFragment.getPopupMenu(mOwner) == null) {
      return true;
    }
    if (FeedDetailFragment.getSession(mOwner).isLoginRequired())
    {
      FeedDetailFragment.getHostActivity(mOwner).promptSignIn();
      // Unlike the popup check above, the sign-in path returns false, reporting the click as
      // unhandled.
      return false;
    }
    switch (item.getItemId())
    {
    // Both recommendation entries show progress first, then pass whether the feed itself plays
    // too (true or false) to loadRecommendations.
    case R.id.menu_feed_subscribe: 
      FeedDetailFragment.getHostActivity(mOwner).showProgress(true);
      LoaderService.ProtocolLoader.loadRecommendations(podcast.getPodcastId(), true, true);
      return true;
    case R.id.menu_feed_share: 
      if (podcast.hasValidFeed())
      {
        Toast.makeText(FeedDetailFragment.getHostActivity(mOwner), R.string.podcast_cannot_be_shared, 1).show();
        return true;
      }
      // The chooser wraps the share intent built from the podcast's effective id and name, is
      // titled with the share string, and is started from the fragment.
      Intent intent = Intent.createChooser(FeedDetailFragment.getUserInfo(mOwner).createShareIntent(podcast.getEffectiveId(), podcast.getName()), FeedDetailFragment.getAppContext(mOwner).getString(R.string.share_stitcher));
      mOwner.startActivity(intent);
      return true;
    case R.id.menu_feed_unsubscribe: 
      FeedDetailFragment.getHostActivity(mOwner).showProgress(true);
      LoaderService.ProtocolLoader.loadRecommendations(podcast.getPodcastId(), false, true);
      return true;
    default: 
      // Unhandled ids return false.
      return false;
    }
  }
}
