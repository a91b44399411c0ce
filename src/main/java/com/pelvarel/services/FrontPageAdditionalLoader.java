/*
 * Runnable that fetches a further page of front-page items from startIndex through a bk request.
 * It saves the page appended or prepended according to prependEpisodes, and always sends a
 * front-page-loaded reply; a failure also goes to handleFailure.
 */
package com.pelvarel.services;

import android.content.Intent;
import android.support.v7.bk;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherLogger;

class FrontPageAdditionalLoader
  implements Runnable
{
  final LoaderService service;
  final boolean userInitiated;
  final int startIndex;
  final boolean prependEpisodes;
  final int requestCode;

  FrontPageAdditionalLoader(LoaderService service, boolean userInitiated, int startIndex, boolean prependEpisodes, int requestCode) {
    this.service = service;
    this.userInitiated = userInitiated;
    this.startIndex = startIndex;
    this.prependEpisodes = prependEpisodes;
    this.requestCode = requestCode;
  }

  public void run() {
    if (AppConfig.debug) {
      StitcherLogger.d(LoaderService.getTag(), "loadFrontPageAdditionalEpisodes(): userInitiated = " + this.userInitiated + " : startIndex = " + this.startIndex + " : prependEpisodes = " + this.prependEpisodes);
    }

    // Whether the database holds pending front-page items is passed to the request as its second
    // flag.
    boolean hasEpisodesWaitingToBeLoaded = LoaderService.getDatabase(this.service).getPendingFrontPageCount() > 0L;
    Intent refreshingList = new Intent("FRONT_PAGE_REFRESHING");
    // The refreshing broadcast goes out before the network call. A load that does not prepend is
    // flagged as infinite scroll, and fromInfiniteScroll below is derived the same way.
    refreshingList.putExtra("KEY_UFP_FROM_INFINITE_SCROLL", !this.prependEpisodes);
    StitcherApp.broadcast(refreshingList);

    boolean loadAds = LoaderService.getUserPreferences(this.service).shouldLoadFrontPageAds();
    boolean loadPromos = LoaderService.getUserPreferences(this.service).shouldLoadFrontPagePromos();
    boolean fromInfiniteScroll = !this.prependEpisodes;
    bk.a response = new bk().a(loadAds, hasEpisodesWaitingToBeLoaded, loadPromos, this.userInitiated, false, this.startIndex, true);

    if (LoaderService.isSuccess(this.service, response.a())) {
      LoaderService.saveFrontPage(this.service, response, false, this.prependEpisodes);
      // The reply is true only when the response has a non-empty b list, so an empty page reads as
      // no new items.
      LoaderService.sendFrontPageLoaded(this.service, this.requestCode, !response.b.isEmpty(), fromInfiniteScroll);
    } else {
      LoaderService.sendFrontPageLoaded(this.service, this.requestCode, false, fromInfiniteScroll);
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
