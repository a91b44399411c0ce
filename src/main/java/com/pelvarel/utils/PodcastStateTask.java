/*
 * Task built with a description that, when run, passes its podcast and integer value to the
 * store's updatePodcastState; both are fixed at construction.
 */
package com.pelvarel.utils;

import android.support.v7.do$c;

import com.pelvarel.api.classes.Podcast;

class PodcastStateTask extends do$c
{
    final PlaylistStore store;
    final Podcast podcast;
    final int value;

    PodcastStateTask(PlaylistStore store, String desc, Podcast podcast, int value)
    {
        super(desc);
        this.store = store;
        this.podcast = podcast;
        this.value = value;
    }


    @Override
    public void run() {
        store.updatePodcastState(podcast, value);
    }
}
