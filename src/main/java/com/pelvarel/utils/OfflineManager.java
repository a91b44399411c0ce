package com.pelvarel.utils;

import android.content.Intent;
import android.support.v7.cr;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.AudioDownloader;
import com.pelvarel.services.DownloadService;
import com.pelvarel.services.PostService;

/**
 * Saves lists for offline listening and starts or stops the downloads of their episodes. A list is
 * named by its station id and list id (13/0 is listen-later; playlists use their type as the
 * station id). The episodes to fetch are chosen by DownloadService from the lists marked here.
 */
public class OfflineManager {

    private static final String TAG = OfflineManager.class.getSimpleName();

    /**
     * Starts the download of the list's offline episodes when the list is saved for offline
     * listening or force is set; with cancel, stops downloading for the list instead.
     */
    public static void updateOfflineEpisodes(long stationId, long listId, boolean cancel, boolean force) {
        final Intent intent = new Intent(StitcherApp.getAppContext(), DownloadService.class);
        if (cancel) {
            // DownloadService drops everything for station 0, and rebuilds its queue for any other
            intent.setAction("CANCEL_DOWNLOAD");
        } else if (force || PlaylistStore.getInstance().isOfflineEnabled(stationId, listId)) {
            intent.setAction("DOWNLOAD_EPISODES");
            intent.putExtra("listId", listId);
        } else {
            return;
        }
        intent.putExtra("stationId", stationId);

        if (AppConfig.DEBUG) StitcherLogger.d(TAG, intent.getAction() + " for " + stationId + "/" + listId);
        StitcherApp.launchService(intent);
    }

    /**
     * Marks the list as saved for offline listening or not, and tells the backend when that
     * changes. Turning it off stops its downloads.
     */
    public static void setListOffline(long stationId, long listId, boolean offline) {
        final PlaylistStore store = PlaylistStore.getInstance();
        if (store.isOfflineEnabled(stationId, listId) != offline) {
            store.setOfflineEnabled(stationId, listId, offline);

            final Intent post = new Intent(StitcherApp.getAppContext(), PostService.class);
            post.setAction(offline ? "CACHING_ENABLED" : "CACHING_DISABLED");
            post.putExtra("stationId", stationId);
            post.putExtra("listId", listId);
            StitcherApp.launchService(post);
        }

        if (!offline) {
            updateOfflineEpisodes(stationId, listId, true, false);
        }
    }

    /**
     * As {@link #setListOffline(long, long, boolean)}, then, for a list saved offline, starts
     * downloading its episodes (force: even if the store does not show it offline).
     */
    public static void setListOffline(long stationId, long listId, boolean offline, boolean force) {
        setListOffline(stationId, listId, offline);
        if (offline) {
            updateOfflineEpisodes(stationId, listId, false, force);
        }
    }

    public static void setPlaylistOffline(long type, long id, boolean offline) {
        setListOffline(type, id, offline);
    }

    public static void setPlaylistOffline(long type, long id, boolean offline, boolean force) {
        setListOffline(type, id, offline, force);
    }

    /** Fetches whatever the offline lists still lack. */
    public static void refreshOffline() {
        final Intent intent = new Intent(StitcherApp.getAppContext(), DownloadService.class);
        intent.setAction("DOWNLOAD_EPISODES");
        StitcherApp.launchService(intent);
    }

    /** Recounts the storage in use, so the storage choices show current figures. */
    public static void refreshStorageOptions() {
        cr.a().O();
    }
}
