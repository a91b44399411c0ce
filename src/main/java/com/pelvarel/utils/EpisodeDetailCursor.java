/*
 * Extends the episode cursor with five optional columns, feed_id_real, feed_name, favorite,
 * skippable and liveUrl, each resolved to -1 when the query lacks it and then skipped. Both
 * converters start from the base result and add only the columns present, so one class serves
 * queries with or without them.
 */
package com.pelvarel.utils;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvarel.api.classes.Episode;

class EpisodeDetailCursor extends EpisodeCursor
{
    private int feedIdColumn2;
    private int feedNameColumn;
    private int favoriteColumn;
    private int skippableColumn;
    private int liveUrlColumn;

    public EpisodeDetailCursor(Cursor wrapped)
    {
        super(wrapped);

        feedIdColumn2 = wrapped.getColumnIndex("feed_id_real");
        feedNameColumn = wrapped.getColumnIndex("feed_name");
        favoriteColumn = wrapped.getColumnIndex("favorite");
        skippableColumn = wrapped.getColumnIndex("skippable");
        liveUrlColumn = wrapped.getColumnIndex("liveUrl");
    }

    @Override
    public Episode toEpisode()
    {
        Episode result = super.toEpisode();
        if (feedIdColumn2 >= 0)
        {
            // feed_id_real sets the override feed id, feed_name the sort title, favorite the
            // flagged state, skippable the visibility and liveUrl the error string.
            result.setOverrideFeedId(cursor.getLong(feedIdColumn2));
        }
        if (feedNameColumn >= 0)
        {
            result.setSortTitle(cursor.getString(feedNameColumn));
        }
        if (favoriteColumn >= 0)
        {
            result.setFlagged(cursor.getInt(favoriteColumn) == 1);
        }
        if (skippableColumn >= 0)
        {
            result.setVisible(cursor.getInt(skippableColumn) == 1);
        }
        if (liveUrlColumn >= 0)
        {
            result.setError(cursor.getString(liveUrlColumn));
        }
        return result;
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues result = super.toContentValues();
        if (feedIdColumn2 >= 0)
        {
            // Copied with getString here, while toEpisode reads the same column with getLong.
            result.put("feed_id_real", cursor.getString(feedIdColumn2));
        }
        if (feedNameColumn >= 0)
        {
            result.put("feed_name", cursor.getString(feedNameColumn));
        }
        if (favoriteColumn >= 0)
        {
            // As in the base class, only a stored 1 becomes true.
            result.put("favorite", cursor.getInt(favoriteColumn) == 1);
        }
        if (skippableColumn >= 0)
        {
            result.put("skippable", cursor.getInt(skippableColumn) == 1);
        }
        if (liveUrlColumn >= 0)
        {
            result.put("liveUrl", cursor.getString(liveUrlColumn));
        }
        return result;
    }
}
