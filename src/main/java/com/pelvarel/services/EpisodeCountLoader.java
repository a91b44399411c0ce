/*
 * Runnable that pages in more episodes for a feed through a bi request and saves them. It always
 * replies with sendAdditionalEpisodesLoaded and a count, which stays 0 when the request fails or
 * returns no feed.
 */
package com.pelvarel.services;

import android.support.v7.bi;

class EpisodeCountLoader
  implements Runnable
{
  final LoaderService service;
  final long feedId;
  final int offset;
  final int limit;
  final long sinceId;
  final int requestCode;
  
  EpisodeCountLoader(LoaderService service, long feedId, int offset, int limit, long sinceId, int requestCode) {
    this.service = service;
    this.feedId = feedId;
    this.offset = offset;
    this.limit = limit;
    this.sinceId = sinceId;
    this.requestCode = requestCode;
  }

  public void run() {
    int episodeCount = 0;

    bi.a response = new bi().a(this.feedId, this.offset, this.limit, this.sinceId);
    if (LoaderService.isSuccess(this.service, response.a())) {
      if (response.a != null) {
        if (response.a.getEpisodes() == null) {
          episodeCount = 0;
        } else if (this.sinceId != 0L) {
          episodeCount = response.a.getEpisodes().size();
        } else {
          episodeCount = Math.max(0, response.a.getEpisodes().size() - response.a.getKnownEpisodeCount());
        }
      }

      LoaderService.saveAdditionalEpisodes(this.service, response);
    }

    LoaderService.sendAdditionalEpisodesLoaded(this.service, requestCode, this.feedId, episodeCount);
  }
}
