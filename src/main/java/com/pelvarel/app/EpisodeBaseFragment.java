package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.support.v7.cq;
import android.support.v7.cr;
import android.support.v7.cu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;

import java.util.List;

/**
 * Base class for a Fragment that presents one or more podcast episodes.
 * Provides methods common to handling Episode menu actions and clicks.
 * <p>
 * Also provides a clickListener that may be set on the item views. Depending
 * on the account state, a click either goes to the container activity or is
 * handled as a row click by the subclass.
 */
public abstract class EpisodeBaseFragment extends cq {
  private static final String                tag            = EpisodeBaseFragment.class.getSimpleName();

  protected LaunchContainer                  launchContainer      = null;
  protected long                             stationId       = 0;
  protected long                             listId          = 0;

  protected String                           sourceName      = null;

  /**
   * a thing that the parent activity or another folder page wants this
   * fragment to use to identify itself, for example as a title in a folder.
   */
  private String                             title          = null;

  /** event handler for menu actions */
  public OnClickListener clickListener = new OnClickListener() {

                                         @Override
                                         public void onClick(View v) {
                                           // While cr.a().c() is true, every row click opens
                                           // acquisition and onRowClick is never reached.
                                           if (cr.a().c()) {
                                             launchContainer.showAcquisition();
                                           } else {
                                             // show up popupmenu on the item
                                             onRowClick(v);
                                           }
                                         }
                                       };

  /**
   * returns the Episode (List) that is used to resolve user actions performed
   * on the episodes shown in this list, given an item click position.
   * 
   * @param position
   *          the item position
   * 
   * @return an Episode object (or subclass)
   */
  protected abstract Podcast getEpisode(int position);

  /**
   * Get the replacement title to use from intro cards within lists, or the
   * folder title to use in a player.
   */
  public String getTitle() {
    return title;
  }

  /**
   * use PlaybackService to play an episode.
   * 
   * @param feedId
   *          ID of the Episode to play.
   */
  protected void playEpisode(long feedId) {
    // A feedId of 0 never counts as now playing, so it always starts playback rather than showing
    // the player.
    if (isNowPlaying(feedId)) {
      // already playing this: show the player
      Section.launch(launchContainer);
      return;
    } else {
      // false marks playback; downloadEpisode passes true for the same call.
      launchContainer.beginPlayback(false);
      PlaybackService.PlayIntents.playStation(stationId, listId, feedId);
    }
  }

  private boolean isNowPlaying(long feedId) {
    Episode e = PlaybackService.getCurrentEpisode();
    return (e != null) && (feedId != 0) && (e.getFeedId() == feedId);
  }

  /**
   * launch desired player activity as indicated in user settings.
   * 
   * @param feedId
   *          id of the Episode to play.
   */
  protected void openPlayer(long feedId, String parentList) {
    // The player is always opened at position 0 with this fragment's station and list.
    launchContainer.openPlayer(stationId, listId, feedId, 0, parentList);
  }

  /**
   * called as needed by the subclass of this base adapter class when an item
   * view was clicked.
   * 
   * @param v
   *          The View that was clicked.
   */
  protected abstract void onRowClick(View v);

  /**
   * Initiate downloading of an Episode.
   * 
   * @param e
   *          the Episode to download.
   */
  protected void downloadEpisode(Podcast e) {
    launchContainer.beginPlayback(true);
    LoaderService.ProtocolLoader.loadFeed(e.getPodcastId(), true);
  }

  /**
   * get the list of Episodes to use to resolve item clicks.
   * 
   * @return a List of Episode objects.
   */
  protected abstract List<Podcast> getEpisodes();

  /**
   * set a title sort of thing to use from anywhere as needed.
   * 
   * @param title
   *          the desired title.
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * show a system content chooser to share a feed with a friend.
   * 
   * @param feedId
   *          id of the feed
   * @param name
   *          name of the feed
   */
  protected void shareFeed(long feedId, String name) {
    Intent intent = cu.a().createShareIntent(feedId, name);
    Intent chooser = Intent.createChooser(intent, launchContainer.getString(R.string.share_stitcher));
    startActivity(chooser);
  }

  /**
   * share a single episode with a friend.
   * 
   * @param episode
   *          the {@link Podcast} object to share, actually a feed.
   */
  protected void shareEpisode(Podcast episode) {
    if (episode.hasValidFeed()) {
      Toast.makeText(launchContainer, R.string.msg_share_error, Toast.LENGTH_LONG).show();
    } else {
      shareFeed(episode.getEffectiveId(), episode.getName());
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must be a LaunchContainer, or this cast throws. launchContainer stays null until
    // attach, and the click and play handlers depend on it.
    launchContainer = LaunchContainer.class.cast(getActivity());
  }
}
