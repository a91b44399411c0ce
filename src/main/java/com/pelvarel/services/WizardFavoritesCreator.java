/*
 * Runnable that sends the category, search and non-search id arrays through a bg request. On
 * success it replies FAVORITES_CREATED_FROM_WIZARD with no bundle; nothing is stored locally, and
 * failures go to handleFailure.
 */
package com.pelvarel.services;

import android.support.v7.bg;

class WizardFavoritesCreator
  implements Runnable
{
  final LoaderService service;
  final long[] categoryIds;
  final long[] searchIds;
  final long[] nonSearchIds;
  final int requestCode;
  
  WizardFavoritesCreator(LoaderService service, long[] categoryIds, long[] searchIds, long[] nonSearchIds, int requestCode) {
    this.service = service;
    this.categoryIds = categoryIds;
    this.searchIds = searchIds;
    this.nonSearchIds = nonSearchIds;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bg.a response = new bg().a(this.categoryIds, this.searchIds, this.nonSearchIds);
    if (LoaderService.isSuccess(this.service, response.a())) {
      LoaderService.sendResult(this.service, this.requestCode, "FAVORITES_CREATED_FROM_WIZARD", null);
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
