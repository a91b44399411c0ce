/*
 * Task built with a description that, when run, saves its stored episode through the PlaylistStore
 * given at construction.
 */
package com.pelvarel.utils;

import android.support.v7.do$c;

import com.pelvarel.api.classes.Episode;

class EpisodeSaveTask extends do$c
{
    final PlaylistStore store;
    final Episode episode;

    EpisodeSaveTask(PlaylistStore store, String desc, Episode episode)
    {
        super(desc);
        this.store = store;
        this.episode = episode;
    }


    @Override
    public void run() {
        store.saveEpisode(episode);
    }
}
