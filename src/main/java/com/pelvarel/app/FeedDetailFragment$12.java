/*
 * Click listener that hands every click, with the clicked view, to the owning fragment's
 * onFeedActionClick.
 */
package com.pelvarel.app;

import android.view.View;

class FeedDetailFragment$12
  implements View.OnClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$12(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    mOwner.onFeedActionClick(v);
  }
}
