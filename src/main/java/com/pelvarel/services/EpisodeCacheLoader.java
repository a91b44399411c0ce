/*
 * Runnable that loads the feed for one episode through a bi request and saves it. It can record a
 * download state on the stored episode, then sends either an episode-loaded-and-play reply or a
 * feed-loaded reply with the feed id.
 */
package com.pelvarel.services;

import android.support.v7.bi;

import com.pelvarel.api.classes.Episode;

class EpisodeCacheLoader
  implements Runnable
{
  final LoaderService service;
  final long episodeId;
  final String sourceName;
  final int downloadState;
  final boolean autoPlay;
  final int requestCode;
  
  EpisodeCacheLoader(LoaderService service, long episodeId, String sourceName, int downloadState, boolean autoPlay, int requestCode) {
    this.service = service;
    this.episodeId = episodeId;
    this.sourceName = sourceName;
    this.downloadState = downloadState;
    this.autoPlay = autoPlay;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bi.a response = new bi().a(this.episodeId, this.sourceName);
    if ((LoaderService.isSuccess(this.service, response.a())) && (response.a != null)) {
      LoaderService.saveFeed(this.service, response);
      Episode episode = LoaderService.getDatabase(this.service).getEpisode(this.episodeId);
      if (episode != null) {
        // Negative states are clamped to 0, and 0 means no change, so only positive values are
        // written. For example, -2 and 0 leave the episode untouched, while 3 is saved.
        int downloadState = this.downloadState;
        if (downloadState < 0)
          downloadState = 0;
        if (downloadState > 0) {
          episode.setDownloadState(downloadState);
          LoaderService.getDatabase(this.service).updateEpisode(episode);
        }
      }
      // response.a is non-null here because the success branch requires it.
      long feedId = response.a.getId();
      if (this.autoPlay) {
        LoaderService.sendEpisodeLoadedAndPlay(this.service, requestCode, feedId, this.episodeId);
      } else {
        LoaderService.sendFeedLoaded(this.service, this.requestCode, 0L, 0L, feedId);
      }
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
