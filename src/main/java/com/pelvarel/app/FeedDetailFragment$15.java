/*
 * Info button listener: when the session requires login it asks the host activity to prompt
 * sign-in, otherwise it calls the owner's onInfoButtonClick.
 */
package com.pelvarel.app;

import android.view.View;

class FeedDetailFragment$15
  implements View.OnClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$15(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    if (FeedDetailFragment.getSession(mOwner).isLoginRequired())
    {
      FeedDetailFragment.getHostActivity(mOwner).promptSignIn();
      return;
    }
    FeedDetailFragment.onInfoButtonClick(mOwner);
  }
}
