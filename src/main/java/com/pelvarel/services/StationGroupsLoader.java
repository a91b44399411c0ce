/*
 * Runnable that runs a bv request and, on success, clears the stored station groups before saving
 * the new ones, so no old group survives; it then sends STATION_GROUPS_LOADED. A failed request
 * leaves the old groups untouched.
 */
package com.pelvarel.services;

import android.support.v7.bv;

class StationGroupsLoader
  implements Runnable
{
  final LoaderService service;
  final int requestCode;
  
  StationGroupsLoader(LoaderService service, int requestCode) {
    this.service = service;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bv.a response = new bv().b();
    if (LoaderService.isSuccess(this.service, response.a())) {
      LoaderService.clearStationGroups(this.service);
      LoaderService.saveStationGroups(this.service, response);
      LoaderService.sendResult(this.service, this.requestCode, "STATION_GROUPS_LOADED", LoaderService.createResultBundle(this.service, response));
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
