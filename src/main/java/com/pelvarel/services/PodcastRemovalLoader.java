/*
 * Runnable that fetches a podcast list through a br request for podcastId, removes that podcast
 * itself from the list, saves what remains and picks one of two replies. A failed request is
 * reported through handleFailure only for a refresh; otherwise it still gets the plain loaded
 * reply.
 */
package com.pelvarel.services;

import android.support.v7.br;

import com.pelvarel.api.classes.Podcast;

class PodcastRemovalLoader
  implements Runnable
{
  final LoaderService service;
  final long podcastId;
  final boolean forceRefresh;
  final boolean isRefresh;
  final boolean isSubscribed;
  final int requestCode;
  
  PodcastRemovalLoader(LoaderService service, long podcastId, boolean forceRefresh, boolean isRefresh, boolean isSubscribed, int requestCode) {
    this.service = service;
    this.podcastId = podcastId;
    this.forceRefresh = forceRefresh;
    this.isRefresh = isRefresh;
    this.isSubscribed = isSubscribed;
    this.requestCode = requestCode;
  }
  
  public void run() {
    br.a response = new br().a(this.podcastId, this.forceRefresh);
    
    if ((LoaderService.isSuccess(this.service, response.a())) && (response.b != null)) {
      // The loop walks backwards so removing index i does not shift items still to be checked.
      // Every entry with the same podcast id is dropped.
      for (int i = response.b.size() - 1; i >= 0; i--) {
        Podcast podcast = (Podcast)response.b.get(i);
        if (podcast.getPodcastId() == this.podcastId) {
          response.b.remove(i);
        }
      }
      
      LoaderService.saveRecommendations(this.service, response);
      
      // The play reply is sent only for a refresh when the user is subscribed or at least one item
      // remains. A non-subscribed refresh left with an empty list gets the plain reply.
      if ((this.isRefresh) && ((this.isSubscribed) || (response.b.size() > 0))) {
        LoaderService.sendRecommendationsLoadedAndPlay(this.service, this.requestCode, this.podcastId, this.isSubscribed, this.forceRefresh);
      } else {
        LoaderService.sendRecommendationsLoaded(this.service, this.requestCode, this.podcastId, this.isSubscribed, this.forceRefresh);
      }
    } else if (this.isRefresh) {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    } else {
      LoaderService.sendRecommendationsLoaded(this.service, this.requestCode, this.podcastId, this.isSubscribed, this.forceRefresh);
    }
  }
}
