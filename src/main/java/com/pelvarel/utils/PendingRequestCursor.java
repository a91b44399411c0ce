/*
 * Reads queued request rows into PendingPost objects from the _id, timestamp, attempts, url and
 * data columns, all required at construction. The column fields are protected so subclasses such
 * as the download cursor reuse them, and toRequest can be overridden to return a subtype.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.PendingPost;

class PendingRequestCursor extends BaseCursor
{
    protected int idColumn;
    protected int timestampColumn;
    protected int attemptsColumn;
    protected int urlColumn;
    protected int dataColumn;

    public PendingRequestCursor(Cursor wrapped)
    {
        super(wrapped);

        idColumn = wrapped.getColumnIndexOrThrow("_id");
        timestampColumn = wrapped.getColumnIndexOrThrow("timestamp");
        attemptsColumn = wrapped.getColumnIndexOrThrow("attempts");
        urlColumn = wrapped.getColumnIndexOrThrow("url");
        dataColumn = wrapped.getColumnIndexOrThrow("data");
    }

    public PendingPost toRequest()
    {
        return new PendingPost(
                cursor.getLong(idColumn),
                cursor.getLong(timestampColumn),
                cursor.getInt(attemptsColumn),
                cursor.getString(urlColumn),
                cursor.getString(dataColumn)
        );
    }
}
