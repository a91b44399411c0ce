/*
 * Click listener that calls the owning fragment's onPlayAllClick on every click; the clicked view
 * is not used.
 */
package com.pelvarel.app;

import android.view.View;

class FeedDetailFragment$5
  implements View.OnClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$5(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    mOwner.onPlayAllClick();
  }
}
