/*
 * Runnable that sends a query and list id through a bf request. On success it logs a
 * favoriteActivity event with FlurryAgent, saves the favorites list and sends
 * RELOAD_FAVORITES_LIST with no bundle; on failure it hands the response to handleFailure.
 */
package com.pelvarel.services;

import android.support.v7.bf;

import com.flurry.android.FlurryAgent;

class FavoritesListLoader
  implements Runnable
{
  final LoaderService service;
  final String query;
  final long listId;
  final int requestCode;
  
  FavoritesListLoader(LoaderService service, String query, long listId, int requestCode) {
    this.service = service;
    this.query = query;
    this.listId = listId;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bf.a response = new bf().a(this.query, this.listId);
    if (LoaderService.isSuccess(this.service, response.a())) {
      FlurryAgent.logEvent("favoriteActivity");
      LoaderService.saveFavoritesList(this.service, response);
      LoaderService.sendResult(this.service, requestCode, "RELOAD_FAVORITES_LIST", null);
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
