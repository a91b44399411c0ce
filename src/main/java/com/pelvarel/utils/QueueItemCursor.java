/*
 * Reads station rows that also carry unheard, editable, deleteable and position columns into
 * Playlist objects. toQueueItem fills the shared station fields through the parent's fillStation
 * and then adds the four extra values; toStation is overridden, so any caller of the station
 * cursor gets a Playlist.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Station;

class QueueItemCursor extends StationCursor
{
    protected int unheardColumn;
    protected int editableColumn;
    protected int deleteableColumn;
    protected int positionColumn;

    public QueueItemCursor(Cursor wrapped)
    {
        super(wrapped);

        unheardColumn = wrapped.getColumnIndexOrThrow("unheard");
        editableColumn = wrapped.getColumnIndexOrThrow("editable");
        deleteableColumn = wrapped.getColumnIndexOrThrow("deleteable");
        positionColumn = wrapped.getColumnIndexOrThrow("position");
    }

    public Playlist toQueueItem()
    {
        // The cast holds because fillStation returns the object it was given.
        Playlist result = (Playlist) fillStation(new Playlist());
        // unheard sets size, editable enabled, deleteable shuffled and position offset; the two
        // flags count only a stored 1 as true.
        result.setSize(cursor.getInt(unheardColumn));
        result.setEnabled(cursor.getInt(editableColumn) == 1);
        result.setShuffled(cursor.getInt(deleteableColumn) == 1);
        result.setOffset(cursor.getInt(positionColumn));
        return result;
    }

    @Override
    public Station toStation()
    {
        return toQueueItem();
    }
}
