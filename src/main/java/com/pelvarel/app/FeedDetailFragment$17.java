/*
 * Local broadcast receiver that keeps the feed detail screen in step with playback, downloads,
 * feed and recommendation loads, heard status and network changes. registerLocalReceiver builds
 * the action filter, and onReceive switches on the action string, reading and updating the owning
 * fragment's feed, current episode and episode list through its static accessors. FEED_LOADED and
 * RECO_LIST_LOADED act only when the broadcast's feedId matches the shown feed, and nothing
 * happens while the content type is UNKNOWN.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;

import java.util.ArrayList;

class FeedDetailFragment$17
  extends StitcherBroadcastReceiver
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$17(FeedDetailFragment fragment, String name)
  {
    super(name);
    mOwner = fragment;
  }
  
  public void onReceive(String action, Intent intent)
  {
    if (ContentType.UNKNOWN.equals(FeedDetailFragment.getContentType(mOwner))) {
      return;
    }
    // Missing extras read as 0, which the checks below treat as no id: a zero feedId never counts
    // as the current feed, and a zero episodeId skips the download and heard-status updates.
    long episodeId = intent.getLongExtra("episodeId", 0L);
    long feedId = intent.getLongExtra("feedId", 0L);
    // The broadcast refers to the shown feed by either of its ids
    boolean isCurrentFeed = (feedId != 0L) && (FeedDetailFragment.getFeed(mOwner) != null)
        && ((feedId == FeedDetailFragment.getFeed(mOwner).getFeedId()) || (feedId == FeedDetailFragment.getFeed(mOwner).getEffectiveId()));
    switch (action)
    {
    case "PLAYBACK_LOADING": 
    case "PLAYBACK_STARTED": 
    case "PLAYBACK_STOPPED": 
    case "NOW_PLAYING_INFO": 
      // Only a player screen reloads its state from the broadcast extras, but every screen
      // refreshes now playing and the empty state.
      if (ContentType.PLAYER.equals(FeedDetailFragment.getContentType(mOwner))) {
        mOwner.handleExtras(intent.getExtras());
      }
      FeedDetailFragment.updateNowPlaying(mOwner);
      FeedDetailFragment.updateEmptyState(mOwner);
      return;
    case "WEB_VIEW_ERROR": 
      // For a player screen whose web views exist, hides the progress view (8 is View.GONE) and
      // flips back to the first child.
      if ((ContentType.PLAYER.equals(FeedDetailFragment.getContentType(mOwner))) && (FeedDetailFragment.getWebViewProgress(mOwner) != null) && (FeedDetailFragment.getWebViewFlipper(mOwner) != null))
      {
        FeedDetailFragment.getWebViewProgress(mOwner).setVisibility(8);
        FeedDetailFragment.getWebViewFlipper(mOwner).setDisplayedChild(0);
      }
      return;
    case "ADDED_LISTEN_LATER_EPISODE": 
    case "REMOVED_LISTEN_LATER_EPISODE": 
      // Listen-later changes only recompute the empty state; the episode list is not reloaded.
      FeedDetailFragment.updateEmptyState(mOwner);
      return;
    case "FEED_LOADED_ADDITIONAL_EPISODES": 
      // Passes the number of newly loaded episodes, or 0 when the extra is missing.
      FeedDetailFragment.updateEpisodeList(mOwner, intent.getIntExtra("episode_count", 0));
      return;
    case "FEED_LOADED": 
      if (isCurrentFeed)
      {
        mOwner.handleExtras(FeedDetailFragment.getArgumentsBundle(mOwner));
        // Finishes a deferred feed action: the flag is cleared first, and the feed action listener
        // is replayed with a null view only if the selected podcast now has an author.
        if (FeedDetailFragment.isPendingFeedAction(mOwner))
        {
          FeedDetailFragment.setPendingFeedAction(mOwner, false);
          if ((FeedDetailFragment.getSelectedPodcast(mOwner) != null) && (!TextUtils.isEmpty(FeedDetailFragment.getSelectedPodcast(mOwner).getAuthor()))) {
            FeedDetailFragment.getFeedActionClickListener(mOwner).onClick(null);
          }
        }
      }
      return;
    case "LOAD_RECO_LIST": 
      // Unlike the loaded cases, this request does not check the broadcast's feedId.
      if (FeedDetailFragment.getFeed(mOwner) != null) {
        LoaderService.ProtocolLoader.loadRecommendations(FeedDetailFragment.getFeed(mOwner).getEffectiveId(), false);
      }
      return;
    case "RECO_LIST_LOADED": 
      if (isCurrentFeed)
      {
        FeedDetailFragment.displayRecommendations(mOwner, FeedDetailFragment.getFeed(mOwner).getEffectiveId());
        FeedDetailFragment.setRecommendationsLoaded(mOwner, true);
      }
      return;
    case "DOWNLOAD_STARTED": 
    case "DOWNLOAD_STOPPED": 
    case "DOWNLOAD_UPDATED": 
      // Progress updates only redraw, without copying anything onto the episode objects as the
      // succeeded and failed cases do.
      FeedDetailFragment.refreshEpisodes(mOwner);
      FeedDetailFragment.updateNowPlaying(mOwner);
      FeedDetailFragment.updateEmptyState(mOwner);
      return;
    case "DOWNLOAD_SUCCEEDED": 
    case "DOWNLOAD_FAILED": 
      // A finished download re-reads the episode from the database and copies its download status
      // onto the current episode and onto each list entry with the same id; an id not found in the
      // database skips the copy and the refresh but still updates now playing.
      if ((episodeId != 0L) && (FeedDetailFragment.getCurrentEpisode(mOwner) != null))
      {
        Episode updated = FeedDetailFragment.getDatabase(mOwner).getEpisode(episodeId);
        if (updated != null)
        {
          if (FeedDetailFragment.getCurrentEpisode(mOwner).getId() == updated.getId()) {
            FeedDetailFragment.getCurrentEpisode(mOwner).setDownloadStatus(updated.getDownloadStatus());
          }
          for (Episode episode : (ArrayList<Episode>)FeedDetailFragment.getEpisodes(mOwner)) {
            if (episode.getId() == updated.getId()) {
              episode.setDownloadStatus(updated.getDownloadStatus());
            }
          }
          FeedDetailFragment.refreshEpisodes(mOwner);
        }
        FeedDetailFragment.updateNowPlaying(mOwner);
      }
      return;
    case "EPISODE_HEARD_STATUS_UPDATED": 
      if ((episodeId != 0L) && (FeedDetailFragment.getCurrentEpisode(mOwner) != null))
      {
        // The heard status is taken from the broadcast itself, defaulting to 0, and
        // updateEpisodeList is then called with a count of 0.
        int heardStatus = intent.getIntExtra("heardStatus", 0);
        if (FeedDetailFragment.getCurrentEpisode(mOwner).getId() == episodeId) {
          FeedDetailFragment.getCurrentEpisode(mOwner).setHeardStatus(heardStatus);
        }
        for (Episode episode : (ArrayList<Episode>)FeedDetailFragment.getEpisodes(mOwner)) {
          if (episode.getId() == episodeId) {
            episode.setHeardStatus(heardStatus);
          }
        }
        FeedDetailFragment.updateEpisodeList(mOwner, 0);
        FeedDetailFragment.updateNowPlaying(mOwner);
      }
      return;
    case "NETWORK_CONNECTED": 
    case "NETWORK_DISCONNECTED": 
      // Refreshes the adapter of each of the two list views that currently exists.
      if (FeedDetailFragment.getEpisodeListView(mOwner) != null) {
        FeedDetailFragment.refreshAdapter(mOwner, FeedDetailFragment.getEpisodeListView(mOwner).getAdapter());
      }
      if (FeedDetailFragment.getRecommendationListView(mOwner) != null) {
        FeedDetailFragment.refreshAdapter(mOwner, FeedDetailFragment.getRecommendationListView(mOwner).getAdapter());
      }
      return;
    default: 
      return;
    }
  }
  
  @Override
  public void registerLocalReceiver()
  {
    // The switch in onReceive needs a case for any action added here; otherwise the default branch
    // ignores it.
    IntentFilter filter = new IntentFilter();
    filter.addAction("WEB_VIEW_ERROR");
    filter.addAction("NOW_PLAYING_INFO");
    filter.addAction("PLAYBACK_LOADING");
    filter.addAction("PLAYBACK_STARTED");
    filter.addAction("PLAYBACK_STOPPED");
    filter.addAction("END_OF_PLAYLIST");
    filter.addAction("LOAD_RECO_LIST");
    filter.addAction("RECO_LIST_LOADED");
    filter.addAction("FEED_LOADED");
    filter.addAction("FEED_LOADED_ADDITIONAL_EPISODES");
    filter.addAction("ADDED_LISTEN_LATER_EPISODE");
    filter.addAction("REMOVED_LISTEN_LATER_EPISODE");
    filter.addAction("DOWNLOAD_STARTED");
    filter.addAction("DOWNLOAD_STOPPED");
    filter.addAction("DOWNLOAD_UPDATED");
    filter.addAction("DOWNLOAD_SUCCEEDED");
    filter.addAction("DOWNLOAD_FAILED");
    filter.addAction("EPISODE_HEARD_STATUS_UPDATED");
    filter.addAction("NETWORK_CONNECTED");
    filter.addAction("NETWORK_DISCONNECTED");
    registerLocalReceiver(filter);
  }
}
