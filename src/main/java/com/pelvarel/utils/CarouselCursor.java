/*
 * Turns the current cursor row into a JSONObject by parsing the data column as JSON and adding the
 * carousel and station IDs as long fields. The constructor resolves the three column indexes once
 * and throws if one is missing.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import org.json.JSONObject;

class CarouselCursor extends BaseCursor
{
    protected int stationIdColumn;
    protected int carouselIdColumn;
    protected int dataColumn;

    public CarouselCursor(Cursor wrapped)
    {
        super(wrapped);

        stationIdColumn = wrapped.getColumnIndexOrThrow("station_id");
        carouselIdColumn = wrapped.getColumnIndexOrThrow("carousel_id");
        dataColumn = wrapped.getColumnIndexOrThrow("data");
    }

    public JSONObject toJson()
    {
        JSONObject result;
        // If data is null or not valid JSON, the error is logged and an empty object is used, so
        // the two IDs are still added.
        try
        {
            result = new JSONObject(cursor.getString(dataColumn));
        }
        catch(Exception e)
        {
            StitcherLogger.e(PlaylistStore.getTag(), e);
            result = new JSONObject();
        }

        try
        {
            result.put("carouselId", (long)cursor.getLong(carouselIdColumn));
        }
        catch(Exception e)
        {
            StitcherLogger.e(PlaylistStore.getTag(), e);
        }

        try
        {
            result.put("stationId", (long)cursor.getLong(stationIdColumn));
        }
        catch(Exception e)
        {
            StitcherLogger.e(PlaylistStore.getTag(), e);
        }

        return result;
    }
}
