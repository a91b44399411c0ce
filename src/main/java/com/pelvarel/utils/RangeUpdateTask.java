/*
 * Task that, when run, calls updateRange on its store with the start and end values fixed at
 * construction.
 */
package com.pelvarel.utils;

import android.support.v7.do$c;

class RangeUpdateTask extends do$c
{
    final PlaylistStore store;
    final long start, end;

    RangeUpdateTask(PlaylistStore store, String desc, long start, long end)
    {
        super(desc);
        this.store = store;
        this.start = start;
        this.end = end;
    }


    @Override
    public void run() {
        store.updateRange(start, end);
    }
}
