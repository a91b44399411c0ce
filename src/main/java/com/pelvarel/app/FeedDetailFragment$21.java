/*
 * One-shot layout listener that applies the title font once the title view has been laid out. It
 * removes itself before applying the font, so the font is set a single time, and only while the
 * view's tree observer is alive.
 */
package com.pelvarel.app;

import android.view.ViewTreeObserver;

class FeedDetailFragment$21
  implements ViewTreeObserver.OnGlobalLayoutListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$21(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  public void onGlobalLayout()
  {
    if (FeedDetailFragment.getTitleView(mOwner).getViewTreeObserver().isAlive())
    {
      FeedDetailFragment.getTitleView(mOwner).getViewTreeObserver().removeOnGlobalLayoutListener(this);
      com.pelvarel.utils.FontLoader.applyFont(FeedDetailFragment.getTitleView(mOwner), FeedDetailFragment.getAppContext(mOwner).getString(R.string.font_title), true);
    }
  }
}
