/*
 * Runnable that sends the stored account name and secret through a ca request, together with
 * linked-account values read from LoaderService's user preferences. On success the returned user
 * is saved and sent back with requestCode; otherwise the response goes to handleFailure.
 */
package com.pelvarel.services;

import android.support.v7.ca;

class AccountLinkLoader
  implements Runnable
{
  final LoaderService service;
  final String accountName;
  final String accountSecret;
  final int requestCode;
  
  AccountLinkLoader(LoaderService service, String accountName, String accountSecret, int requestCode) {
    this.service = service;
    this.accountName = accountName;
    this.accountSecret = accountSecret;
    this.requestCode = requestCode;
  }
  
  public void run() {
    ca request = new ca();
    String accountHowlId = LoaderService.getUserPreferences(service).getLinkedAccountId();
    long accountList = LoaderService.getUserPreferences(service).getLinkedAccountListId();
    String accountProvider = LoaderService.getUserPreferences(service).getLinkedAccountProvider();
    String accountUserName = LoaderService.getUserPreferences(service).getLinkedAccountUserName();
    
    // The stored markers "not_linked", "no_id" and -1 become "" or 0, so the request never carries
    // them. Matching ignores case, so "NOT_LINKED" is cleared too.
    if ("not_linked".equalsIgnoreCase(accountHowlId)) {
      accountHowlId = "";
    }
    if (-1L == accountList) {
      accountList = 0L;
    }
    if ("no_id".equalsIgnoreCase(accountProvider)) {
      accountProvider = "";
    }
    if ("not_linked".equalsIgnoreCase(accountUserName)) {
      accountUserName = "";
    }
    
    ca.a response = request.a(this.accountName, this.accountSecret, accountHowlId, accountList, accountUserName, accountProvider);
    // Both checks are needed: a success status with a null user still takes the failure path, so
    // saveUser never receives null.
    if ((LoaderService.isSuccess(this.service, response.a())) && (response.a != null)) {
      LoaderService.saveUser(this.service, response.a);
      LoaderService.sendUserLoaded(this.service, LoaderService.createResultBundle(this.service, response), this.requestCode);
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
