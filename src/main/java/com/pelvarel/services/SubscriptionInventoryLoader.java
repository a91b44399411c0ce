/*
 * Runnable that checks the in-app billing inventory through the dn instance from dn.a() and
 * IabHelper callbacks. Setup finishes first, and only a non-null, non-failed setup result starts
 * the inventory query. The setup else branch and the query's finally block both call billing.b().
 * When the stored subscription state is ACTIVE, SEEN_SUBSCRIPTION_NOTICE is reset to false. In any
 * other state, each active monthly or annual purchase is passed to billing with a
 * PROMPT_FOR_AUTHENTICATION intent.
 */
package com.pelvarel.services;

import android.content.Intent;
import android.support.v7.dn;

import com.android.vending.utils.IabHelper;
import com.android.vending.utils.IabResult;
import com.android.vending.utils.Inventory;
import com.android.vending.utils.Purchase;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.utils.SortOptions;
import com.pelvarel.utils.StitcherLogger;

class SubscriptionInventoryLoader
  implements Runnable
{
  final LoaderService service;
  
  SubscriptionInventoryLoader(LoaderService service) {
    this.service = service;
  }
  
  public void run() {
    if (AppConfig.debug) {
      StitcherLogger.d(LoaderService.getTag(), "loadSubscriptionInventory().run()");
    }
    
    // billing is final so both anonymous listeners can reach it.
    final dn billing = dn.a();
    billing.a(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        if (AppConfig.debug) {
          StitcherLogger.d(LoaderService.getTag(), "loadSubscriptionInventory().onIabSetupFinished(): " + billing.a(result));
        }
        
        if ((result != null) && (!result.isFailure()))
          billing.a(new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
              try {
                if (AppConfig.debug) {
                  StitcherLogger.d(LoaderService.getTag(), "loadSubscriptionInventory().onQueryInventoryFinished(): " + billing.a(result) + " : inventory = " + inventory);
                }
                
                // A null result, a failed result or a missing inventory returns early, and the
                // finally block still calls billing.b().
                if (result == null)
                  return;
                if ((result.isFailure()) || (inventory == null)) {
                  return;
                }
                Purchase monthlySubscription = inventory.getPurchase(dn.a.a.a());
                // A purchase counts as active when it is present with purchase state 0 or 1; any
                // other state, or a missing purchase, is inactive.
                boolean monthlySubscriptionActive = (monthlySubscription != null) && ((monthlySubscription.getPurchaseState() == 0) || (monthlySubscription.getPurchaseState() == 1));
                Purchase annualSubscription = inventory.getPurchase(dn.a.c.a());
                boolean annualSubscriptionActive = (annualSubscription != null) && ((annualSubscription.getPurchaseState() == 0) || (annualSubscription.getPurchaseState() == 1));
                
                if (AppConfig.debug) {
                  StitcherLogger.d(LoaderService.getTag(), "loadSubscriptionInventory().onQueryInventoryFinished(): subscription state = " + LoaderService.getPreferences().getSubscriptionState() + " : has seen subscription notice = " + LoaderService.getPreferences().getBoolean("SEEN_SUBSCRIPTION_NOTICE") + " : monthly subscription active = " + monthlySubscriptionActive + " : annual subscription active = " + annualSubscriptionActive);
                }
                
                // The switch reads the stored state from LoaderService preferences, not from the
                // inventory, so the purchases matter only when that state is not ACTIVE.
                switch (LoaderService.getPreferences().getSubscriptionState()) {
                case ACTIVE:
                  LoaderService.getPreferences().putBoolean("SEEN_SUBSCRIPTION_NOTICE", false);
                  
                  break;
                default:
                  // One prompt intent with authSource AUTO_RENEW is shared by both calls, so when
                  // monthly and annual are both active it is passed twice.
                  Intent showAuthenticationPrompt = new Intent("PROMPT_FOR_AUTHENTICATION").putExtra("authSource", SortOptions.EntryPoint.AUTO_RENEW);
                  
                  if (monthlySubscriptionActive) {
                    billing.a(monthlySubscription, showAuthenticationPrompt);
                  }
                  
                  if (annualSubscriptionActive) {
                    billing.a(annualSubscription, showAuthenticationPrompt);
                  }
                  
                  break;
                }
              } finally {
                billing.b();
              }
            }
          });
        else
          billing.b();
      }
    });
  }
}
