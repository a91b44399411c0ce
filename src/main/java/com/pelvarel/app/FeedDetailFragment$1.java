/*
 * Click listener that hands every click, with the clicked view, to the owning fragment's
 * onEpisodeActionClick.
 */
package com.pelvarel.app;

import android.view.View;

class FeedDetailFragment$1
  implements View.OnClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$1(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    mOwner.onEpisodeActionClick(v);
  }
}
