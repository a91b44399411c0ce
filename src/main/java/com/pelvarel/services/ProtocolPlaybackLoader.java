/*
 * Runnable that runs a bq request for a head unit name. On success it sends
 * START_PLAYBACK_FOR_PROTOCOL with the playStation flag and station id from the response, plus the
 * same head unit name; failures go to handleFailure.
 */
package com.pelvarel.services;

import android.os.Bundle;
import android.support.v7.bq;

class ProtocolPlaybackLoader
  implements Runnable
{
  final LoaderService service;
  final String headUnit;
  final int requestCode;
  
  ProtocolPlaybackLoader(LoaderService service, String headUnit, int requestCode) {
    this.service = service;
    this.headUnit = headUnit;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bq.a response = new bq(this.headUnit).b();
    
    if (LoaderService.isSuccess(this.service, response.a())) {
      Bundle extras = new Bundle();
      extras.putBoolean("playStation", response.a);
      extras.putLong("stationId", response.b);
      extras.putString("HEAD_UNIT", headUnit);
      LoaderService.sendResult(this.service, this.requestCode, "START_PLAYBACK_FOR_PROTOCOL", extras);
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
