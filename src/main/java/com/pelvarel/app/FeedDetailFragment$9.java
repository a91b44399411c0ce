/*
 * Task that, when run, looks up the database episode group for episodeId and saves the given
 * episode list into it; the name goes to the superclass constructor.
 */
package com.pelvarel.app;

import android.support.v7.do$c;

import java.util.ArrayList;

class FeedDetailFragment$9
  extends do$c
{
  final long episodeId;
  final ArrayList episodes;
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$9(FeedDetailFragment fragment, String name, long paramLong, ArrayList paramArrayList)
  {
    super(name);
    mOwner = fragment;
    episodeId = paramLong;
    episodes = paramArrayList;
  }
  
  @Override
  public void run()
  {
    FeedDetailFragment.getDatabase(mOwner).saveEpisodeGroup(FeedDetailFragment.getDatabase(mOwner).getEpisodeGroup(this.episodeId), episodes);
  }
}
