/*
 * A preference screen that lists the favorite stations and the listen-later queue as checkboxes,
 * each marking a playlist for offline saving. onCreate binds the preferences. If PlaylistStore has
 * stations, it builds the list at once; if not, it registers stationsReceiver, asks LoaderService
 * to load favorites, and builds the list when FAVORITE_STATIONS_LOADED or RELOAD_FAVORITES_LIST
 * arrives without an error. Checking a box marks the playlist offline and, depending on
 * appSettings, starts the loader or shows the cellular_choice or no_connection dialog. Unchecking
 * only takes effect after the delete dialog is confirmed. Between onStart and onStop,
 * downloadReceiver refreshes the storage summary.
 */
package com.pelvarel.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v7.cr;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvarel.api.classes.Playlist;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.OfflineManager;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SettingsPreferenceController;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;

import java.util.List;

public class OfflineSettings extends DialogActivity {
    private static final String TAG = OfflineSettings.class.getSimpleName();


    /**
     * Holds the favorite playlists and the listen-later offline flag; it is assigned in onCreate.
     */
    private PlaylistStore stationStore = null;
    private cr appSettings = null;
    /**
     * Binds the preference widgets, updates the storage summary and owns any dialog it opens,
     * which onStop dismisses.
     */
    private SettingsPreferenceController preferencesHelper = null;

    /**
     * Holds the generated checkboxes; loadStations returns early while this is null.
     */
    private PreferenceCategory stationsCategory = null;

