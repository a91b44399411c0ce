/*
 * Runnable that runs a bz request built from the new email and password. On success it stores the
 * email in user preferences, then sends UPDATE_ACCOUNT_SETTINGS_SUCCESS with the result bundle; on
 * failure the response goes to handleFailure.
 */
package com.pelvarel.services;

import android.support.v7.bz;

class AccountSettingsLoader
  implements Runnable
{
  final LoaderService service;
  final String email;
  final String password;
  final int requestCode;
  
  AccountSettingsLoader(LoaderService service, String email, String password, int requestCode) {
    this.service = service;
    this.email = email;
    this.password = password;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bz.a response = new bz(this.email, this.password).b();
    if (LoaderService.isSuccess(this.service, response.a())) {
      // Only the email is written to preferences here; the password is not kept locally by this
      // loader.
      LoaderService.getUserPreferences(this.service).setEmail(this.email);
      LoaderService.sendResult(this.service, this.requestCode, "UPDATE_ACCOUNT_SETTINGS_SUCCESS", LoaderService.createResultBundle(this.service, response));
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
