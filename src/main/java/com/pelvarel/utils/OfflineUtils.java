package com.pelvarel.utils;

/**
 * The names the episode-list screens use for {@link OfflineManager}.
 */
public class OfflineUtils {

    public static void setAvailableOffline(long stationId, long listId, boolean offline) {
        OfflineManager.setListOffline(stationId, listId, offline);
    }

    public static void update() {
        OfflineManager.refreshOffline();
    }
}
