/*
 * Task that, when run, calls clearStationData on its store with the station id fixed at
 * construction.
 */
package com.pelvarel.utils;

import android.support.v7.do$c;

class StationClearTask extends do$c
{
    final PlaylistStore store;
    final long id;

    StationClearTask(PlaylistStore store, String desc, long id)
    {
        super(desc);
        this.store = store;
        this.id = id;
    }


    @Override
    public void run() {
        store.clearStationData(id);
    }
}
