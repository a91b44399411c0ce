/*
 * Runnable that decides whether the front page needs a network reload. If so, it broadcasts
 * FRONT_PAGE_REFRESHING, runs a bk request, updates preference flags, saves the page and replies
 * with whether items came back. If nothing asks for a reload, it replies at once with false.
 */
package com.pelvarel.services;

import android.content.Intent;
import android.support.v7.bk;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherLogger;

class FrontPageLoader
  implements Runnable
{
  final LoaderService service;
  final boolean userInitiated;
  final boolean clearOldItems;
  final boolean fromInfiniteScroll;
  final int requestCode;
  
  FrontPageLoader(LoaderService service, boolean userInitiated, boolean clearOldItems, boolean fromInfiniteScroll, int requestCode) {
    this.service = service;
    this.userInitiated = userInitiated;
    this.clearOldItems = clearOldItems;
    this.fromInfiniteScroll = fromInfiniteScroll;
    this.requestCode = requestCode;
  }
  
  public void run() {
    boolean shouldReloadFrontPage = LoaderService.shouldReloadFrontPage();
    
    if (AppConfig.debug) {
      StitcherLogger.d(LoaderService.getTag(), "loadFrontPage(): userInitiated = " + this.userInitiated + " : shouldReloadFrontPage = " + shouldReloadFrontPage + " : clearOldItems = " + this.clearOldItems + " : fromInfiniteScroll = " + this.fromInfiniteScroll);
    }
    
    // Clearing station 9 with list 0 runs before the reload check. Because clearOldItems also
    // makes the check below pass, a clear is always followed by a reload.
    if (this.clearOldItems) {
      LoaderService.getDatabase(this.service).clearStation(9L, 0L);
    }
    
    // A reload happens when the user asked for it, old items were cleared, or
    // shouldReloadFrontPage returns true. Otherwise no request is made and the reply is false.
    if ((!this.userInitiated) && (!this.clearOldItems) && (!shouldReloadFrontPage)) {
      LoaderService.sendFrontPageLoaded(this.service, this.requestCode, false, this.fromInfiniteScroll);
    } else {
      Intent refreshingList = new Intent("FRONT_PAGE_REFRESHING");
      refreshingList.putExtra("KEY_UFP_FROM_INFINITE_SCROLL", this.fromInfiniteScroll);
      StitcherApp.broadcast(refreshingList);
      
      boolean loadAds = LoaderService.getUserPreferences(this.service).shouldLoadFrontPageAds();
      boolean loadPromos = LoaderService.getUserPreferences(this.service).shouldLoadFrontPagePromos();
      // Episodes are requested only when old items were cleared, and start index 0 is fixed for
      // this first page.
      boolean getEpisodes = this.clearOldItems;
      bk.a response = new bk().a(loadAds, this.fromInfiniteScroll, loadPromos, this.userInitiated, this.clearOldItems, 0, getEpisodes);
      if (LoaderService.isSuccess(this.service, response.a())) {
        // The preference flags are reset only after a successful request, so a failed load leaves
        // the ad flag and the clear-pending flag unchanged.
        if (loadAds)
          LoaderService.getUserPreferences(this.service).setShouldLoadFrontPageAds(false);
        if (getEpisodes)
          LoaderService.getUserPreferences(this.service).setFrontPageClearPending(false);
        LoaderService.saveFrontPage(this.service, response, this.clearOldItems, true);
        LoaderService.sendFrontPageLoaded(this.service, this.requestCode, !response.b.isEmpty(), this.fromInfiniteScroll);
      } else {
        LoaderService.sendFrontPageLoaded(this.service, this.requestCode, false, this.fromInfiniteScroll);
        LoaderService.handleFailure(this.service, response, this.requestCode);
      }
    }
  }
}
