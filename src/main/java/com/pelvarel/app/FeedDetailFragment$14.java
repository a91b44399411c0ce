/*
 * Click listener that re-sorts the episode list using the sort mode mapped from the current sort
 * menu id, while keeping the filter row as visible or hidden as it was.
 */
package com.pelvarel.app;

import android.view.View;

import com.pelvarel.utils.SortOptions;

class FeedDetailFragment$14
  implements View.OnClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$14(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    View filter;
    if (FeedDetailFragment.getHeaderView(mOwner) == null) {
      filter = null;
    } else {
      filter = FeedDetailFragment.getHeaderView(mOwner).findViewById(R.id.episode_filter);
    }
    // Visibility 0 is View.VISIBLE; the state is read before refreshEpisodes so the same value can
    // be restored afterwards.
    boolean isFilterVisible = (filter != null) && (filter.getVisibility() == 0);
    FeedDetailFragment.setSortOrder(mOwner, SortOptions.sortForMenuId(FeedDetailFragment.getSortMenuId(mOwner)));
    FeedDetailFragment.refreshEpisodes(mOwner);
    FeedDetailFragment.setFilterVisible(mOwner, isFilterVisible);
  }
}
