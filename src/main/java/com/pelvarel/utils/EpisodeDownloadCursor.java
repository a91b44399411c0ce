/*
 * Reads a download request row: the five pending-request columns from the parent plus episode_id,
 * size and ping, all required. toRequest is overridden to return the EpisodeDownload, so code that
 * treats rows as generic pending requests gets the download subtype.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.EpisodeDownload;
import com.pelvarel.api.classes.PendingPost;

class EpisodeDownloadCursor extends PendingRequestCursor
{
    protected int episodeIdColumn;
    protected int sizeColumn;
    protected int pingColumn;

    public EpisodeDownloadCursor(Cursor wrapped)
    {
        super(wrapped);

        episodeIdColumn = wrapped.getColumnIndexOrThrow("episode_id");
        sizeColumn = wrapped.getColumnIndexOrThrow("size");
        pingColumn = wrapped.getColumnIndexOrThrow("ping");
    }

    public EpisodeDownload toDownload()
    {
        // ping becomes true only when it holds exactly 1.
        return new EpisodeDownload(
                cursor.getLong(idColumn),
                cursor.getLong(timestampColumn),
                cursor.getInt(attemptsColumn),
                cursor.getString(urlColumn),
                cursor.getString(dataColumn),
                cursor.getLong(episodeIdColumn),
                cursor.getInt(sizeColumn),
                cursor.getInt(pingColumn) == 1
        );
    }

    @Override
    public PendingPost toRequest()
    {
        return toDownload();
    }
}
