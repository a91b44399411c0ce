package com.pelvarel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StitcherLoggerTest {
    @Test(timeout = 20000)
    public void withoutTheSyslogLibraryEveryEntryStillReachesLogcat() throws Exception {
        // The app started the worker; it finds no syslog library and stands down.
        while (!StitcherLogger.isRunning()) {
            Thread.sleep(10);
        }
        // More entries than the worker's queue holds: none may be left waiting for it.
        for (int i = 0; i < 9000; i++) {
            StitcherLogger.d("LoggerTest", "entry " + i);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LoggerTest");
        assertEquals(9000, logs.size());
        assertTrue(logs.get(8999).msg.endsWith("entry 8999"));
    }
}
