/*
 * Receives a broadcast carrying a "referrer" string extra, passes that string to cu.a().a, reads
 * the device's Settings.Secure.ANDROID_ID value, and starts PostService with the INSTALL_APP
 * action through StitcherApp.startAppService.
 */
package com.pelvarel.receivers;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.cu;

import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PostService;

public class ReferralReceiver extends StitcherBroadcastReceiver {
	private static final String TAG = ReferralReceiver.class.getSimpleName();

	public static final String REFERRER = "REFERRER";
	public static final String ANDROID_ID = "ANDROID_ID";
	
	public ReferralReceiver() { super(ReferralReceiver.class.getName()); }

	@Override
	public void onReceive(String action, Intent intent) {
		final String referrer = intent.getStringExtra("referrer");
		cu.a().a(referrer);
		
		ContentResolver cr = StitcherApp.getAppContext().getContentResolver();
		String androidId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);

		// hand the install referrer and the device id to the post service
		Intent si = new Intent(StitcherApp.getAppContext(), PostService.class);
		si.setAction("INSTALL_APP");
		// Incoming extras are copied first, so the REFERRER and ANDROID_ID values put after them
		// win if any key clashes.
		si.putExtras(intent.getExtras());
		si.putExtra(REFERRER, referrer);
		si.putExtra(ANDROID_ID, androidId);

		StitcherApp.startAppService(si);
	}

}
