/*
 * Shows the sharing preference toggles in a dialog-style activity with a back toolbar. onCreate
 * loads the share XML, binds the toggles and opens a linking overlay when cu.a().G() is false.
 * onPostCreate adds the toolbar above the list, and onStop closes any dialog the controller left
 * open.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.cu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.pelvarel.utils.SettingsPreferenceController;
import com.pelvarel.utils.StitcherLogger;

public class ShareSettings extends DialogActivity {
	private static final String TAG = ShareSettings.class.getSimpleName();
	
	private SettingsPreferenceController prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.prefs = new SettingsPreferenceController(this.getPreferenceManager(), "StitcherPrefs");
		this.addPreferencesFromResource(R.xml.share);
		this.prefs.bindShareToggles();
		// The shares go to Facebook: without a linked account, offer the link first.
		if (!cu.a().G()) {
			startActivity(new Intent(this, FacebookLinkingOverlayActivity.class));
		}
	}
	
	/**
	 * The home button closes the activity, the same as the toolbar's back button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Adds the toolbar to the list's great-grandparent view group, which depends on how the
	 * preference list is nested. Any failure, such as a different depth or a non-ViewGroup
	 * ancestor, is only logged, and the screen shows without the toolbar.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try {
			View listView = this.findViewById(android.R.id.list);
			ViewGroup content = ViewGroup.class.cast(listView.getParent().getParent().getParent());
			this.addBackToolbar(content, this.getString(R.string.shareSettingsLabel), new OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareSettings.this.finish();
				}
			});
		} catch (Exception e) {
			StitcherLogger.e(TAG, e);
		}
	}

	@Override
	protected void onStop() {
		this.prefs.dismissActiveDialog();
		super.onStop();
	}
}
