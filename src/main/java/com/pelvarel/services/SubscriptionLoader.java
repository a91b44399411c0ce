/*
 * Runnable that chains two requests: a bu request whose result is saved as user state, then a ca
 * request whose user is saved. Subscription state and id are read before and after saveUser to
 * detect a change, which triggers onSubscriptionChanged and a SUBSCRIPTION_UPDATED broadcast. A
 * state other than ACTIVE afterwards also calls onSubscriptionInactive. Either failed request goes
 * to handleFailure and ends the chain there.
 */
package com.pelvarel.services;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.bu;
import android.support.v7.ca;
import android.text.TextUtils;

import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.SortOptions;

class SubscriptionLoader
  implements Runnable
{
  final LoaderService service;
  final boolean fromRetry;
  final int requestCode;
  
  SubscriptionLoader(LoaderService service, boolean fromRetry, int requestCode) {
    this.service = service;
    this.fromRetry = fromRetry;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bu.a request = new bu().b();
    
    if (LoaderService.isSuccess(this.service, request.a())) {
      LoaderService.saveUserState(this.service, request);
      ca.a response = new ca().a(true);
      
      if (LoaderService.isSuccess(this.service, response.a())) {
        // These values are read before saveUser, so the comparison below covers whatever saveUser
        // changes. The same state with a different id still counts as a change.
        SortOptions.SubscriptionState subscriptionStateBefore = LoaderService.getUserPreferences(this.service).getSubscriptionState();
        String subscriptionIdBefore = LoaderService.getUserPreferences(this.service).getSubscriptionId();
        
        LoaderService.saveUser(this.service, response.a);
        
        SortOptions.SubscriptionState subscriptionStateAfter = LoaderService.getUserPreferences(this.service).getSubscriptionState();
        String subscriptionIdAfter = LoaderService.getUserPreferences(this.service).getSubscriptionId();
        
        LoaderService.getAppState(this.service).onUserRefreshed();
        
        LoaderService.getUserPreferences(this.service).setFeatureFlags(response.i);
        LoaderService.getAdManager(this.service).setRoadblockData(response.k);
        
        Bundle extras = new Bundle();
        extras.putBoolean("FROM_RETRY", this.fromRetry);
        // The user-loaded reply goes out before the change broadcast and the inactive check.
        LoaderService.sendUserLoaded(this.service, extras, this.requestCode);
        
        // TextUtils.equals treats two nulls as equal, so a missing id both before and after counts
        // as no change.
        if ((subscriptionStateBefore != subscriptionStateAfter) || (!TextUtils.equals(subscriptionIdBefore, subscriptionIdAfter))) {
          LoaderService.onSubscriptionChanged();
          StitcherApp.broadcast(new Intent("SUBSCRIPTION_UPDATED"));
        }
        
        switch (LoaderService.getUserPreferences(this.service).getSubscriptionState()) {
        case ACTIVE:
          break;
        default:
          LoaderService.onSubscriptionInactive(this.service);
        }
      } else {
        LoaderService.handleFailure(this.service, response, this.requestCode);
      }
    } else {
      LoaderService.handleFailure(this.service, request, this.requestCode);
    }
  }
}
