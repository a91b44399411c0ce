/*
 * Runnable that fetches one carousel through a be request, stores it with saveCarousel, marks it
 * loaded, and sends CAROUSEL_LOADED with the stored string. Request failures and save failures
 * both go to handleFailure.
 */
package com.pelvarel.services;

import android.os.Bundle;
import android.support.v7.be;
import android.text.TextUtils;

class CarouselLoader
  implements Runnable
{
  final LoaderService service;
  final long stationId;
  final long carouselId;
  final int requestCode;
  
  CarouselLoader(LoaderService service, long stationId, long carouselId, int requestCode) {
    this.service = service;
    this.stationId = stationId;
    this.carouselId = carouselId;
    this.requestCode = requestCode;
  }
  
  public void run() {
    be.a response = new be().a(this.stationId, this.carouselId);
    if (LoaderService.isSuccess(this.service, response.a())) {
      String carouselData = LoaderService.getDatabase(this.service).saveCarousel(response.a, response.b, response.f);
      // An empty or null string from saveCarousel counts as a failed save. The response is rebuilt
      // through a(3, message) and reported, and the carousel is not marked loaded.
      if (TextUtils.isEmpty(carouselData)) {
        LoaderService.handleFailure(this.service, response.a(3, "Unable to save carousel JSON."), this.requestCode);
      } else {
        LoaderService.getDatabase(this.service).markCarouselLoaded(this.stationId, this.carouselId);
        Bundle extras = new Bundle();
        // The reply uses the ids carried in the response, not the ids this loader was built with.
        extras.putLong("stationId", response.a);
        extras.putLong("carouselId", response.b);
        extras.putString("carouselData", carouselData);
        LoaderService.sendResult(this.service, this.requestCode, "CAROUSEL_LOADED", extras);
      }
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
