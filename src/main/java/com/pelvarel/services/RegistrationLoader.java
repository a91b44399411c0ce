/*
 * Runnable that registers an email and password through a ca request, adding the stored uid and
 * linked-account values. On success it saves the user, account info and feature flags, and starts
 * PostService with USER_CREATED for a new user. It then replies with registration_from_wizard set.
 */
package com.pelvarel.services;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.ca;

import com.pelvarel.app.StitcherApp;

class RegistrationLoader
  implements Runnable
{
  final LoaderService service;
  final String email;
  final String password;
  final int requestCode;
  
  RegistrationLoader(LoaderService service, String email, String password, int requestCode) {
    this.service = service;
    this.email = email;
    this.password = password;
    this.requestCode = requestCode;
  }
  
  public void run() {
    ca request = new ca();
    String uid = LoaderService.getUserPreferences(service).getUid();
    String accountHowlId = LoaderService.getUserPreferences(service).getLinkedAccountId();
    long accountList = LoaderService.getUserPreferences(service).getLinkedAccountListId();
    String accountUserName = LoaderService.getUserPreferences(service).getLinkedAccountUserName();
    String accountProvider = LoaderService.getUserPreferences(service).getLinkedAccountProvider();
    // Same marker mapping as AccountLinkLoader: not_linked, -1 and no_id become empty or 0,
    // ignoring case, before the request.
    if ("not_linked".equalsIgnoreCase(accountHowlId)) {
      accountHowlId = "";
    }
    if (-1L == accountList) {
      accountList = 0L;
    }
    if ("not_linked".equalsIgnoreCase(accountUserName)) {
      accountUserName = "";
    }
    if ("no_id".equalsIgnoreCase(accountProvider)) {
      accountProvider = "";
    }
    // The uid is passed as read from preferences, without any marker mapping.
    ca.a response = request.a(this.email, this.password, 1, uid, accountHowlId, accountList, accountUserName, accountProvider);
    // A null user counts as failure even with a success status, so saveUser never receives null.
    if ((LoaderService.isSuccess(this.service, response.a())) && (response.a != null)) {
      LoaderService.saveUser(this.service, response.a);
      // Account info and feature flags from the response are stored only after the user is saved.
      LoaderService.getUserPreferences(this.service).setAccountInfo(response.j);
      LoaderService.getUserPreferences(this.service).setFeatureFlags(response.i);
      if (response.a.isNewUser()) {
        StitcherApp.launchService(new Intent(StitcherApp.getAppContext(), PostService.class).setAction("USER_CREATED"));
      }
      Bundle extras = LoaderService.createResultBundle(this.service, response);
      extras.putBoolean("registration_from_wizard", true);
      LoaderService.sendUserLoaded(this.service, extras, this.requestCode);
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
