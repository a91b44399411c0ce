/*
 * General welcome overlay screen that sets its own layout and returns the tracking name that
 * OverlayActivity declares.
 */
package com.pelvarel.app;

import android.os.Bundle;

public class WelcomeOverlayActivity extends OverlayActivity {

	@SuppressWarnings("unused")
	private static final String TAG4 = WelcomeOverlayActivity.class
			.getSimpleName();

	@Override
	public String getTrackingName() {
		return "SEEN_OVERLAY_WELCOME";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_overlay);
	}
}
