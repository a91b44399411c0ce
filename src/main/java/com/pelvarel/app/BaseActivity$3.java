/*
 * Forwards power-save mode changes and the three network broadcasts to the owning activity's
 * onNetworkChanged. Unlike the other BaseActivity receivers, it has no stopped or finishing check,
 * so the owner is notified whenever the receiver is registered.
 */
package com.pelvarel.app;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

class BaseActivity$3 extends StitcherBroadcastReceiver {
	    final BaseActivity activity;

	    BaseActivity$3(BaseActivity owner, String filter) {
	        super(filter);
	        this.activity = owner;
	        return;
	    }

	    public void onReceive(String filter, android.content.Intent intent) {
	        int actionIndex = -1;
	        switch (filter) {
	            case "android.os.action.POWER_SAVE_MODE_CHANGED":
	                actionIndex = 0;
	                break;
	            case "NETWORK_CHANGED":
	                actionIndex = 1;
	                break;
	            case "NETWORK_CONNECTED":
	                actionIndex = 2;
	                break;
	            case "NETWORK_DISCONNECTED":
	                actionIndex = 3;
	                break;
	            default:
	        }
	        switch (actionIndex) {
	            case 0:
	            case 1:
	            case 2:
	            case 3:
	                // All four matched actions reach this one call and then fall into default's
	                // return; an unmatched action goes straight to the return.
	                this.activity.onNetworkChanged();
	            default:
	                return;
	        }
	    }

	    @Override
	    public void registerLocalReceiver() {
	        android.content.IntentFilter filter = new android.content.IntentFilter();
	        // The platform power-save action is registered through the same local receiver path as
	        // the app's own network actions.
	        filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
	        filter.addAction("NETWORK_CHANGED");
	        filter.addAction("NETWORK_CONNECTED");
	        filter.addAction("NETWORK_DISCONNECTED");
	        this.registerLocalReceiver(filter);
	        return;
	    }
}
