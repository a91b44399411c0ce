/*
 * Starts BluetoothService when a HAP_BIND broadcast arrives, copying the extras of the incoming
 * intent onto the service intent so the service receives the same values. Any other action is
 * ignored.
 */
package com.pelvarel.receivers;

import android.content.Intent;

import com.pelvarel.app.StitcherApp;
import com.pelvarel.automotive.BluetoothService;

public class AirbiquityHapBindReceiver extends StitcherBroadcastReceiver {
	private static final String TAG = AirbiquityHapBindReceiver.class.getSimpleName();

	public AirbiquityHapBindReceiver() {
		super(AirbiquityHapBindReceiver.class.getName());
	}

	@Override
	public void onReceive(final String action, final Intent intent) {
		switch (action) {
			case "HAP_BIND" : {
				StitcherApp.startServiceIntent(new Intent(StitcherApp.getAppContext(), BluetoothService.class).putExtras(intent.getExtras()));
				break;
			}
		}
	}
}
