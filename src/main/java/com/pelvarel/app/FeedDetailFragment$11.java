/*
 * Click listener that shows the owner's season popup when one exists; a click before the popup is
 * set does nothing.
 */
package com.pelvarel.app;

import android.view.View;

class FeedDetailFragment$11
  implements View.OnClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$11(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    if (FeedDetailFragment.getSeasonPopup(mOwner) != null) {
      FeedDetailFragment.getSeasonPopup(mOwner).show();
    }
  }
}
