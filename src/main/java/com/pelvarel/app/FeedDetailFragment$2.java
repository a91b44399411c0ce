/*
 * Menu handler for one episode's popup, built with that episode and its list position. It does
 * nothing if the owner's popup is gone and prompts sign-in when login is required; otherwise it
 * dispatches on the item id.
 */
package com.pelvarel.app;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.utils.ActionUtils;

class FeedDetailFragment$2
  implements PopupMenu.OnMenuItemClickListener
{
  final Episode episode;
  final int position;
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$2(FeedDetailFragment fragment, Episode paramEpisode, int paramInt)
  {
    mOwner = fragment;
    episode = paramEpisode;
    position = paramInt;
  }
  
  public boolean onMenuItemClick(MenuItem item)
  {
    if (FeedDetailFragment.getPopupMenu(mOwner) == null) {
      return true;
    }
    if (FeedDetailFragment.getSession(mOwner).isLoginRequired())
    {
      FeedDetailFragment.getHostActivity(mOwner).promptSignIn();
      return true;
    }
    switch (item.getItemId())
    {
    // Play and open-feed both open the episode's feed at the stored list position; an episode with
    // no feed does nothing.
    case R.id.menu_episode_action_play: 
    case R.id.menu_episode_action_open_feed: 
      if (episode.getFeed() != null) {
        mOwner.openFeed(episode.getFeed().getFeedId(), position);
      }
      return true;
    case R.id.menu_episode_action_open: 
      ActionUtils.performAction(episode);
      return true;
    case R.id.menu_episode_action_mark_heard: 
    {
      long userId = FeedDetailFragment.getUserId(mOwner);
      long playlistId = FeedDetailFragment.getPlaylistId(mOwner);
      // The status is chosen by the item's title: 2 when it equals the mark-heard string, 0 for
      // any other title.
      int heardStatus = 0;
      if (FeedDetailFragment.getAppContext(mOwner).getString(R.string.menu_item_mark_heard).equals(item.getTitle())) {
        heardStatus = 2;
      }
      Episode.updateHeardStatus(userId, playlistId, episode, heardStatus);
      return true;
    }
    default: 
      // Unknown ids return false, so the menu does not count the click as handled.
      return false;
    }
  }
}
