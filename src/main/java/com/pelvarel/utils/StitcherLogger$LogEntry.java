/*
 * Holds one queued log record (level, tag, message and creation time) and stores a null tag or
 * message as an empty string.
 */
package com.pelvarel.utils;

import java.util.Date;

class LogEntry {
    int level;
    String tag;
    String message;
    Date timestamp;

    LogEntry(int level, String tag, String message) {
        this.level = level;
        if (tag == null) {
            tag = "";
        }
        this.tag = tag;
        if (message == null) {
            message = "";
        }
        this.message = message;
        this.timestamp = new Date();
    }
}
