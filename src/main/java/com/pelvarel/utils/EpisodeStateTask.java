/*
 * Task built with a description that, when run, passes its episode and integer value to the
 * store's updateEpisodeState; both are fixed at construction.
 */
package com.pelvarel.utils;

import android.support.v7.do$c;

import com.pelvarel.api.classes.Episode;

class EpisodeStateTask extends do$c
{
    final PlaylistStore store;
    final Episode episode;
    final int value;

    EpisodeStateTask(PlaylistStore store, String desc, Episode episode, int value)
    {
        super(desc);
        this.store = store;
        this.episode = episode;
        this.value = value;
    }


    @Override
    public void run() {
        store.updateEpisodeState(episode, value);
    }
}
