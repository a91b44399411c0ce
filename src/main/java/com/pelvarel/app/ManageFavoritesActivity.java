/*
 * Lets the user choose the favorite playlists for one podcast, found through PlaylistStore from
 * the "feedId" extra. ManageFavoritesFragment calls back into it to get the current playlists,
 * save, reload, and read the feed name and thumbnail. A local receiver, registered from onStart to
 * onStop, tells the fragment in manageFavoritesContainer to refresh when FAVORITE_STATIONS_LOADED
 * or RELOAD_FAVORITES_LIST arrives. Entering and leaving use the same slide animation when
 * cu.a().j() is true.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.cu;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.PlaylistStore;

import java.util.List;

public class ManageFavoritesActivity extends ActionBarHelper {
    private static final String favoritesLogTag =
        ManageFavoritesActivity.class.getSimpleName();

    private long feedId;
    private long episodeId;
    private String feedName;
    private String thumbnailUrl;
    private Podcast feed;
    private PlaylistStore favoritesManager;

    public List<Playlist> getFavorites() {
        // Uses the feed's effective id, not feedId from the intent, to ask PlaylistStore for its
        // playlists.
        return favoritesManager.getPlaylistsForPodcast(feed.getEffectiveId());
    }

    public void removeFavorite(String value) {
        // The name goes to loadNewFavoriteStation with 0L, the store is marked dirty, and the user
        // sees the favorites_saved toast.
        LoaderService.ProtocolLoader.loadNewFavoriteStation(value, 0L);
        favoritesManager.markDirty(1L, 0L);

        Toast.makeText(this, getString(R.string.favorites_saved), Toast.LENGTH_LONG).show();
    }

    public void saveFavorites(List<Long> favoriteIds) {
        // Passes the checked playlist ids to PlaylistStore together with the feed, the episode id
        // from the intent and the EDIT_FAVORITE_STATIONS action.
        favoritesManager.updateFavorites(favoriteIds, feed, episodeId,
                                         "EDIT_FAVORITE_STATIONS");
    }

    public void reloadFavorites() {
        LoaderService.ProtocolLoader.loadFavoriteStations(true);
    }

    public String getFeedName() {
        return feedName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    private StitcherBroadcastReceiver favoritesLoadedReceiver = new StitcherBroadcastReceiver("FavoriteStationsLoadedReceiver") {
        /**
         * Handles responses to broadcasts related to loading "favorite" user stations.
         */
        @Override
        public void onReceive(String action, Intent intent) {
            switch (action) {
                case "FAVORITE_STATIONS_LOADED":
                case "RELOAD_FAVORITES_LIST":
                    // Both actions refresh the fragment. If the container holds no fragment yet,
                    // the broadcast is ignored.
                    Fragment manageFavoritesFragment =
                        getSupportFragmentManager().findFragmentById(R.id.manageFavoritesContainer);

                    if (manageFavoritesFragment != null) {
                        ManageFavoritesFragment favoritesFragment =
                            ManageFavoritesFragment.class.cast(manageFavoritesFragment);

                        favoritesFragment.refreshFavorites();
                    }
                    break;
            }
        }

        /**
         * Registers a local receiver to receive updates when the "favorite" items change.
         */
        @Override
        public void registerLocalReceiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("FAVORITE_STATIONS_LOADED");
            intentFilter.addAction("RELOAD_FAVORITES_LIST");

            registerLocalReceiver(intentFilter);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The slide animation runs only on a fresh start and only when cu.a().j() is true; onPause
        // plays it again while finishing.
        if (savedInstanceState == null &&
            cu.a().j()) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }

        favoritesManager = PlaylistStore.getInstance();

        setContentView(R.layout.manage_favorites_activity);

        Intent activityIntent = getIntent();
        // Missing id extras default to 0L. If PlaylistStore finds no station for feedId, the
        // activity finishes.
        feedId = activityIntent.getLongExtra("feedId", 0L);
        feedName = activityIntent.getStringExtra("feedName");
        episodeId = activityIntent.getLongExtra("episodeId", 0L);
        thumbnailUrl = activityIntent.getStringExtra("thumbnailUrl");
        feed = favoritesManager.findStation(feedId);

        if (feed == null) {
            finish();
        }

        setTitle(R.string.title_manage_favorites);
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isFinishing() &&
            cu.a().j()) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart lets the fragment be refreshed while the screen is visible,
        // including the reload the fragment requests in its own onStart.
        favoritesLoadedReceiver.registerLocalReceiver();
    }

    @Override
    protected void onStop() {
        // The receiver is unregistered before super.onStop, mirroring its registration after
        // super.onStart.
        favoritesLoadedReceiver.unregisterLocalReceiver();
        super.onStop();
    }
}
