/*
 * Runnable that sends a name and value for a station through a bi request, and on success saves
 * and updates the returned feed. It always replies feed-loaded with stationId, so a failure is
 * never passed to handleFailure.
 */
package com.pelvarel.services;

import android.support.v7.bi;

class StationSettingsLoader
  implements Runnable
{
  final LoaderService service;
  final long stationId;
  final String name;
  final String value;
  final int requestCode;
  
  StationSettingsLoader(LoaderService service, long stationId, String name, String value, int requestCode) {
    this.service = service;
    this.stationId = stationId;
    this.name = name;
    this.value = value;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bi.a response = new bi().b(this.stationId, this.name, this.value);
    if (LoaderService.isSuccess(this.service, response.a())) {
      LoaderService.saveFeed(this.service, response);
      LoaderService.getDatabase(this.service).updateFeed(response.a);
    }
    LoaderService.sendFeedLoaded(this.service, this.requestCode, 0L, 0L, this.stationId);
  }
}
