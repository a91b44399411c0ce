/*
 * Runs the logger's background worker on a single thread, in three phases. Setup creates the
 * shared queue if needed, builds a device id and loads the syslog4j and joda-time classes by
 * reflection. It then queues a banner of device build facts. The loop takes entries from the queue
 * one at a time, echoes each through StitcherLogger.log, and then either writes it to the output
 * stream or sends it over syslog when a host is set and the device is online. On quit or failure,
 * cleanup closes the stream, shuts syslog down and clears the shared state that StitcherLogger
 * exposes through its static accessors.
 */
package com.pelvarel.utils;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelvarel.app.StitcherApp;

import java.util.concurrent.ArrayBlockingQueue;

final class StitcherLogger$1 extends Thread {
    /**
     * Structured syslog message processor created during setup, reused for every sent entry so its
     * process id can be changed per message.
     */
    private Object messageProcessor = null;
    /**
     * Format that right-pads tags to maxTagWidth; it starts as "%s " so the first entry is not
     * padded.
     */
    private String logFormat = "%s ";
    /**
     * Length of the longest tag seen so far; it only grows.
     */
    private int maxTagWidth = 0;

    StitcherLogger$1(String str) {
        super(str);
    }

    @Override
    @SuppressLint({"WifiManagerLeak"})
    public void run() {
        try {
            try {
                // The queue is created only if none exists, so entries put before this thread
                // starts are kept; cleanup sets it back to null so the next run builds a fresh one
                // holding 8192 entries.
                if (StitcherLogger.queue() == null) {
                    StitcherLogger.setQueue(new ArrayBlockingQueue(8192));
                }
                try {
                    // Device id is serial, the MAC address with colons removed, and model,
                    // separated by spaces. A null at any step of this chain throws and is caught
                    // below, which uses the "NoWiFi" form instead.
                    String replace = (WifiManager.class.cast(StitcherApp.f().getSystemService("wifi"))).getConnectionInfo().getMacAddress().replace(":", "");
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append(Build.SERIAL);
                    stringBuilder2.append(" ");
                    stringBuilder2.append(replace);
                    stringBuilder2.append(" ");
                    stringBuilder2.append(Build.MODEL);
                    StitcherLogger.setDeviceId(stringBuilder2.toString());
                } catch (Exception e) {
                    StringBuilder stringBuilder3 = new StringBuilder();
                    stringBuilder3.append(Build.SERIAL);
                    stringBuilder3.append(" NoWiFi ");
                    stringBuilder3.append(Build.MODEL);
                    StitcherLogger.setDeviceId(stringBuilder3.toString());
                    StitcherLogger.log(6, "syslog", Log.getStackTraceString(e));
                }

                // The syslog implementation is optional, so it is loaded reflectively.
                try {
                    // A ClassNotFoundException from any of these loads switches to the disabled
                    // path below. Other reflective failures fall to the outer catch, which logs
                    // them and still enters the loop.
                    StitcherLogger.setClassLoader(StitcherApp.f().getClassLoader());
                    StitcherLogger.setSyslogClass(StitcherLogger.classLoader().loadClass("org.productivity.java.syslog4j.Syslog"));
                    StitcherLogger.setSyslogIfClass(StitcherLogger.classLoader().loadClass("org.productivity.java.syslog4j.SyslogIF"));
                    StitcherLogger.setSyslogConfigIfClass(StitcherLogger.classLoader().loadClass("org.productivity.java.syslog4j.SyslogConfigIF"));
                    StitcherLogger.setMessageProcessorIfClass(StitcherLogger.classLoader().loadClass("org.productivity.java.syslog4j.SyslogMessageProcessorIF"));
                    StitcherLogger.setStructuredProcessorClass(StitcherLogger.classLoader().loadClass("org.productivity.java.syslog4j.impl.message.processor.structured.StructuredSyslogMessageProcessor"));
                    StitcherLogger.setDateTimeFormatterClass(StitcherLogger.classLoader().loadClass("org.joda.time.format.DateTimeFormatter"));
                    StitcherLogger.setDateTimeFormatClass(StitcherLogger.classLoader().loadClass("org.joda.time.format.DateTimeFormat"));
                    try {
                        // Any failure of initialize is ignored; setup continues with getInstance.
                        StitcherLogger.syslogClass().getMethod("initialize").invoke(StitcherLogger.syslogClass());
                    } catch (Throwable th) {
                    }
                    // Asks Syslog for the instance registered under the protocol name held in its
                    // UDP field.
                    StitcherLogger.setSyslogInstance(StitcherLogger.syslogClass().getMethod("getInstance", new Class[]{String.class}).invoke(StitcherLogger.syslogClass(), new Object[]{StitcherLogger.syslogClass().getField("UDP").get(StitcherLogger.syslogClass())}));
                    Object config = StitcherLogger.syslogIfClass().getMethod("getConfig", new Class[0]).invoke(StitcherLogger.syslogInstance());
                    StitcherLogger.syslogConfigIfClass().getMethod("setHost", new Class[]{String.class}).invoke(config, new Object[]{StitcherLogger.host()});
                    StitcherLogger.syslogConfigIfClass().getMethod("setLocalName", new Class[]{String.class}).invoke(config, new Object[]{StitcherLogger.deviceId()});
                    // The processor gets the app name. The same object is set as both the
                    // structured and the plain message processor, so per-entry changes made to it
                    // in the loop affect every send.
                    this.messageProcessor = StitcherLogger.structuredProcessorClass().getConstructor(new Class[]{String.class}).newInstance(new Object[]{StitcherLogger.appName()});
                    Object dateTimeFormatter = StitcherLogger.dateTimeFormatClass().getMethod("forPattern", new Class[]{String.class}).invoke(StitcherLogger.dateTimeFormatClass(), new Object[]{":"});
                    StitcherLogger.structuredProcessorClass().getMethod("setDateTimeFormatter", new Class[]{StitcherLogger.dateTimeFormatterClass()}).invoke(this.messageProcessor, new Object[]{dateTimeFormatter});
                    StitcherLogger.syslogIfClass().getMethod("setStructuredMessageProcessor", new Class[]{StitcherLogger.messageProcessorIfClass()}).invoke(StitcherLogger.syslogInstance(), new Object[]{this.messageProcessor});
                    StitcherLogger.syslogIfClass().getMethod("setMessageProcessor", new Class[]{StitcherLogger.messageProcessorIfClass()}).invoke(StitcherLogger.syslogInstance(), new Object[]{this.messageProcessor});
                    // Build is loaded reflectively so fields that exist on only some API levels
                    // (CPU_ABI, SUPPORTED_ABIS and the like) are looked up at run time; a missing
                    // one throws NoSuchFieldException, which the catches below turn into a queued
                    // line.
                    Class buildClass = StitcherLogger.classLoader().loadClass("android.os.Build");
                    // Banner lines are queued rather than logged directly, so they pass through
                    // the loop below like any other entry once setup ends.
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "======================================================================================================================================================"));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Sitespec.APP_VERSION + BUILD   = 3.9.8.60920"));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.VERSION.SDK_INT          = " + Build.VERSION.SDK_INT));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.VERSION.RELEASE          = " + Build.VERSION.RELEASE));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.VERSION.CODENAME         = " + Build.VERSION.CODENAME));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.VERSION.INCREMENTAL      = " + Build.VERSION.INCREMENTAL));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.BOARD                    = " + Build.BOARD));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.BOOTLOADER               = " + Build.BOOTLOADER));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.BRAND                    = " + Build.BRAND));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.DEVICE                   = " + Build.DEVICE));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.DISPLAY                  = " + Build.DISPLAY));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.FINGERPRINT              = " + Build.FINGERPRINT));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.HARDWARE                 = " + Build.HARDWARE));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.HOST                     = " + Build.HOST));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.ID                       = " + Build.ID));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.MANUFACTURER             = " + Build.MANUFACTURER));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.MODEL                    = " + Build.MODEL));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.PRODUCT                  = " + Build.PRODUCT));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.getRadioVersion()        = " + Build.getRadioVersion()));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.SERIAL                   = " + Build.SERIAL));
                    // Before API 21 the single CPU_ABI and CPU_ABI2 fields are reported; from 21
                    // on, the three SUPPORTED_*ABIS arrays are reported with one line per element.
                    if (Build.VERSION.SDK_INT < 21) {
                        try {
                            String cpuAbi = String.class.cast(buildClass.getField("CPU_ABI").get(buildClass));
                            StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.CPU_ABI                  = " + cpuAbi));
                        } catch (Exception e) {
                            StitcherLogger.queue().put(new LogEntry(4, "syslog", e.getMessage()));
                        }

                        try {
                            String cpuAbi2 = String.class.cast(buildClass.getField("CPU_ABI2").get(buildClass));
                            StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.CPU_ABI2                 = " + cpuAbi2));
                        } catch (Exception e) {
                            StitcherLogger.queue().put(new LogEntry(4, "syslog", e.getMessage()));
                        }
                    } else {
                        try {
                            String[] abis = (String[]) String[].class.cast(buildClass.getField("SUPPORTED_ABIS").get(buildClass));
                            // A null or empty array is reported by throwing a RuntimeException
                            // whose message is the finished banner line, so the catch queues it
                            // like any other line; on a device reporting no ABIs this yields "...
                            // = none".
                            if (abis == null) {
                                throw new RuntimeException("Build.SUPPORTED_ABIS[]         = null");
                            } else if (abis.length == 0) {
                                throw new RuntimeException("Build.SUPPORTED_ABIS[]         = none");
                            } else {
                                for (int i = 0; i < abis.length; i++) {
                                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.SUPPORTED_ABIS[" + i + "]        = " + abis[i]));
                                }
                            }
                        } catch (Exception e) {
                            StitcherLogger.queue().put(new LogEntry(4, "syslog", e.getMessage()));
                        }

                        try {
                            String[] abis32 = (String[]) String[].class.cast(buildClass.getField("SUPPORTED_32_BIT_ABIS").get(buildClass));
                            if (abis32 == null) {
                                throw new RuntimeException("Build.SUPPORTED_32_BIT_ABIS[]  = null");
                            } else if (abis32.length == 0) {
                                throw new RuntimeException("Build.SUPPORTED_32_BIT_ABIS[]  = none");
                            } else {
                                for (int i2 = 0; i2 < abis32.length; i2++) {
                                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.SUPPORTED_32_BIT_ABIS[" + i2 + "] = " + abis32[i2]));
                                }
                            }
                        } catch (Exception e) {
                            StitcherLogger.queue().put(new LogEntry(4, "syslog", e.getMessage()));
                        }

                        try {
                            String[] abis64 = (String[]) String[].class.cast(buildClass.getField("SUPPORTED_64_BIT_ABIS").get(buildClass));
                            if (abis64 == null) {
                                throw new RuntimeException("Build.SUPPORTED_64_BIT_ABIS[]  = null");
                            } else if (abis64.length == 0) {
                                throw new RuntimeException("Build.SUPPORTED_64_BIT_ABIS[]  = none");
                            } else {
                                for (int i3 = 0; i3 < abis64.length; i3++) {
                                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.SUPPORTED_64_BIT_ABIS[" + i3 + "] = " + abis64[i3]));
                                }
                            }
                        } catch (Exception e) {
                            StitcherLogger.queue().put(new LogEntry(4, "syslog", e.getMessage()));
                        }
                    }

                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.TAGS                     = " + Build.TAGS));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.TIME                     = " + Build.TIME));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.TYPE                     = " + Build.TYPE));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "Build.USER                     = " + Build.USER));
                    StitcherLogger.queue().put(new LogEntry(4, "syslog", "------------------------------------------------------------------------------------------------------------------------------------------------------"));
                } catch (ClassNotFoundException e) {
                    StitcherLogger.setDisabled(true);
                    StitcherLogger.log(4, "syslog", "Syslog disabled because implementation libraries were not included in this apk.");
                    return;
                }
            } catch (Throwable th) {
                StitcherLogger.log(6, "syslog", Log.getStackTraceString(th));
            }
        } finally {
            // These flags are set whatever happened above, including the disabled-return path.
            StitcherLogger.setStarting(false);
            StitcherLogger.setLoading(false);
            StitcherLogger.setRunning(true);
        }

        do {
            try {
                // take blocks until an entry is available, so the thread idles while nothing is
                // logged.
                LogEntry logEntry = (LogEntry) StitcherLogger.queue().take();
                if (logEntry instanceof QuitSignal) {
                    // A QuitSignal is turned into an InterruptedException so it ends the loop
                    // through the same path as a real interrupt of take.
                    throw new InterruptedException(((QuitSignal) logEntry).message);
                }
                // Tags are right-aligned to the widest tag seen so far. For example, after
                // "syslog" the format is "%6s ", so "ab" becomes "    ab "; a later 7-character
                // tag widens the format to "%7s " for all entries after it.
                if (this.maxTagWidth < logEntry.tag.length()) {
                    this.maxTagWidth = logEntry.tag.length();
                    this.logFormat = "%" + this.maxTagWidth + "s ";
                }
                String tag = String.format(this.logFormat, new Object[]{logEntry.tag});
                // The padded tag is echoed locally before the entry is written or sent.
                StitcherLogger.log(logEntry.level, tag, logEntry.message);
                // When an output stream is set, the entry goes only to the stream and is never
                // sent to syslog.
                if (StitcherLogger.outputStream() != null) {
                    try {
                        try {
                            // Line layout: timestamp, two spaces, device id, two spaces, padded
                            // tag (which already ends in a space), one more space, message,
                            // newline.
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(StitcherLogger.timestampFormatter().format(logEntry.timestamp));
                            stringBuilder.append("  ");
                            stringBuilder.append(StitcherLogger.deviceId());
                            stringBuilder.append("  ");
                            stringBuilder.append(tag);
                            stringBuilder.append(' ');
                            stringBuilder.append(logEntry.message);
                            stringBuilder.append('\n');
                            // getBytes uses the platform default charset.
                            byte[] bytes = stringBuilder.toString().getBytes();
                            StitcherLogger.outputStream().write(bytes, 0, bytes.length);
                        } catch (Exception e) {
                            StitcherLogger.log(6, "syslog", Log.getStackTraceString(e));
                        }
                    } catch (Throwable th) {
                    }
                    continue;
                }
                // With no host configured, entries are only echoed and then dropped.
                if (TextUtils.isEmpty(StitcherLogger.host())) {
                    continue;
                }
                try {
                    // The ConnectivityManager is looked up once and cached in StitcherLogger for
                    // later entries.
                    if (StitcherLogger.connectivityManager() == null) {
                        StitcherLogger.setConnectivityManager(ConnectivityManager.class.cast(StitcherApp.f().getSystemService("connectivity")));
                    }
                    ConnectivityManager connectivityManager = StitcherLogger.connectivityManager();
                    NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
                    // Offline means there is no active network, or the active one is not
                    // connected; a failing check counts as offline as well.
                    StitcherLogger.setOffline(networkInfo == null || !networkInfo.isConnected());
                } catch (Exception e) {
                    StitcherLogger.setOffline(true);
                } finally {
                    // While offline the entry is not sent, and any error from the check is dropped.
                    if (StitcherLogger.isOffline()) {
                        continue;
                    }
                }
                // The padded tag is set as the processor's process id before each send, so each
                // syslog message carries its own tag.
                StitcherLogger.structuredProcessorClass().getMethod("setProcessId", new Class[]{String.class}).invoke(this.messageProcessor, new Object[]{tag});
                // Level mapping: 2 notice, 4 info, 5 warn, 6 error, 7 critical; any other value,
                // for example 3, is sent as debug.
                switch (logEntry.level) {
                    case 2:
                        StitcherLogger.syslogIfClass().getMethod("notice", new Class[]{String.class}).invoke(StitcherLogger.syslogInstance(), new Object[]{logEntry.message});
                        break;
                    case 4:
                        StitcherLogger.syslogIfClass().getMethod("info", new Class[]{String.class}).invoke(StitcherLogger.syslogInstance(), new Object[]{logEntry.message});
                        break;
                    case 5:
                        StitcherLogger.syslogIfClass().getMethod("warn", new Class[]{String.class}).invoke(StitcherLogger.syslogInstance(), new Object[]{logEntry.message});
                        break;
                    case 6:
                        StitcherLogger.syslogIfClass().getMethod("error", new Class[]{String.class}).invoke(StitcherLogger.syslogInstance(), new Object[]{logEntry.message});
                        break;
                    case 7:
                        StitcherLogger.syslogIfClass().getMethod("critical", new Class[]{String.class}).invoke(StitcherLogger.syslogInstance(), new Object[]{logEntry.message});
                        break;
                    default:
                        StitcherLogger.syslogIfClass().getMethod("debug", new Class[]{String.class}).invoke(StitcherLogger.syslogInstance(), new Object[]{logEntry.message});
                        break;
                }
            } catch (InterruptedException e) {
                StitcherLogger.setRunning(false);
            } catch (Throwable th) {
                StitcherLogger.log(6, "syslog", Log.getStackTraceString(th));
                StitcherLogger.setRunning(false);
            }
        } while (StitcherLogger.isRunning());
        // Cleanup runs under the StitcherLogger class lock, so code that locks the same class does
        // not see the stream, queue or host half torn down.
        synchronized (StitcherLogger.class) {
            if (StitcherLogger.outputStream() != null) {
                try {
                    StitcherLogger.outputStream().close();
                } catch (Exception e) {
                } finally {
                    // The stream reference is cleared even if close throws.
                    StitcherLogger.setOutputStream(null);
                }
            }
            if (StitcherLogger.syslogClass() != null) {
                try {
                    // Syslog shutdown is attempted only if its class was loaded; failures are
                    // logged, not rethrown.
                    StitcherLogger.syslogClass().getMethod("shutdown", new Class[0]).invoke(StitcherLogger.syslogInstance(), new Object[0]);
                } catch (Throwable th) {
                    StitcherLogger.log(6, "syslog", Log.getStackTraceString(th));
                }
            }
            // Dropping the queue discards any entries still waiting in it; the next start creates
            // a new one.
            StitcherLogger.setQueue(null);
            StitcherLogger.setPendingConfig(null);
            StitcherLogger.setHost(null);
            StitcherLogger.setLoading(false);
        }
    }
}
