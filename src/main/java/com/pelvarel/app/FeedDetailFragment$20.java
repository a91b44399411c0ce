/*
 * Follow button listener: when the session requires login it asks the host to prompt sign-in,
 * otherwise it calls onFollowButtonClick.
 */
package com.pelvarel.app;

import android.view.View;

class FeedDetailFragment$20
  implements View.OnClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$20(FeedDetailFragment fragment)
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
    FeedDetailFragment.onFollowButtonClick(mOwner);
  }
}
