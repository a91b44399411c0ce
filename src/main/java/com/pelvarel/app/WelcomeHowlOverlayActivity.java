/*
 * Welcome overlay screen that sets its own layout and returns the tracking name that the
 * OverlayActivity base declares.
 */
package com.pelvarel.app;

import android.os.Bundle;

public class WelcomeHowlOverlayActivity extends OverlayActivity {
	@SuppressWarnings("unused")
	private static final String TAG3 = WelcomeHowlOverlayActivity.class
			.getSimpleName();

	@Override
	public String getTrackingName() {
		return "SEEN_OVERLAY_WELCOME_HOWL";
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_howl_overlay);
	}
}
