/*
 * Dialog button handler that asks for authentication again by broadcasting
 * PROMPT_FOR_AUTHENTICATION with PlaylistStore's auth method and the RESUBSCRIBE entry point.
 * BaseActivity$2 receives that broadcast and opens the login or billing screen.
 */
package com.pelvarel.app;

import android.content.DialogInterface;

import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions.EntryPoint;

class BaseActivity$7 implements DialogInterface.OnClickListener {
	    final BaseActivity activity;

	    BaseActivity$7(BaseActivity owner) {
	        this.activity = owner;
	        return;
	    }

	    public void onClick(android.content.DialogInterface dialog, int which) {
	        PlaylistStore playlistStore = PlaylistStore.getInstance();
	        com.pelvarel.app.StitcherApp.broadcast(new android.content.Intent("PROMPT_FOR_AUTHENTICATION").putExtra("authMethod", (playlistStore.getAuthMethod().toString())).putExtra("authSource", EntryPoint.RESUBSCRIBE));
	        return;
	    }
}
