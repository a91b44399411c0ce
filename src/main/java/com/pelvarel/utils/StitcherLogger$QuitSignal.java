package com.pelvarel.utils;

/**
 * A queue entry that the worker loop takes as a request to stop.
 */
class QuitSignal extends LogEntry {
    public QuitSignal() {
        super(7, QuitSignal.class.getName(), "Quit Requested");
    }
}
