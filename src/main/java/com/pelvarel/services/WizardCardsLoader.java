/*
 * Runnable that runs a cb request and, on success, sends WIZARDS_DATA_LOADED with the response's a
 * array as a Parcelable array under WIZARD_CARDS_DATA. The cards are not saved locally, and
 * failures go to handleFailure.
 */
package com.pelvarel.services;

import android.os.Bundle;
import android.support.v7.cb;

class WizardCardsLoader
  implements Runnable
{
  final LoaderService service;
  final int requestCode;
  
  WizardCardsLoader(LoaderService service, int requestCode) {
    this.service = service;
    this.requestCode = requestCode;
  }
  
  public void run() {
    cb.a response = new cb().b();
    if (LoaderService.isSuccess(this.service, response.a())) {
      Bundle result = new Bundle();
      result.putParcelableArray("WIZARD_CARDS_DATA", response.a);
      LoaderService.sendResult(this.service, this.requestCode, "WIZARDS_DATA_LOADED", result);
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
