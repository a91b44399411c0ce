/*
 * Hands each received intent to cr.a().b() once the app is ready; intents that arrive before then
 * are dropped.
 */
package com.pelvarel.receivers;

import android.content.Intent;
import android.support.v7.cr;

import com.pelvarel.app.StitcherApp;

public class PowerStatusReceiver extends StitcherBroadcastReceiver {

	public PowerStatusReceiver() {
		super(PowerStatusReceiver.class.getName());
	}

	@Override
	public void onReceive(final String action, final Intent intent) {
		if (StitcherApp.isAppReady()) {
			cr.a().b(intent);
		}
	}
}
