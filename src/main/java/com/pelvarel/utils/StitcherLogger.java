/*
 * Routes log calls either straight to logcat or into a blocking queue, and holds the static state
 * that a worker thread started here shares with it. start launches that thread once, guarded by
 * four flags. enqueue uses the queue only when the logger is not disabled, running is true and a
 * queue is set, so calls made before or without the worker still reach logcat. The fields are
 * private, and the package-private accessors are how other classes in this package read and write
 * them.
 */
package com.pelvarel.utils;

import android.net.ConnectivityManager;
import android.util.Log;

import com.pelvarel.app.StitcherApp;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;

/**
 * The app's logger. Entries go to logcat; once the worker thread (StitcherLogger$1) runs they
 * pass through its queue, which also writes them to an output stream or a remote syslog host
 * when one is set (neither is by default). Without the syslog library the worker disables itself
 * and entries go straight to logcat.
 */
public final class StitcherLogger {
    /**
     * Raw-typed and volatile, because enqueue reads it on any caller's thread while setQueue may
     * run on another.
     */
    private static volatile BlockingQueue queue;
    private static String deviceId;
    private static ClassLoader classLoader;
    private static volatile String host;
    private static volatile OutputStream outputStream;
    private static ConnectivityManager connectivityManager;
    private static boolean offline;
    private static Object syslogInstance;
    private static Class<?> syslogClass;
    private static Class<?> syslogIfClass;
    private static Class<?> syslogConfigIfClass;
    private static Class<?> messageProcessorIfClass;
    private static Class<?> structuredProcessorClass;
    private static Class<?> dateTimeFormatterClass;
    private static Class<?> dateTimeFormatClass;
    private static Object pendingConfig;
    /**
     * These four flags are volatile so that start and enqueue see writes made on another thread
     * without taking a lock.
     */
    private static volatile boolean disabled;
    private static volatile boolean starting;
    private static volatile boolean loading;
    private static volatile boolean running;
    /**
     * Locale.US keeps the digits and separators ASCII whatever the device locale is. This single
     * instance is shared, and SimpleDateFormat keeps mutable state, so it must not format on two
     * threads at once.
     */
    private static final DateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private StitcherLogger() {
    }

    /** Starts the worker thread unless it is starting or running already. */
    public static synchronized void start() {
        // Because the method is synchronized, two racing callers cannot both find the flags clear
        // and launch two threads. Once starting and loading are set, later calls return at once
        // until they are cleared through setStarting and setLoading.
        if (disabled || starting || loading || running) {
            return;
        }
        starting = true;
        loading = true;
        new StitcherLogger$1(StitcherLogger.class.getSimpleName()).start();
    }

    // ----- logging API -------------------------------------------------------------------------

