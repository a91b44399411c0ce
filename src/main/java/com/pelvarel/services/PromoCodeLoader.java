/*
 * Runnable that checks a code through a bp request. On success the response and code are saved and
 * PROMO_CODE_CHECKED is sent with the result bundle; on failure the response goes to
 * handleFailure.
 */
package com.pelvarel.services;

import android.support.v7.bp;

class PromoCodeLoader
  implements Runnable
{
  final LoaderService service;
  final String code;
  final int requestCode;
  
  PromoCodeLoader(LoaderService service, String code, int requestCode) {
    this.service = service;
    this.code = code;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bp.a response = new bp().b(this.code);
    if (LoaderService.isSuccess(this.service, response.a())) {
      LoaderService.savePromoCode(this.service, response, this.code);
      LoaderService.sendResult(this.service, this.requestCode, "PROMO_CODE_CHECKED", LoaderService.createResultBundle(this.service, response));
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
