/*
 * Maps each row with _id, name, thumbnail and color columns to a Category; the constructor
 * resolves the column indexes once and throws if one is missing, and toCategory reads the current
 * row, so callers position the cursor first.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.Category;

class CategoryCursor extends BaseCursor
{
    protected int idColumn;
    protected int nameColumn;
    protected int thumbnailColumn;
    protected int colorColumn;

    public CategoryCursor(Cursor wrapped)
    {
        super(wrapped);

        idColumn = wrapped.getColumnIndexOrThrow("_id");
        nameColumn = wrapped.getColumnIndexOrThrow("name");
        thumbnailColumn = wrapped.getColumnIndexOrThrow("thumbnail");
        colorColumn = wrapped.getColumnIndexOrThrow("color");
    }

    public Category toCategory()
    {
        return new Category(
                cursor.getLong(idColumn),
                cursor.getString(nameColumn),
                cursor.getString(thumbnailColumn),
                cursor.getString(colorColumn)
        );
    }
}
