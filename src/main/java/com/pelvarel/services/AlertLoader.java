/*
 * Runnable that fetches the alert for alertId through a bc request. When the request succeeds with
 * non-empty f and b lists, it saves the alert and calls playAlert; otherwise the response goes to
 * handleFailure.
 */
package com.pelvarel.services;

import android.support.v7.bc;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.utils.StitcherLogger;

class AlertLoader
  implements Runnable
{
  final LoaderService service;
  final String alertId;
  final int requestCode;
  
  AlertLoader(LoaderService service, String alertId, int requestCode) {
    this.service = service;
    this.alertId = alertId;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bc.a response = new bc().b(this.alertId);
    
    if ((LoaderService.isSuccess(this.service, response.a())) && (!response.f.isEmpty()) && (!response.b.isEmpty())) {
      LoaderService.saveAlert(this.service, response);
      LoaderService.playAlert(this.service, this.requestCode);
    }
    else
    {
      // A successful response with an empty f or b list also lands here, so it is logged in debug
      // builds and still reported as a failure.
      if ((AppConfig.debug) && ((response.f.isEmpty()) || (response.b.isEmpty()))) {
        StitcherLogger.e(LoaderService.getTag(), "loadAlertAndPlay(): IGNORING ALERT because EMPTY feed list and/or episode list");
      }
      
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
