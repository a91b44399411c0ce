/*
 * Handles a tap on a recommended podcast. If an episode is playing and the podcast is the current
 * feed, it launches the now-playing section. Otherwise it prompts sign-in when login is required
 * and the podcast is not cached, or else opens the recommendation against the shown feed. Any
 * exception is logged under the fragment's tag and goes no further.
 */
package com.pelvarel.app;

import android.view.View;
import android.widget.AdapterView;

import com.pelvarel.api.classes.Podcast;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.StitcherLogger;

class FeedDetailFragment$8
  implements AdapterView.OnItemClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$8(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    try
    {
      // Class.cast throws ClassCastException for a row that is not a Podcast, and the catch below
      // logs it.
      Podcast podcast = Podcast.class.cast(FeedDetailFragment.getRecommendationListView(mOwner).getItemAtPosition(position));
      if (podcast == null) {
        return;
      }
      if (FeedDetailFragment.getFeed(mOwner) == null) {
        return;
      }
      // The playing feed is matched by comparing the podcast id with the player's current feed id.
      if ((PlaybackService.getCurrentEpisode() != null) && (PlaybackService.getCurrentFeedId() == podcast.getPodcastId())) {
        Section.launch(FeedDetailFragment.getHostActivity(mOwner));
      } else {
        if ((FeedDetailFragment.getSession(mOwner).isLoginRequired()) && (!podcast.isCached()))
        {
          (BaseActivity.class.cast(FeedDetailFragment.getHostActivity(mOwner))).promptSignIn();
          return;
        }
        // Passes the shown feed's effective id and the whole recommendation list, along with the
        // tapped podcast.
        FeedDetailFragment.openRecommendation(mOwner, FeedDetailFragment.getFeed(mOwner).getEffectiveId(), podcast, FeedDetailFragment.getRecommendations(mOwner));
      }
    }
    catch (Exception e)
    {
      StitcherLogger.e(FeedDetailFragment.getLogTag(), e);
    }
  }
}
