/*
 * Task that, when run, calls clearFeedData on its store with the feed id fixed at construction.
 */
package com.pelvarel.utils;

import android.support.v7.do$c;

class FeedClearTask extends do$c
{
    final PlaylistStore store;
    final long id;

    FeedClearTask(PlaylistStore store, String desc, long id)
    {
        super(desc);
        this.store = store;
        this.id = id;
    }


    @Override
    public void run() {
        store.clearFeedData(id);
    }
}
