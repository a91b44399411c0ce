/*
 * Task that keeps a bundle of extras and, when run, launches a PLAY_FEED intent carrying them
 * through StitcherApp.launch; the name goes to the superclass constructor.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.do$c;

class FeedDetailFragment$10
  extends do$c
{
  final Bundle extras;
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$10(FeedDetailFragment fragment, String name, Bundle bundle)
  {
    super(name);
    mOwner = fragment;
    extras = bundle;
  }
  
  @Override
  public void run()
  {
    StitcherApp.launch(new Intent("PLAY_FEED").putExtras(extras));
  }
}
