/*
 * Builds Phrase objects from rows with a required count column and optional _id and phrase
 * columns. Each overload takes from the caller what it does not read: one takes the id and
 * URL-decodes the stored phrase, the other takes the text and reads _id.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.Phrase;

class PhraseCursor extends BaseCursor
{
    protected int idColumn;
    protected int phraseColumn;
    protected int countColumn;

    public PhraseCursor(Cursor wrapped)
    {
        super(wrapped);

        idColumn = wrapped.getColumnIndex("_id");
        phraseColumn = wrapped.getColumnIndex("phrase");
        countColumn = wrapped.getColumnIndexOrThrow("count");
    }

    public Phrase toPhrase(long id)
    {
        return new Phrase(id, UrlUtils.urlDecode(cursor.getString(phraseColumn)), cursor.getInt(countColumn));
    }

    public Phrase toPhrase(String value)
    {
        return new Phrase(cursor.getLong(idColumn), value, cursor.getInt(countColumn));
    }
}