    public static void d(String tag, String msg) {
        enqueue(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        // The stack trace follows the message on its own line, and both go out as one entry.
        enqueue(Log.DEBUG, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    public static void i(String tag, String msg) {
        enqueue(Log.INFO, tag, msg);
    }

    public static void e(String tag, String msg) {
        enqueue(Log.ERROR, tag, msg);
    }

    public static void e(String tag, Throwable tr) {
        enqueue(Log.ERROR, tag, Log.getStackTraceString(tr));
    }

    public static void e(String tag, String msg, Throwable tr) {
        enqueue(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    /** A trail entry: what the app was doing, kept at info level. */
    public static void breadcrumb(String tag, String msg) {
        enqueue(Log.INFO, tag, msg);
    }

    public static void breadcrumb(String tag, Throwable tr) {
        enqueue(Log.INFO, tag, Log.getStackTraceString(tr));
    }

    public static void breadcrumb(String tag, String msg, Throwable tr) {
        enqueue(Log.INFO, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    /** Logs a URL the app requests, under a label. */
    public static void durl(String tag, String label, String url) {
        enqueue(Log.DEBUG, tag, label + ": " + url);
    }

    /** Writes straight to logcat, bypassing the queue. */
    public static void log(int priority, String tag, String msg) {
        // enqueue also falls back to this method, so a direct call and a fallback look the same in
        // logcat.
        Log.println(priority, tag, msg);
    }

    private static void enqueue(int level, String tag, String msg) {
        // The queue is read once into a local so that the null check and the put use the same
        // queue, even if setQueue runs between them.
        BlockingQueue entries = queue;
        if (disabled || !running || entries == null) {
            // When the logger is disabled, not yet running or has no queue, the entry is written
            // to logcat at once instead of waiting.
            log(level, tag, msg);
            return;
        }
        try {
            // put waits while the queue has no room.
            entries.put(new LogEntry(level, tag, msg));
        } catch (InterruptedException e) {
            // The caller's interrupt flag is restored, and this entry is then written nowhere.
            Thread.currentThread().interrupt();
        }
    }

    // ----- state shared with the worker thread -------------------------------------------------

    static BlockingQueue queue() {
        return queue;
    }

    static void setQueue(BlockingQueue value) {
        queue = value;
    }

    static String deviceId() {
        return deviceId;
    }

    static void setDeviceId(String value) {
        deviceId = value;
    }

    static ClassLoader classLoader() {
        return classLoader;
    }

    static void setClassLoader(ClassLoader value) {
        classLoader = value;
    }

    static String host() {
        return host;
    }

    static void setHost(String value) {
        host = value;
    }

    static OutputStream outputStream() {
        return outputStream;
    }

    static void setOutputStream(OutputStream value) {
        outputStream = value;
    }

    static ConnectivityManager connectivityManager() {
        return connectivityManager;
    }

    static void setConnectivityManager(ConnectivityManager value) {
        connectivityManager = value;
    }

    static boolean isOffline() {
        return offline;
    }

    static void setOffline(boolean value) {
        offline = value;
    }

    static Object syslogInstance() {
        return syslogInstance;
    }

    static void setSyslogInstance(Object value) {
        syslogInstance = value;
    }

    static Class<?> syslogClass() {
        return syslogClass;
    }

    static void setSyslogClass(Class<?> value) {
        syslogClass = value;
    }

    static Class<?> syslogIfClass() {
        return syslogIfClass;
    }

    static void setSyslogIfClass(Class<?> value) {
        syslogIfClass = value;
    }

    static Class<?> syslogConfigIfClass() {
        return syslogConfigIfClass;
    }

    static void setSyslogConfigIfClass(Class<?> value) {
        syslogConfigIfClass = value;
    }

    static Class<?> messageProcessorIfClass() {
        return messageProcessorIfClass;
    }

    static void setMessageProcessorIfClass(Class<?> value) {
        messageProcessorIfClass = value;
    }

    static Class<?> structuredProcessorClass() {
        return structuredProcessorClass;
    }

    static void setStructuredProcessorClass(Class<?> value) {
        structuredProcessorClass = value;
    }

    static Class<?> dateTimeFormatterClass() {
        return dateTimeFormatterClass;
    }

    static void setDateTimeFormatterClass(Class<?> value) {
        dateTimeFormatterClass = value;
    }

    static Class<?> dateTimeFormatClass() {
        return dateTimeFormatClass;
    }

    static void setDateTimeFormatClass(Class<?> value) {
        dateTimeFormatClass = value;
    }

    static void setPendingConfig(Object value) {
        pendingConfig = value;
    }

    static void setDisabled(boolean value) {
        disabled = value;
    }

    static void setStarting(boolean value) {
        starting = value;
    }

    static void setLoading(boolean value) {
        loading = value;
    }

    static boolean isRunning() {
        return running;
    }

    static void setRunning(boolean value) {
        running = value;
    }

    /** The application name the syslog messages carry. */
    static String appName() {
        // Needs the application context to be available, and returns the package name rather than
        // a display label.
        return StitcherApp.getAppContext().getPackageName();
    }

    static DateFormat timestampFormatter() {
        return timestampFormatter;
    }
}
