package com.pelvarel.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PostService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Edits the Listen Later list (station 13, list 0): the list is kept in EpisodeStore, each change
 * is sent to the backend (PostService LISTEN_LATER_EDITED with the whole list) and announced with
 * ADDED_LISTEN_LATER_EPISODE or REMOVED_LISTEN_LATER_EPISODE ("episodeId").
 */
public class ListenLaterUtils {
    private static final long STATION_ID = 13L;
    private static final long LIST_ID = 0L;

    private ListenLaterUtils() {}

    /** The episodes in list order. */
    public static synchronized List<Episode> getEpisodes() {
        return new ArrayList<Episode>(EpisodeStore.getInstance().getEpisodes(false));
    }

    public static synchronized boolean contains(long episodeId) {
        return Episode.indexOf(Long.valueOf(episodeId), getEpisodes()) >= 0;
    }

    /** Adds the episode at the end of the list; an episode already there stays where it is. */
    public static synchronized void add(Episode episode) {
        List<Episode> episodes = getEpisodes();
        if (episode == null || Episode.indexOf(episode, episodes) >= 0) {
            return;
        }
        episodes.add(episode);
        save(episodes);
        post(episodes);
        announce("ADDED_LISTEN_LATER_EPISODE", episode.getId());
    }

    public static synchronized void remove(Episode episode) {
        if (episode == null) {
            return;
        }
        List<Long> ids = new ArrayList<Long>();
        ids.add(Long.valueOf(episode.getId()));
        if (drop(ids)) {
            post(getEpisodes());
        }
    }

    /**
     * Takes the episodes out of the list without telling the backend; the editor sends the list it
     * saves afterwards.
     */
    public static synchronized void removeAll(List<Long> episodeIds) {
        drop(episodeIds);
    }

    public static synchronized void clear() {
        List<Episode> episodes = getEpisodes();
        save(new ArrayList<Episode>());
        post(new ArrayList<Episode>());
        for (Episode episode : episodes) {
            announce("REMOVED_LISTEN_LATER_EPISODE", episode.getId());
        }
    }

    /** Removes the ids from the stored list; whether any was there. */
    private static boolean drop(List<Long> episodeIds) {
        if (episodeIds == null || episodeIds.isEmpty()) {
            return false;
        }
        List<Episode> episodes = getEpisodes();
        List<Long> removed = new ArrayList<Long>();
        for (Iterator<Episode> it = episodes.iterator(); it.hasNext();) {
            Episode episode = it.next();
            if (episodeIds.contains(Long.valueOf(episode.getId()))) {
                it.remove();
                removed.add(Long.valueOf(episode.getId()));
            }
        }
        if (removed.isEmpty()) {
            return false;
        }
        save(episodes);
        for (Long id : removed) {
            announce("REMOVED_LISTEN_LATER_EPISODE", id.longValue());
        }
        return true;
    }

    private static void save(List<Episode> episodes) {
        EpisodeStore.getInstance().setEpisodes(episodes);
    }

    /** The whole list as the backend takes it: episode ids joined with "_", or "empty". */
    private static void post(List<Episode> episodes) {
        List<String> ids = new ArrayList<String>();
        for (Episode episode : episodes) {
            ids.add(String.valueOf(episode.getId()));
        }
        Intent intent = new Intent(StitcherApp.getAppContext(), PostService.class);
        intent.setAction("LISTEN_LATER_EDITED");
        intent.putExtra("stationId", STATION_ID);
        intent.putExtra("listId", LIST_ID);
        intent.putExtra("episodeList", ids.isEmpty() ? "empty" : TextUtils.join("_", ids));
        StitcherApp.launchService(intent);
    }

    private static void announce(String action, long episodeId) {
        StitcherApp.broadcast(new Intent(action).putExtra("episodeId", episodeId));
    }
}
