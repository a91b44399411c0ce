/*
 * Runnable that sends the email through a bj request. On success it replies with PASSWORD_RESET
 * and the result bundle; otherwise it hands the response to handleFailure. Nothing is stored
 * locally.
 */
package com.pelvarel.services;

import android.support.v7.bj;

class PasswordResetLoader
  implements Runnable
{
  final LoaderService service;
  final String email;
  final int requestCode;
  
  PasswordResetLoader(LoaderService service, String email, int requestCode) {
    this.service = service;
    this.email = email;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bj.a response = new bj().b(this.email);
    if (LoaderService.isSuccess(this.service, response.a())) {
      LoaderService.sendResult(this.service, this.requestCode, "PASSWORD_RESET", LoaderService.createResultBundle(this.service, response));
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
