/*
 * Episode cursor that also requires a feed_name column and attaches a Podcast built from the row's
 * feed_id and feed_name to each Episode it reads.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;

class FeedEpisodeCursor extends EpisodeCursor
{
    private int feedNameColumn;

    public FeedEpisodeCursor(Cursor wrapped)
    {
        super(wrapped);

        feedNameColumn = wrapped.getColumnIndexOrThrow("feed_name");
    }

    @Override
    public Episode toEpisode()
    {
        Episode result = super.toEpisode();
        result.setFeed(new Podcast(cursor.getLong(feedIdColumn), cursor.getString(feedNameColumn)));
        return result;
    }
}
