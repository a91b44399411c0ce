/*
 * Runnable that sends a stage bloc id, device id, expiration date and source through a ca request.
 * When a user comes back, it saves the user and starts PostService with HOWL_USER_MIGRATED, and
 * also with USER_CREATED for a new user. A user-loaded reply then carries the result bundle plus a
 * fromHowl flag. Failures are sent as a DIALOG_MESSAGE instead of going to handleFailure.
 */
package com.pelvarel.services;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.ca;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherLogger;

import java.util.Date;

class HowlUserLoader
  implements Runnable
{
  final LoaderService service;
  final int stageBlocId;
  final String deviceId;
  final Date expirationDate;
  final String source;
  final int requestCode;

  HowlUserLoader(LoaderService service, int stageBlocId, String deviceId, Date expiration, String source, int requestCode) {
    this.service = service;
    this.stageBlocId = stageBlocId;
    this.deviceId = deviceId;
    this.expirationDate = expiration;
    this.source = source;
    this.requestCode = requestCode;
  }
  
  public void run() {
    if (AppConfig.debug) {
      StitcherLogger.i(LoaderService.getTag(), "loadHowlUser(): stageBlocId = " + this.stageBlocId + " : deviceId = " + this.deviceId + " : expirationDate = " + this.expirationDate + " : source = " + this.source);
    }
    
    ca request = new ca();
    ca.a response = request.a(this.stageBlocId, this.deviceId, this.expirationDate, this.source);
    if ((LoaderService.isSuccess(this.service, response.a())) && (response.a != null)) {
      LoaderService.saveUser(this.service, response.a);
      StitcherApp.launchService(new Intent(StitcherApp.getAppContext(), PostService.class).setAction("HOWL_USER_MIGRATED"));
      
      if (response.a.isNewUser()) {
        StitcherApp.launchService(new Intent(StitcherApp.getAppContext(), PostService.class).setAction("USER_CREATED"));
      }
      
      Bundle extras = LoaderService.createResultBundle(this.service, response);
      // fromHowl is read from preferences after saveUser, so it reflects the user just stored.
      extras.putBoolean("fromHowl", LoaderService.getUserPreferences(this.service).isHowlUser());
      
      LoaderService.sendUserLoaded(this.service, extras, this.requestCode);
    } else {
      Bundle extras = new Bundle();
      // The error text comes from response.b() and is sent with messageTypeError set to true.
      extras.putBoolean("messageTypeError", true);
      extras.putString("messageText", response.b());
      LoaderService.sendResult(this.service, requestCode, "DIALOG_MESSAGE", extras);
    }
  }
}
