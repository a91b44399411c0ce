/*
 * Runnable that runs a bt request for one page of a query. On success saveSearchResults stores the
 * page, and its return value goes straight into sendSearchResults with startIndex; on failure the
 * response goes to handleFailure.
 */
package com.pelvarel.services;

import android.support.v7.bt;

class SearchLoader
  implements Runnable
{
  final LoaderService service;
  final String query;
  final int startIndex;
  final int maxResults;
  final int requestCode;
  
  SearchLoader(LoaderService service, String query, int startIndex, int maxResults, int requestCode) {
    this.service = service;
    this.query = query;
    this.startIndex = startIndex;
    this.maxResults = maxResults;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bt.a response = new bt().a(this.query, this.startIndex, this.maxResults);
    if (LoaderService.isSuccess(this.service, response.a())) {
      // Saving and replying are one nested call, so the save always finishes before the reply is
      // built.
      LoaderService.sendSearchResults(this.service, requestCode, LoaderService.saveSearchResults(service, response, this.query, this.startIndex), this.startIndex);
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
