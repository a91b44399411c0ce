/*
 * Runnable that runs a bh request built with loadLive and called with forceReload. On success it
 * saves the favorite stations and sends FAVORITE_STATIONS_LOADED with the result bundle; on
 * failure the response goes to handleFailure.
 */
package com.pelvarel.services;

import android.support.v7.bh;

class FavoriteStationsLoader
  implements Runnable
{
  final LoaderService service;
  final boolean loadLive;
  final boolean forceReload;
  final int requestCode;

  FavoriteStationsLoader(LoaderService service, boolean loadLive, boolean forceReload, int requestCode) {
    this.service = service;
    this.loadLive = loadLive;
    this.forceReload = forceReload;
    this.requestCode = requestCode;
  }

  public void run() {
    bh.a response = new bh(this.loadLive).a(this.forceReload);
    if (LoaderService.isSuccess(this.service, response.a())) {
      // Saving comes before the reply, so the stored data is in place when the reply is sent.
      LoaderService.saveFavoriteStations(this.service, response);
      LoaderService.sendResult(this.service, this.requestCode, "FAVORITE_STATIONS_LOADED", LoaderService.createResultBundle(this.service, response));
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
