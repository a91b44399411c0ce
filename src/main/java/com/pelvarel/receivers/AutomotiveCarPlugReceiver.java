/*
 * Logs the car connection's connect and disconnect broadcasts, and any unexpected action, in debug
 * builds only.
 */
package com.pelvarel.receivers;

import android.content.Intent;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.utils.StitcherLogger;

public class AutomotiveCarPlugReceiver extends StitcherBroadcastReceiver {
	private static final String TAG = AutomotiveCarPlugReceiver.class.getSimpleName();
	
	public AutomotiveCarPlugReceiver() {
		super(AutomotiveCarPlugReceiver.class.getName());
	}

	@Override
	public void onReceive(final String action, final Intent intent) {
		switch (action) {
			// Each case only writes a debug log, so in release builds this receiver takes no
			// action for any broadcast.
			case "com.google.android.gms.car.CONNECTED" : {
				if (AppConfig.DEBUG) {
					StitcherLogger.i(TAG, "Device is connected to Android Auto");
				}
				break;
			}
			
			case "com.google.android.gms.car.DISCONNECTED" : {
				if (AppConfig.DEBUG) {
					StitcherLogger.i(TAG, "Device is disconnected from Android Auto");
				}
				break;
			}
			
			default : {
				if (AppConfig.DEBUG) {
					StitcherLogger.i(TAG, "Received unexpected broadcast intent. Intent action = " + action);
				}
			}
		}
	}
}
