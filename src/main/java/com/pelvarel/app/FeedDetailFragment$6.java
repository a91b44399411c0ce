/*
 * Subscribe button listener: when login is required it casts the host to BaseActivity and prompts
 * sign-in, otherwise it calls onSubscribeClick.
 */
package com.pelvarel.app;

import android.view.View;

class FeedDetailFragment$6
  implements View.OnClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$6(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    if (FeedDetailFragment.getSession(mOwner).isLoginRequired())
    {
      (BaseActivity.class.cast(FeedDetailFragment.getHostActivity(mOwner))).promptSignIn();
      return;
    }
    mOwner.onSubscribeClick();
  }
}
