/*
 * Runnable that runs a by request and writes its subscription fields to user preferences only when
 * the response's user id matches the stored one. Like SubscriptionLoader, it compares state and id
 * before and after the writes and broadcasts SUBSCRIPTION_UPDATED on a change. It then stops the
 * service for requestCode. A failure or a different user goes to handleFailure.
 */
package com.pelvarel.services;

import android.content.Intent;
import android.support.v7.by;
import android.text.TextUtils;

import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.SortOptions;

class SubscriptionUpdateLoader
  implements Runnable
{
  final LoaderService service;
  final int requestCode;
  
  SubscriptionUpdateLoader(LoaderService service, int requestCode) {
    this.service = service;
    this.requestCode = requestCode;
  }
  
  public void run() {
    by.a response = new by().b();
    
    // A successful response for another user id is handled like a failure, so its subscription
    // data is never written.
    if ((LoaderService.isSuccess(this.service, response.a())) && (response.a == LoaderService.getUserPreferences(this.service).getUserId())) {
      SortOptions.SubscriptionState subscriptionStateBefore = LoaderService.getUserPreferences(this.service).getSubscriptionState();
      String subscriptionIdBefore = LoaderService.getUserPreferences(this.service).getSubscriptionId();
      
      LoaderService.getUserPreferences(this.service).setSubscriptionInfo(response.b);
      LoaderService.getUserPreferences(this.service).setSubscriptionInfo(response.f);
      LoaderService.getUserPreferences(this.service).setSubscriptionExpiration(response.g);
      // A null source leaves the stored source as it was.
      if (response.h != null) {
        LoaderService.getUserPreferences(this.service).setSubscriptionSource(response.h);
      }
      
      SortOptions.SubscriptionState subscriptionStateAfter = LoaderService.getUserPreferences(this.service).getSubscriptionState();
      String subscriptionIdAfter = LoaderService.getUserPreferences(this.service).getSubscriptionId();
      
      if ((subscriptionStateBefore != subscriptionStateAfter) || (!TextUtils.equals(subscriptionIdBefore, subscriptionIdAfter))) {
        LoaderService.onSubscriptionChanged();
        StitcherApp.broadcast(new Intent("SUBSCRIPTION_UPDATED"));
      }
      
      this.service.stopSelf(this.requestCode);
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
