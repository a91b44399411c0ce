package com.pelvarel.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of related ids. 0 means unset, and the collect methods never return it.
 */
class IdRecord
{
    long id = 0;
    long parentId = 0;
    long childId = 0;
    long feedId = 0;
    long stationId = 0;

    public IdRecord(long id, long parentId, long childId, long feedId, long stationId)
    {
        this.id = id;
        this.parentId = parentId;
        this.childId = childId;
        this.feedId = feedId;
        this.stationId = stationId;
    }

    /**
     * collectFeedIds - pull unique things from list
     * @param ids - list of structures containing IDs of various types
     * @return - a list of unique feed IDs
     */
    public static List<Long> collectFeedIds(List<IdRecord> ids)
    {
        // Keeps first-seen order. The contains() check makes each collect quadratic in list
        // length.
        ArrayList<Long> result = new ArrayList<>(ids.size());
        for(IdRecord id : ids)
        {
            if (id.feedId != 0 && !result.contains(id.feedId))
                result.add(id.feedId);
        }
        result.trimToSize();
        return result;
    }

    /**
     * collectChildIds - pull unique things from list
     * @param ids - list of structures containing IDs of various types
     * @param parentId - a parentId to filter on
     * @return - a list of unique child IDs
     */
    public static List<Long> collectChildIds(List<IdRecord> ids, long parentId)
    {
        ArrayList<Long> result = new ArrayList<>(ids.size());
        for(IdRecord id : ids)
        {
            // Only records whose parentId equals the given non-zero parentId count, so passing 0
            // always yields an empty list.
            if (id.parentId != 0 && id.childId != 0 && id.parentId == parentId && !result.contains(id.childId))
                result.add(id.childId);
        }
        result.trimToSize();
        return result;
    }

    /**
     * collectStationIds - pull unique things from list
     * @param ids - list of structures containing IDs of various types
     * @return - a list of unique station IDs
     */
    public static List<Long> collectStationIds(List<IdRecord> ids)
    {
        ArrayList<Long> result = new ArrayList<>(ids.size());
        for(IdRecord id : ids)
        {
            if (id.stationId != 0 && !result.contains(id.stationId))
                result.add(id.stationId);
        }
        result.trimToSize();
        return result;
    }
}
