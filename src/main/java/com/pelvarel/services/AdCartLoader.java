/*
 * Runnable that requests an ad cart through a bb request from the station, feed and episode ids.
 * It always answers with AD_CART_LOADED_OR_UNAVAILABLE, so the caller gets one reply whether or
 * not a cart came back.
 */
package com.pelvarel.services;

import android.os.Bundle;
import android.support.v7.bb;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.utils.StitcherLogger;

class AdCartLoader
  implements Runnable
{
  final LoaderService service;
  final boolean forceNext;
  final long previousEpisodeId;
  final boolean welcome;
  final boolean newStation;
  final long stationId;
  final long previousFeedId;
  final long nextFeedId;
  final long nextEpisodeId;
  final int requestCode;
  
  AdCartLoader(LoaderService service, boolean forceNext, long previousEpisodeId, boolean welcome, boolean newStation, long stationId, long previousFeedId, long nextFeedId, long nextEpisodeId, int requestCode) {
    this.service = service;
    this.forceNext = forceNext;
    this.previousEpisodeId = previousEpisodeId;
    this.welcome = welcome;
    this.newStation = newStation;
    this.stationId = stationId;
    this.previousFeedId = previousFeedId;
    this.nextFeedId = nextFeedId;
    this.nextEpisodeId = nextEpisodeId;
    this.requestCode = requestCode;
  }
  
  public void run() {
    // The bundle gets the force-next flag and the previous episode id before the request, so both
    // reach the caller even when the request fails.
    Bundle data = new Bundle();
    data.putBoolean("KEY_IS_FORCE_NEXT", forceNext);
    data.putLong("previousEpisodeId", previousEpisodeId);
    bb.a response = new bb(welcome, newStation, stationId, previousFeedId, nextFeedId, nextEpisodeId).b();
    if (LoaderService.isSuccess(service, response.a())) {
      long feedId = LoaderService.saveAdCart(service, response);
      // feedId is added only on success, so its presence in the reply separates a saved cart from
      // the unavailable case.
      data.putLong("feedId", feedId);
      if (AppConfig.debug) {
        StitcherLogger.d(LoaderService.getTag(), "loadAdCart(): AD CART LOADED feed id = " + feedId);
      }
    }
    LoaderService.sendResult(service, requestCode, "AD_CART_LOADED_OR_UNAVAILABLE", data);
  }
}
