/*
 * Maps season rows to Season objects from the _id, season_number, name, description and published
 * columns, all resolved in the constructor, which throws if one is missing. toSeason reads the
 * current row, so the caller positions the cursor first, for example with moveToFirst and
 * moveToNext.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.Season;

class SeasonCursor extends BaseCursor
{
    protected int idColumn;
    protected int seasonNumberColumn;
    protected int nameColumn;
    protected int descriptionColumn;
    protected int publishedColumn;

    public SeasonCursor(Cursor wrapped)
    {
        super(wrapped);

        idColumn = wrapped.getColumnIndexOrThrow("_id");
        seasonNumberColumn = wrapped.getColumnIndexOrThrow("season_number");
        nameColumn = wrapped.getColumnIndexOrThrow("name");
        descriptionColumn = wrapped.getColumnIndexOrThrow("description");
        publishedColumn = wrapped.getColumnIndexOrThrow("published");
    }

    public Season toSeason()
    {
        return new Season(
            cursor.getLong(idColumn),
            cursor.getInt(seasonNumberColumn),
            cursor.getString(nameColumn),
            cursor.getString(descriptionColumn),
            cursor.getString(publishedColumn)
        );
    }
}
