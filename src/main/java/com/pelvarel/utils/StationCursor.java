/*
 * Reads station rows into Station objects from eleven required columns. fillStation writes the
 * shared fields into an object the caller supplies and returns it, so a subclass can pass its own
 * Station subtype and add fields afterwards; toStation fills a plain new Station.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.Station;

class StationCursor extends BaseCursor
{
    protected int stationIdColumn;
    protected int stationLidColumn;
    protected int nameColumn;
    protected int descriptionColumn;
    protected int thumbnailColumn;
    protected int keywordsColumn;
    protected int explicitColumn;
    protected int sponsoredColumn;
    protected int synonymsColumn;
    protected int bannerColumn;
    protected int episodeStationColumn;

    public StationCursor(Cursor wrapped)
    {
        super(wrapped);

        stationIdColumn = wrapped.getColumnIndexOrThrow("station_id");
        stationLidColumn = wrapped.getColumnIndexOrThrow("station_lid");
        nameColumn = wrapped.getColumnIndexOrThrow("name");
        descriptionColumn = wrapped.getColumnIndexOrThrow("description");
        thumbnailColumn = wrapped.getColumnIndexOrThrow("thumbnail");
        keywordsColumn = wrapped.getColumnIndexOrThrow("keywords");
        explicitColumn = wrapped.getColumnIndexOrThrow("explicit");
        sponsoredColumn = wrapped.getColumnIndexOrThrow("sponsored");
        synonymsColumn = wrapped.getColumnIndexOrThrow("synonyms");
        bannerColumn = wrapped.getColumnIndexOrThrow("banner");
        episodeStationColumn = wrapped.getColumnIndexOrThrow("episodeStation");
    }

    /**
     * Returns the same object it was given, so a subclass can cast the result back to the type it
     * passed in.
     */
    public Station fillStation(Station result)
    {
        result.setStationId(cursor.getLong(stationIdColumn));
        result.setStationLid(cursor.getLong(stationLidColumn));
        result.setName(cursor.getString(nameColumn));
        result.setDescription(cursor.getString(descriptionColumn));
        result.setThumbnail(cursor.getString(thumbnailColumn));
        result.setKeywords(cursor.getString(keywordsColumn));
        // explicit, sponsored and episodeStation count as true only when the stored value is
        // exactly 1; 0, any other number or NULL give false.
        result.setExplicit(cursor.getInt(explicitColumn) == 1);
        result.setSponsored(cursor.getInt(sponsoredColumn) == 1);
        result.setSynonyms(cursor.getString(synonymsColumn));
        result.setBanner(cursor.getString(bannerColumn));
        result.setEpisodeStation(cursor.getInt(episodeStationColumn) == 1);
        return result;
    }

    public Station toStation()
    {
        return fillStation(new Station());
    }
}
