/*
 * Click listener that prompts sign-in when login is required; otherwise it starts the owner's
 * external intent from the host activity, and does nothing when no intent is set.
 */
package com.pelvarel.app;

import android.view.View;

class FeedDetailFragment$4
  implements View.OnClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$4(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    if (FeedDetailFragment.getSession(mOwner).isLoginRequired()) {
      FeedDetailFragment.getHostActivity(mOwner).promptSignIn();
    } else if (FeedDetailFragment.getExternalIntent(mOwner) != null) {
      FeedDetailFragment.getHostActivity(mOwner).startActivity(FeedDetailFragment.getExternalIntent(mOwner));
    }
  }
}
