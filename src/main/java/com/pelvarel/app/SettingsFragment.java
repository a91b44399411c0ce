/*
 * Hosts the settings preference screen inside a LaunchContainer activity, delegating the building
 * and binding of each preference section to SettingsPreferenceController. onCreate loads the prefs
 * XML and binds the sections, and onResume rebinds topics and subscriptions. A local receiver,
 * live between onStart and onStop, rebinds topics when station 7 loads and rebuilds the whole
 * screen on network changes.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.cr;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvarel.receivers.AutoRefreshReceiver;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.SettingsPreferenceController;
import com.pelvarel.utils.StitcherLogger;

public class SettingsFragment extends PreferenceFragment {
	private static final String TAG = SettingsFragment.class.getSimpleName();
	
	private LaunchContainer launcher = null;
	private SettingsPreferenceController prefs = null;
	
	public static SettingsFragment newInstance(Bundle args) {
		SettingsFragment frag = new SettingsFragment();
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Swaps a fresh, argument-less instance into contentFrame under its class name. Any failure of
	 * the transaction is logged, not thrown.
	 */
	public void reloadFragment() {
		try {
			SettingsFragment show = new SettingsFragment();
			getFragmentManager().beginTransaction().replace(R.id.contentFrame, show, show.getClass().getName()).commit();
		} catch (Exception e) {
			StitcherLogger.e(TAG, e);
		}
	}
	
	/**
	 * Does nothing before onCreate has created the controller.
	 */
	public void selectStation(long stationId) {
		if(this.prefs != null) {
			this.prefs.updateStorageSummary(stationId);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a LaunchContainer, or this cast throws.
		this.launcher = LaunchContainer.class.cast(this.getActivity());
		this.setHasOptionsMenu(true);
		this.prefs = new SettingsPreferenceController(this.getPreferenceManager(), "StitcherPrefs");
		// Every controller call below comes after the XML is added, so each one runs with the
		// preference tree already loaded.
		this.addPreferencesFromResource(R.xml.prefs);
		this.prefs.refreshAbout();
		this.prefs.initSharingSection();
		this.prefs.refreshAboutRow();
		this.prefs.updateSignInLayout();
		this.prefs.bindShareToggles();
		this.prefs.initAccountSection();
		this.prefs.bindPushSettings();
		this.prefs.bindAccountInfo();
		this.prefs.bindBuildVersion();
		this.prefs.bindLogout();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.setBackgroundColor(view.getResources().getColor(R.color.settings_background));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));
		this.prefs.bindTopicsList();
		this.prefs.initSubscriptionSection();
		this.launcher.setTitle(R.string.settingsLabel);
		this.launcher.refreshActionBar();
	}

	private final StitcherBroadcastReceiver networkReceiver = new StitcherBroadcastReceiver("NetworkReceiver") {
		public void onReceive(String action, Intent intent) {
			switch(action) {
				case "STATION_LOADED":
					long stationId = intent.getLongExtra("stationId", 0L);
					// Only station 7 triggers a topics rebind; other stations are ignored.
					if(stationId == 7L) {
						SettingsFragment.this.prefs.bindTopicsList();
					}
					break;
				default:
					// network state changed: rebuild the settings screen
					SettingsFragment.this.reloadFragment();
					break;
			}
		}

		@Override
		public void registerLocalReceiver() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("NETWORK_CONNECTED");
			filter.addAction("NETWORK_DISCONNECTED");
			filter.addAction("STATION_LOADED");
			this.registerLocalReceiver(filter);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		this.networkReceiver.registerLocalReceiver();
		this.launcher.setSelectedSection(5);
		if(cr.a().d()) {
			LoaderService.ProtocolLoader.refreshAccount();
		}
	}

	/**
	 * Any open controller dialog is closed before super.onStop. The receiver is unregistered after
	 * it, and auto-refresh is re-checked with false each time the screen stops.
	 */
	@Override
	public void onStop() {
		this.prefs.dismissActiveDialog();
		super.onStop();
		this.networkReceiver.unregisterLocalReceiver();
		AutoRefreshReceiver.ensureAutoRefresh(false);
	}
}
