/*
 * Description click listener that does nothing offline; otherwise, if the description view exists,
 * it sets the view's max lines to the count from the user info.
 */
package com.pelvarel.app;

import android.view.View;

class FeedDetailFragment$3
  implements View.OnClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$3(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    if (FeedDetailFragment.getSession(mOwner).isOffline()) {
      return;
    }
    if (FeedDetailFragment.getDescriptionView(mOwner) != null) {
      FeedDetailFragment.getDescriptionView(mOwner).setMaxLines(FeedDetailFragment.getUserInfo(mOwner).getDescriptionMaxLines());
    }
  }
}
