/*
 * Receives MAINTENANCE and NO_NETWORK broadcasts and hands each, with its intent, to a
 * BaseActivity static handler. Both are skipped while the activity is finishing or while c() on
 * cr.a() returns true.
 */
package com.pelvarel.app;

import android.support.v7.cr;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

class BaseActivity$5 extends StitcherBroadcastReceiver {
	    final BaseActivity activity;

	    BaseActivity$5(BaseActivity owner, String filter) {
	        super(filter);
	        this.activity = owner;
	        return;
	    }

	    public void onReceive(String filter, android.content.Intent intent) {
	        // This check uses isFinishing rather than isStopped, as the other receivers do, so a
	        // stopped but live activity still handles these two actions.
	        if ((!this.activity.isFinishing()) && (!cr.a().c())) {
	            int actionIndex = -1;
	            switch (filter) {
	                case "MAINTENANCE":
	                    actionIndex = 0;
	                    break;
	                case "NO_NETWORK":
	                    actionIndex = 1;
	                    break;
	                default:
	            }
	            switch (actionIndex) {
	                case 0:
	                    BaseActivity.onMaintenance(this.activity, intent);
	                    break;
	                case 1:
	                    BaseActivity.onNoNetwork(this.activity, intent);
	                    break;
	                default:
	            }
	        }
	        return;
	    }

	    @Override
	    public void registerLocalReceiver() {
	        android.content.IntentFilter filter = new android.content.IntentFilter();
	        // These two actions are the only ones the first switch maps.
	        filter.addAction("MAINTENANCE");
	        filter.addAction("NO_NETWORK");
	        this.registerLocalReceiver(filter);
	        return;
	    }
}
