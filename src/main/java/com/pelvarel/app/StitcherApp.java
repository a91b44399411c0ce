package com.pelvarel.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.do_;

import com.pelvarel.utils.StitcherLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The application, and the static facade the rest of the app reaches it through: the in-app
 * broadcasts (one LocalBroadcastManager behind every spelling), service and activity starts, the
 * main-thread handler, foreground tracking and the "StitcherPrefs" preference helpers.
 */
public class StitcherApp extends Application {
    /** The app's shared preference file, also read directly by some services and receivers. */
    public static final String PREFERENCES_NAME = "StitcherPrefs";

    private static final long launchTime = SystemClock.elapsedRealtime();

    private static StitcherApp instance;
    private static Context appContext;
    private static do_ mainHandler;
    private static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A new process: no screen is started yet.
        startedActivities = 0;
        setUp(this);
    }

    /**
     * Sets up what the app needs: the context, the main handler, the logger and the device state
     * (which follows network changes from then on).
     */
    private static synchronized void setUp(Application application) {
        appContext = application.getApplicationContext();
        mainHandler = new do_(Looper.getMainLooper());
        StitcherLogger.start();
        cr.a();
    }

    /**
     * For services and activities that may run before onCreate: sets the app up once; later calls
     * do nothing.
     */
    public static synchronized void initialize(Application application) {
        if (appContext == null) {
            setUp(application);
        }
    }

    public static void setApplication(Application application) {
        initialize(application);
    }

    public static void init(Application application) {
        initialize(application);
    }

    public static boolean isReady() {
        return appContext != null;
    }

    public static boolean isAppReady() {
        return isReady();
    }

    public static StitcherApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static Context f() {
        return getAppContext();
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    public static do_ getMainHandler() {
        return mainHandler;
    }

    // ----- in-app broadcasts -------------------------------------------------------------------

    /**
     * Sends the intent to the receivers registered through
     * StitcherBroadcastReceiver.registerLocalReceiver. Delivery happens on the main thread, after
     * the current message, whichever thread sends.
     */
    public static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    public static void sendLocalBroadcast(Intent intent) {
        broadcast(intent);
    }

    public static void broadcastIntent(Intent intent) {
        broadcast(intent);
    }

    public static void sendBroadcastIntent(Intent intent) {
        broadcast(intent);
    }

    public static void launch(Intent intent) {
        broadcast(intent);
    }

    public static void c(Intent intent) {
        broadcast(intent);
    }

    public static void dispatch(Intent intent) {
        broadcast(intent);
    }

    public static void sendIntent(Intent intent) {
        broadcast(intent);
    }

    /**
     * Broadcasts the intent after delayMs. The intent itself is the handle that cancelBroadcast
     * takes.
     */
    public static Intent scheduleBroadcast(final Intent intent, long delayMs) {
        mainHandler.postAtTime(() -> broadcast(intent), intent, SystemClock.uptimeMillis() + delayMs);
        return intent;
    }

    /**
     * Drops the pending broadcasts scheduled with this handle; returns null, the cleared handle.
     */
    public static Intent cancelBroadcast(Intent intent) {
        if (intent != null) {
            mainHandler.removeCallbacksAndMessages(intent);
        }
        return null;
    }

    // ----- services and activities -------------------------------------------------------------

    public static void launchService(Intent intent) {
        appContext.startService(intent);
    }

    public static void startAppService(Intent intent) {
        launchService(intent);
    }

    public static void startServiceIntent(Intent intent) {
        launchService(intent);
    }

    public static void sendToService(Intent intent) {
        launchService(intent);
    }

    public static void startBackgroundService(Intent intent) {
        launchService(intent);
    }

    public static void startPostService(Intent intent) {
        launchService(intent);
    }

    public static void stopServiceIntent(Intent intent) {
        appContext.stopService(intent);
    }

    /** Starts an activity from the application context; the intent carries FLAG_ACTIVITY_NEW_TASK. */
    public static void launchActivity(Intent intent) {
        appContext.startActivity(intent);
    }

    // ----- foreground tracking -----------------------------------------------------------------

    /** Counts a started activity; the first one brings the app to the foreground. */
    public static void onActivityStarted(DialogHost host) {
        startedActivities++;
        if (startedActivities == 1) {
            host.onAppEnterForeground();
        }
    }

    /** Counts a stopped activity; when none is left started the app is in the background. */
    public static void onActivityStopped(DialogHost host) {
        if (startedActivities > 0) {
            startedActivities--;
            if (startedActivities == 0) {
                host.onAppEnterBackground();
            }
        }
    }

    public static boolean isInBackground() {
        return startedActivities == 0;
    }

    // ----- state -------------------------------------------------------------------------------

    public static boolean isOffline() {
        return cr.a().isOffline();
    }

    public static boolean isAdsDisabled() {
        return cu.a().isAdsDisabled();
    }

    /** Milliseconds since the process started. */
    public static long getTimeSinceLaunch() {
        return SystemClock.elapsedRealtime() - launchTime;
    }

    /** The local time zone offset as "+hhmm" / "-hhmm", the "Z" pattern letter's form. */
    public static String getTimeZoneOffset() {
        return new SimpleDateFormat("Z", Locale.US).format(new Date());
    }

    // ----- preferences -------------------------------------------------------------------------

    private static SharedPreferences preferences() {
        return appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringPreference(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putStringPreference(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void savePreference(String key, String value) {
        putStringPreference(key, value);
    }

    public static long getLongPreference(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static void putLongPreference(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }
}
