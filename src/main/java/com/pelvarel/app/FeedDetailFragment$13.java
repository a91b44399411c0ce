/*
 * Handles a pick from the season popup menu: it matches the item's title to a season name, stores
 * that season as the choice, then refreshes the episode list, shows the filter and scrolls back to
 * the first row.
 */
package com.pelvarel.app;

import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;

import com.pelvarel.api.classes.Season;

import java.util.Iterator;

class FeedDetailFragment$13
  implements PopupMenu.OnMenuItemClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$13(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  public boolean onMenuItemClick(MenuItem item)
  {
    if (FeedDetailFragment.getSeasonPopup(mOwner) == null) {
      return true;
    }
    // The choice is cleared first, so the all-seasons label, or a title that matches no season,
    // leaves no season selected.
    FeedDetailFragment.setSelectedSeason(mOwner, (Season)null);
    if (!FeedDetailFragment.getAllSeasonsLabel(mOwner).equals(item.getTitle()))
    {
      Iterator localIterator = FeedDetailFragment.getFeed(mOwner).getSeasons().iterator();
      while (localIterator.hasNext())
      {
        Season season = (Season)localIterator.next();
        // Matching compares title text, and the break means that with duplicate names the first
        // season in list order wins.
        if (TextUtils.equals(season.getName(), item.getTitle()))
        {
          FeedDetailFragment.setSelectedSeason(mOwner, season);
          break;
        }
      }
    }
    FeedDetailFragment.refreshEpisodes(mOwner);
    FeedDetailFragment.setFilterVisible(mOwner, true);
    FeedDetailFragment.setEpisodeScrollPosition(mOwner, 0);
    return true;
  }
}
