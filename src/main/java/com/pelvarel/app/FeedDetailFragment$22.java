/*
 * Pager listener that loads page content lazily. Choosing the episodes page loads the first ten
 * episodes, if loadOnSelect is set and this is the first visit or the list is empty. Choosing the
 * recommendations page loads recommendations when none are held.
 */
package com.pelvarel.app;

import android.support.v4.view.ViewPager;

import com.pelvarel.services.LoaderService;

class FeedDetailFragment$22
  implements ViewPager.OnPageChangeListener
{
  final boolean loadOnSelect;
  final FeedDetailFragment mOwner;
  /**
   * Starts true so that the first visit to the episodes page loads even when items already exist;
   * that visit clears it whether or not loadOnSelect is set.
   */
  private boolean initialLoad = true;
  
  FeedDetailFragment$22(FeedDetailFragment fragment, boolean paramBoolean)
  {
    mOwner = fragment;
    loadOnSelect = paramBoolean;
  }
  
  public void onPageScrollStateChanged(int state) {}
  
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
  
  public void onPageSelected(int position)
  {
    if (position == FeedDetailFragment.getEpisodesPageIndex(mOwner))
    {
      FeedDetailFragment.getEpisodesPage(mOwner).requestLayout();
      if ((this.initialLoad) || (FeedDetailFragment.getEpisodeItems(mOwner).isEmpty()))
      {
        this.initialLoad = false;
        if (loadOnSelect)
        {
          FeedDetailFragment.setFilterVisible(mOwner, true);
          // Offset 0 and count 10 request the first ten episodes.
          LoaderService.ProtocolLoader.loadEpisodes(FeedDetailFragment.getFeed(mOwner).getEffectiveId(), FeedDetailFragment.getUserId(mOwner), FeedDetailFragment.getPlaylistId(mOwner), 0, 10);
        }
      }
    }
    else if (position == FeedDetailFragment.getRecommendationsPageIndex(mOwner))
    {
      FeedDetailFragment.getRecommendationsPage(mOwner).requestLayout();
      if (FeedDetailFragment.getRecommendations(mOwner).isEmpty()) {
        FeedDetailFragment.loadRecommendations(mOwner, 0L);
      }
    }
  }
}
