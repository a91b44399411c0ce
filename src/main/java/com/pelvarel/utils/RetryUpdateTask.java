/*
 * Task that, when run, builds ContentValues holding only the retry count and passes them, with the
 * stored episode's id, to the store's updateEpisodeValues.
 */
package com.pelvarel.utils;

import android.content.ContentValues;
import android.support.v7.do$c;

import com.pelvarel.api.classes.Episode;

class RetryUpdateTask extends do$c
{
    final PlaylistStore store;
    final int retry;
    final Episode episode;

    RetryUpdateTask(PlaylistStore store, String desc, int retry, Episode episode)
    {
        super(desc);
        this.store = store;
        this.retry = retry;
        this.episode = episode;
    }


    @Override
    public void run() {
        ContentValues cv = new ContentValues();
        cv.put("retry", retry);
        store.updateEpisodeValues(episode.getId(), cv);
    }
}
