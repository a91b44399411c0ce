/*
 * Local broadcast receiver owned by ActionBarHelper that forwards two actions to its owner: a
 * loaded road block and a media session change. registerLocalReceiver builds a filter for exactly
 * those two actions. onReceive maps the action name to an index before acting on the owner's
 * state.
 */
package com.pelvarel.app;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

class ActionBarHelper$1 extends StitcherBroadcastReceiver {
	    final ActionBarHelper activity;

	    ActionBarHelper$1(ActionBarHelper owner, String filter) {
	        super(filter);
	        this.activity = owner;
	        return;
	    }

	    public void onReceive(String filter, android.content.Intent intent) {
	        int actionIndex = -1;
	        switch (filter) {
	            case "road_block_was_loaded_successfully":
	                actionIndex = 0;
	                break;
	            case "MEDIA_SESSION_CHANGED":
	                actionIndex = 1;
	                break;
	            default:
	        }
	        switch (actionIndex) {
	            case 0:
	                this.activity.refreshRoadBlock();
	                return;
	            case 1:
	                ActionBarHelper.updateMediaSession(this.activity);
	                // After the media session update, the options menu is rebuilt only when no
	                // search item exists or its action view is collapsed, so an expanded search
	                // view is left untouched.
	                if ((this.activity.searchMenuItem == null) || (!this.activity.searchMenuItem.isActionViewExpanded())) {
	                    this.activity.searchView = null;
	                    this.activity.supportInvalidateOptionsMenu();
	                }
	            default:
	        }
	        return;
	    }

	    @Override
	    public void registerLocalReceiver() {
	        android.content.IntentFilter filter = new android.content.IntentFilter();
	        filter.addAction("road_block_was_loaded_successfully");
	        filter.addAction("MEDIA_SESSION_CHANGED");
	        this.registerLocalReceiver(filter);
	        return;
	    }
}
