package com.pelvarel.utils;

import com.pelvarel.api.classes.Episode;

import java.util.Collection;
import java.util.List;

/**
 * The listen-later list (station 13, list 0) as the editing screen sees it, kept in PlaylistStore.
 */
public class EpisodeStore
{
    private static final long STATION_ID = 13L;
    private static final long LIST_ID = 0L;

    private static EpisodeStore instance = null;

    public static synchronized EpisodeStore getInstance()
    {
        if (instance == null)
        {
            instance = new EpisodeStore();
        }
        return instance;
    }

    /**
     * @param sorted true for the list's stored sort order, false for the saved order
     */
    public Collection<Episode> getEpisodes(boolean sorted)
    {
        return PlaylistStore.getInstance().getStationEpisodes(STATION_ID, LIST_ID, sorted);
    }

    /**
     * Stores the given episodes, in this order, as the whole list.
     */
    public void setEpisodes(List<Episode> episodes)
    {
        PlaylistStore.getInstance().saveStationEpisodes(STATION_ID, LIST_ID, episodes, true, false);
    }

    public void setSortOrder(long stationId, long listId, SortUtils.Sort sort)
    {
        PlaylistStore.getInstance().setSortOrder(stationId, listId, sort.toSortOrder());
    }
}
