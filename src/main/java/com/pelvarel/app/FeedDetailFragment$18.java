/*
 * Feed action click handler that ignores clicks while a feed load is pending, or when the podcast,
 * label or host is missing or the host is stopped. A podcast with no author first goes through a
 * sign-in check, then starts a feed load that is marked pending and shows a loading label. A
 * podcast with an author opens its feed info directly.
 */
package com.pelvarel.app;

import android.text.TextUtils;
import android.view.View;

import com.pelvarel.services.LoaderService;

class FeedDetailFragment$18
  implements View.OnClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$18(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    if (FeedDetailFragment.isPendingFeedAction(mOwner)) {
      return;
    }
    if ((FeedDetailFragment.getSelectedPodcast(mOwner) == null) || (FeedDetailFragment.getFeedActionLabel(mOwner) == null) || (FeedDetailFragment.getHostActivity(mOwner) == null) || (FeedDetailFragment.getHostActivity(mOwner).isStopped())) {
      return;
    }
    if (TextUtils.isEmpty(FeedDetailFragment.getSelectedPodcast(mOwner).getAuthor()))
    {
      if (FeedDetailFragment.getSession(mOwner).isLoginRequired())
      {
        FeedDetailFragment.getHostActivity(mOwner).promptSignIn();
        return;
      }
      // The pending flag blocks repeated clicks until the receiver handling FEED_LOADED for the
      // current feed clears it.
      FeedDetailFragment.setPendingFeedAction(mOwner, true);
      FeedDetailFragment.getFeedActionLabel(mOwner).setText(FeedDetailFragment.getHostActivity(mOwner).getString(R.string.loading));
      LoaderService.ProtocolLoader.loadFeed(FeedDetailFragment.getSelectedPodcast(mOwner).getEffectiveId(), false);
      return;
    }
    FeedDetailFragment.getHostActivity(mOwner).openFeedInfo(FeedDetailFragment.getSelectedPodcast(mOwner));
  }
}