    /**
     * Registered only when the store is empty at onCreate; it rebuilds the list on either reload
     * action.
     */
    private final StitcherBroadcastReceiver stationsReceiver = new StitcherBroadcastReceiver("StationsReceiver") {
        @Override
        public void onReceive(String action, Intent intent) {
            switch (action) {
                case "FAVORITE_STATIONS_LOADED":
                case "RELOAD_FAVORITES_LIST":
                    // A missing EXTRA_ERROR reads as 0, so it counts as success; any nonzero value
                    // leaves the list unchanged.
                    if (intent.getIntExtra("EXTRA_ERROR", 0) == 0)
                        loadStations();
                    break;
            }
        }

        @Override
        public void registerLocalReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("FAVORITE_STATIONS_LOADED");
            filter.addAction("RELOAD_FAVORITES_LIST");
            registerLocalReceiver(filter);
        }
    };

    /**
     * Any of its three actions refreshes the summary from appSettings.P(); the action itself is
     * not checked.
     */
    private final StitcherBroadcastReceiver downloadReceiver = new StitcherBroadcastReceiver("DownloadReceiver") {
        @Override
        public void onReceive(String action, Intent intent) {
            preferencesHelper.updateStorageSummary(appSettings.P());
        }

        @Override
        public void registerLocalReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("STORAGE_UPDATED");
            filter.addAction("DOWNLOAD_UPDATED");
            filter.addAction("DOWNLOAD_SUCCEEDED");
            registerLocalReceiver(filter);
        }
    };

    /**
     * Keys are either "fromListenLater" or a list id that must parse as an int, or parseInt
     * throws.
     */
    private Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // The cast holds because this listener is only attached to CheckBoxPreference items,
            // in loadStations and in the reattach calls below.
            final CheckBoxPreference checkBox = (CheckBoxPreference) preference;
            final boolean isListenLater = "fromListenLater".equals(preference.getKey());
            // playlist type: 13 for the listen-later queue, 1 for a station
            final long type = isListenLater ? 13L : 1L;
            // The listen-later entry uses id 0, which matches the isOfflineEnabled(13L, 0L) lookup
            // in loadStations; a station key "42" gives id 42.
            final long id = isListenLater ? 0 : Integer.parseInt(preference.getKey());

            // The checkbox toggles before the click listener runs, so isChecked is the state the
            // user just chose.
            if (checkBox.isChecked()) {
                // The offline mark is recorded before the checks below and whatever they decide.
                OfflineManager.setPlaylistOffline(type, id, true);

                // If e() is false, only the mark is set. Otherwise N() is checked first, then M(),
                // to choose between starting the loader, the cellular_choice dialog and the
                // no_connection dialog.
                if (appSettings.e()) {
                    if (appSettings.N()) {
                        preferencesHelper.setLoaderActive(true);
                    } else if (appSettings.M()) {
                        final AlertDialog.Builder builder =
                                new AlertDialog.Builder(new ContextThemeWrapper(OfflineSettings.this, R.style.ActivityDialog));

                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setTitle(R.string.cellular_choice_title);
                        builder.setMessage(R.string.cellular_choice_msg);
                        builder.setPositiveButton(R.string.cellular_choice_download_anyway,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        appSettings.a(true);

                                        // The listen-later queue is marked again with an extra
                                        // false argument, while a station gets its episodes cached
                                        // directly by its id.
                                        if (type == 13L) {
                                            OfflineManager.setPlaylistOffline(type, 0, true, false);
                                        } else {
                                            LoaderService.ProtocolLoader.cacheEpisodesForList(id);
                                        }
                                    }
                                });
                        // Cancel only closes the dialog; the playlist keeps the offline mark set
                        // above.
                        builder.setNegativeButton(R.string.cellular_choice_cancel, null);
                        builder.show();
                    } else {
                        final AlertDialog.Builder builder =
                                new AlertDialog.Builder(new ContextThemeWrapper(OfflineSettings.this, R.style.ActivityDialog));

                        builder.setIcon(R.drawable.ic_stat_notify_download);
                        builder.setTitle(R.string.no_connection_title);
                        builder.setMessage(R.string.no_connection_msg);
                        builder.setNeutralButton(R.string.player_general_ok, null);
                        builder.show();
                    }
                }
            } else {
                // The uncheck is undone at once: the listener is detached while the box is set
                // back to checked and then reattached. Only the OK button below really unchecks
                // it.
                checkBox.setOnPreferenceClickListener(null);
                checkBox.setChecked(true);
                checkBox.setOnPreferenceClickListener(preferenceClickListener);

                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(new ContextThemeWrapper(OfflineSettings.this, R.style.ActivityDialog));

                builder.setIcon(R.drawable.ic_stat_notify_download);
                builder.setTitle(R.string.delete_offline_saves_title);
                builder.setMessage(R.string.delete_offline_saves_msg);
                builder.setPositiveButton(R.string.player_general_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                checkBox.setOnPreferenceClickListener(null);
                                checkBox.setChecked(false);
                                checkBox.setOnPreferenceClickListener(preferenceClickListener);

                                // The offline mark is cleared only here; choosing general_no
                                // leaves the box checked and the playlist offline.
                                OfflineManager.setPlaylistOffline(type, id, false);
                            }
                        });
                builder.setNegativeButton(R.string.general_no, null);
                builder.show();
            }

            // Returning true marks the click as handled.
            return true;
        }
    };

    /**
     * Rebuilds the checkbox list. Entries made earlier, recognised by carrying
     * preferenceClickListener, are removed; preferences from the XML resource stay. Then one box
     * is added per playlist in store order, followed by the listen-later box. For example, three
     * playlists get orders 1, 2 and 3, and listen-later gets 4.
     */
    public void loadStations() {
        if (stationsCategory == null) {
            return;
        }

        int n = 1;
        final List<Playlist> playlists = stationStore.getPlaylists();

        // The loop runs backwards so that removing an entry does not shift the indexes still to be
        // visited.
        for (int i = stationsCategory.getPreferenceCount() - 1; i >= 0; i--) {
            final Preference existing = stationsCategory.getPreference(i);
            if (existing.getOnPreferenceClickListener() == preferenceClickListener) {
                stationsCategory.removePreference(existing);
            }
        }

        for (Playlist playlist : playlists) {
            final CheckBoxPreference checkBox = new CheckBoxPreference(this);

            // The key is the playlist id as text, which the click listener turns back into a
            // number with Integer.parseInt.
            checkBox.setKey(String.valueOf(playlist.getPlaylistId()));
            checkBox.setTitle(UrlUtils.fromHtmlString(playlist.getName()).toString());
            checkBox.setOrder(n);
            checkBox.setOnPreferenceClickListener(preferenceClickListener);

            stationsCategory.addPreference(checkBox);

            // setChecked comes after addPreference, so the playlist's state is the last value
            // applied, after anything that attaching the preference may set.
            checkBox.setChecked(playlist.isSelected());

            n += 1;
        }

        final CheckBoxPreference checkBox = new CheckBoxPreference(this);

        checkBox.setKey("fromListenLater");
        checkBox.setTitle(getString(R.string.listen_later_header));
        checkBox.setOrder(n);
        checkBox.setOnPreferenceClickListener(preferenceClickListener);

        stationsCategory.addPreference(checkBox);

        // This box takes its state from the store's offline flag for type 13 and id 0, not from a
        // playlist.
        checkBox.setChecked(stationStore.isOfflineEnabled(13L, 0L));
    }

    public void onClick_RemoveFiles(View view) {
        // -2L is passed to the summary before H() runs; later storage broadcasts replace it
        // through downloadReceiver.
        preferencesHelper.updateStorageSummary(-2L);
        appSettings.H();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stationStore = PlaylistStore.getInstance();
        appSettings = cr.a();

        preferencesHelper = new SettingsPreferenceController(getPreferenceManager(), "StitcherPrefs");

        // The XML is added before the calls below, which work on the preferences it creates.
        addPreferencesFromResource(R.xml.preferences_offlinestations);

        stationsCategory = preferencesHelper.getAccountSection();

        preferencesHelper.setNoOpClick();
        preferencesHelper.bindSwitchPreference();
        preferencesHelper.bindSecondSwitch();
        preferencesHelper.bindStorageList();

        // With an empty store, the list is filled later by stationsReceiver once loading finishes;
        // otherwise the receiver is unregistered and the list is built now.
        if (stationStore.getStationCount() == 0L) {
            stationsReceiver.registerLocalReceiver();
            LoaderService.ProtocolLoader.loadFavoriteStations(true);
        } else {
            stationsReceiver.unregisterLocalReceiver();
            loadStations();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button pops the fragment back stack; an exception is only logged, and
                // the item counts as handled either way.
                try {
                    FragmentManager fragManager = getFragmentManager();
                    fragManager.popBackStack();
                } catch (Exception exc) {
                    StitcherLogger.e(TAG, exc);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            View listView = findViewById(android.R.id.list);
            // Goes up three parents from the list view to find the container for the back toolbar,
            // so it depends on the nesting of the preference layout; a failure here is only
            // logged.
            ViewGroup vg = (ViewGroup) listView.getParent().getParent().getParent();
            addBackToolbar(vg, getString(R.string.settings_offline_playlist), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception exc) {
            StitcherLogger.e(TAG, exc);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        appSettings.O();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so storage and download updates arrive only
        // while the screen is started.
        downloadReceiver.registerLocalReceiver();
    }

    @Override
    protected void onStop() {
        downloadReceiver.unregisterLocalReceiver();
        // stationsReceiver is unregistered here whether or not onCreate registered it; only
        // onCreate registers it again.
        stationsReceiver.unregisterLocalReceiver();
        // Closes any open helper dialog so it does not stay after the screen has stopped.
        preferencesHelper.dismissActiveDialog();
        super.onStop();
    }

    public void refresh(View view) {
        // The list itself is rebuilt only if a reload broadcast reaches stationsReceiver while it
        // is registered.
        LoaderService.ProtocolLoader.refreshAllContent();

        Toast.makeText(this, R.string.refreshing, Toast.LENGTH_LONG).show();
    }
}
