/*
 * Runnable that runs a bs request and, when it succeeds with f true, replaces the ad manager's
 * roadblocks. It clears them first, then sets the schedule from b and the data from a, and sends
 * road_block_was_loaded_successfully. Any other outcome sends nothing.
 */
package com.pelvarel.services;

import android.support.v7.bs;

class RoadBlockLoader
  implements Runnable
{
  final LoaderService service;
  final int requestCode;
  
  RoadBlockLoader(LoaderService service, int requestCode) {
    this.service = service;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bs.a response = new bs().b();
    
    if ((LoaderService.isSuccess(service, response.a())) && (response.f)) {
      LoaderService.getAdManager(service).clearRoadblocks();
      LoaderService.getAdManager(service).setRoadblockSchedule(response.b);
      LoaderService.getAdManager(service).setRoadblockData(response.a);
      
      LoaderService.sendResult(service, requestCode, "road_block_was_loaded_successfully", null);
    }
  }
}
