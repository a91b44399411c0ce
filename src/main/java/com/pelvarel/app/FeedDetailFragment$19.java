/*
 * Click handler that needs both a shown feed and a current episode. When u() yields ACTIVE it
 * launches GOTO_FEED with the podcast id. Any other value prompts sign-in when login is required,
 * and otherwise launches PROMPT_FOR_AUTHENTICATION.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.view.View;

class FeedDetailFragment$19
  implements View.OnClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$19(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    if ((FeedDetailFragment.getFeed(mOwner) == null) || (FeedDetailFragment.getCurrentEpisode(mOwner) == null)) {
      return;
    }
    switch (FeedDetailFragment.getUserInfo(mOwner).u())
    {
    case ACTIVE: 
      StitcherApp.launch(new Intent("GOTO_FEED").putExtra("EXTRA_FEED_ID", FeedDetailFragment.getFeed(mOwner).getPodcastId()));
      return;
    default: 
      if (FeedDetailFragment.getSession(mOwner).isLoginRequired())
      {
        FeedDetailFragment.getHostActivity(mOwner).promptSignIn();
        return;
      }
      // The prompt carries the feed's auth method, name and podcast id (as feedId), plus the
      // current episode's id.
      Intent intent = new Intent("PROMPT_FOR_AUTHENTICATION");
      intent.putExtra("authMethod", FeedDetailFragment.getFeed(mOwner).getAuthMethod());
      intent.putExtra("episodeId", FeedDetailFragment.getCurrentEpisode(mOwner).getId());
      intent.putExtra("feedId", FeedDetailFragment.getFeed(mOwner).getPodcastId());
      intent.putExtra("feedName", FeedDetailFragment.getFeed(mOwner).getName());
      StitcherApp.launch(intent);
      return;
    }
  }
}
