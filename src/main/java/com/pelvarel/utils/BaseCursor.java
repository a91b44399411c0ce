/*
 * Wraps an Android Cursor and forwards count, positioning and close calls to it; subclasses read
 * column values from the protected cursor field.
 */
package com.pelvarel.utils;

import android.database.Cursor;

class BaseCursor
{
    protected Cursor cursor;

    protected BaseCursor(Cursor wrapped)
    {
        cursor = wrapped;
    }

    public int getCount()
    {
        return cursor.getCount();
    }

    public boolean moveToFirst()
    {
        return cursor.moveToFirst();
    }

    public boolean moveToNext()
    {
        return cursor.moveToNext();
    }

    public void closeCursor()
    {
        cursor.close();
    }
}
