/*
 * Follows Bluetooth adapter state changes, starting BluetoothService and SYNCService when the
 * adapter turns on and stopping both when it turns off.
 */
package com.pelvarel.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.automotive.BluetoothService;
import com.pelvarel.automotive.SYNCService;
import com.pelvarel.utils.StitcherLogger;

public class AutomotiveBroadcastReceiver extends StitcherBroadcastReceiver {
	private static final String TAG = AutomotiveBroadcastReceiver.class.getSimpleName();

	public AutomotiveBroadcastReceiver() {
		super(AutomotiveBroadcastReceiver.class.getName());
	}

	@Override
	public void onReceive(final String action, final Intent intent) {
		// Any other action is ignored.
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// A missing state extra reads as ERROR, and the turning-on and turning-off states
			// match no case, so those broadcasts change nothing.
			switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
				case BluetoothAdapter.STATE_OFF : {
					if (AppConfig.DEBUG) {
						StitcherLogger.i(TAG, "Bluetooth is OFF");
					}
					
					// Stops in the reverse order of the start below: SYNCService first, then
					// BluetoothService.
					StitcherApp.stopServiceIntent(new Intent(StitcherApp.getAppContext(), SYNCService.class));
					StitcherApp.stopServiceIntent(new Intent(StitcherApp.getAppContext(), BluetoothService.class));
					break;
				}
				
				case BluetoothAdapter.STATE_ON : {
					if (AppConfig.DEBUG) {
						StitcherLogger.i(TAG, "Bluetooth is ON");
					}
					
					StitcherApp.startServiceIntent(new Intent(StitcherApp.getAppContext(), BluetoothService.class));
					StitcherApp.startServiceIntent(new Intent(StitcherApp.getAppContext(), SYNCService.class));
					break;
				}
			}
		}
	}
}
