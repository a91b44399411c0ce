/*
 * Maps rows with _id, name and color columns to Tag objects; the constructor throws when a column
 * is missing, and toGenre reads the current row.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.Tag;

class GenreCursor extends BaseCursor
{
    protected int idColumn;
    protected int nameColumn;
    protected int colorColumn;

    public GenreCursor(Cursor wrapped)
    {
        super(wrapped);

        idColumn = wrapped.getColumnIndexOrThrow("_id");
        nameColumn = wrapped.getColumnIndexOrThrow("name");
        colorColumn = wrapped.getColumnIndexOrThrow("color");
    }

    public Tag toGenre()
    {
        return new Tag(cursor.getLong(idColumn), cursor.getString(nameColumn), cursor.getString(colorColumn));
    }
}
