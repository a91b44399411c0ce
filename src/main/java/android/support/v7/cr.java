package android.support.v7;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.PowerStatusReceiver;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device and app state: the network (from ConnectivityManager; a change is broadcast in the app as
 * NETWORK_CONNECTED / NETWORK_DISCONNECTED), the offline mode, the download storage, the
 * download session, audio focus, the car connections, the screen, and a few stored values (car
 * presets, last protocol, saved state, installation key) in the app's preference file.
 */
public class cr {
    private static final String KEY_OFFLINE_MODE = "offline_mode";
    private static final String KEY_STORAGE_PATH = "storage_path";
    private static final String KEY_LAST_PROTOCOL = "last_protocol";
    private static final String KEY_SAVED_STATE = "saved_state";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String KEY_PRESET = "preset.";
    private static final String OFFLINE_DIR = "offline";

    private static cr instance;

    private final Context context;
    private boolean lastConnected;

    private volatile boolean cellularAllowed = false;
    private volatile boolean downloadSession = false;
    /** A load for the offline cache runs (set as it is started, cleared when it ends). */
    private volatile boolean caching = false;
    private volatile long usedBytes = -1L;
    private volatile List cachedEpisodes = null;
    private volatile List cachedPodcasts = null;

    private volatile boolean audioFocus = false;
    private volatile boolean panasonicConnected = false;
    private volatile boolean stitcherConnectConnected = false;
    private volatile boolean airbiquityConnected = false;
    private volatile boolean syncSessionActive = false;
    private volatile boolean lockoutShown = false;

    /** The instance for the running app; it follows network and power-save changes from then on. */
    public static synchronized cr a() {
        Context context = StitcherApp.getAppContext();
        if (instance == null || instance.context != context) {
            instance = new cr(context);
        }
        return instance;
    }

    private cr(Context context) {
        this.context = context;
        this.lastConnected = e();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        new PowerStatusReceiver().registerBroadcastReceiver(filter);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(StitcherApp.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // ----- network -----------------------------------------------------------------------------

    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** Online: a network connection is up. */
    public boolean e() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public boolean isOnline() {
        return e();
    }

    /** The connection is up (the "fast network" test pairs it with f()). */
    public boolean g() {
        return e();
    }

    /** The connection is metered. */
    public boolean f() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null && manager.isActiveNetworkMetered();
    }

    /** The connection is Wi-Fi or Ethernet. */
    public boolean i() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected()
                && (network.getType() == ConnectivityManager.TYPE_WIFI || network.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /** The network may be used now: online and not in offline mode. */
    public boolean d() {
        return e() && !c();
    }

    public boolean isConnected() {
        return d();
    }

    /** Offline mode: the app works from what is on the device. */
    public boolean c() {
        return preferences().getBoolean(KEY_OFFLINE_MODE, false);
    }

    public boolean n() {
        return c();
    }

    public boolean isOffline() {
        return c();
    }

    public boolean isOfflineMode() {
        return c();
    }

    /** Nobody is signed in, so the actions that need an account ask for a sign-in. */
    public boolean isLoginRequired() {
        return !cu.a().d();
    }

    /** A large screen (at least 600dp on its shorter side). */
    public boolean isTablet() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean S() {
        return c();
    }

    public void n(boolean offline) {
        preferences().edit().putBoolean(KEY_OFFLINE_MODE, offline).apply();
    }

    /**
     * Reads the connection again; when it came up or went down since the last reading, tells the
     * app with NETWORK_CONNECTED or NETWORK_DISCONNECTED.
     */
    public void B() {
        boolean connected = e();
        boolean previous;
        synchronized (this) {
            previous = lastConnected;
            lastConnected = connected;
        }
        if (previous != connected) {
            StitcherApp.broadcast(new Intent(connected ? "NETWORK_CONNECTED" : "NETWORK_DISCONNECTED"));
        }
    }

    public void refreshState() {
        B();
    }

    /**
     * A system broadcast passed on by PowerStatusReceiver: a connectivity change is checked with
     * B(), a power-save change is passed on to the app's own receivers.
     */
    public void b(Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            B();
        } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
            StitcherApp.broadcast(new Intent(action));
        }
    }

    /** The HTTP timeout to use for a request of the given timeout. */
    public int a(long timeoutMs) {
        return (int) Math.min(timeoutMs, Integer.MAX_VALUE);
    }

    /** Connect timeout of the usage posts (ms). */
    public int C() {
        return 15000;
    }

    /** Read timeout of the usage posts (ms). */
    public int D() {
        return 30000;
    }

    // ----- downloads and storage ---------------------------------------------------------------

    /** Downloads may run now: the network is usable and is Wi-Fi, or cellular was allowed. */
    public boolean N() {
        return d() && (i() || cellularAllowed);
    }

    /** Allows (or stops allowing) downloads over cellular. */
    public void a(boolean allowCellular) {
        cellularAllowed = allowCellular;
    }

    /** The download session runs. */
    public void c(boolean active) {
        downloadSession = active;
    }

    public boolean R() {
        return downloadSession;
    }

    /** The places downloads can be kept: an "offline" folder on each storage volume. */
    public List<File> J() {
        List<File> dirs = new ArrayList<File>();
        File[] volumes = context.getExternalFilesDirs(null);
        if (volumes != null) {
            for (File volume : volumes) {
                if (volume != null) {
                    dirs.add(new File(volume, OFFLINE_DIR));
                }
            }
        }
        if (dirs.isEmpty()) {
            dirs.add(new File(context.getFilesDir(), OFFLINE_DIR));
        }
        for (File dir : dirs) {
            dir.mkdirs();
        }
        return dirs;
    }

    /** Chooses where downloads are kept. */
    public void c(String path) {
        preferences().edit().putString(KEY_STORAGE_PATH, path).apply();
    }

    /** The download folder: the chosen one, else the first of J(); null when it is unavailable. */
    public File K() {
        String path = preferences().getString(KEY_STORAGE_PATH, null);
        File dir = path != null ? new File(path) : J().get(0);
        dir.mkdirs();
        return dir.isDirectory() ? dir : null;
    }

    /** The download folder can be written. */
    public boolean M() {
        File dir = K();
        return dir != null && dir.canWrite();
    }

    public boolean isStorageReady() {
        return M();
    }

    public boolean isOfflineCapable() {
        return M();
    }

    /** Free bytes where downloads are kept. */
    public long Q() {
        File dir = K();
        return dir == null ? 0L : dir.getUsableSpace();
    }

    /** Bytes the downloads take, as last counted by O(); -1 while unknown. */
    public long P() {
        return usedBytes;
    }

    /** The downloads changed, so their last count is stale. */
    public void b(boolean changed) {
        if (changed) {
            usedBytes = -1L;
        }
    }

    /** Counts the downloads' bytes in the background, then broadcasts STORAGE_UPDATED. */
    public void O() {
        new Thread(() -> countStorage(), "StorageCount").start();
    }

    /** Forgets every download in the store and deletes its files in the background, then counts again (STORAGE_UPDATED). */
    public void H() {
        new Thread(() -> {
            for (Episode episode : PlaylistStore.getInstance().getStoredEpisodes()) {
                PlaylistStore.getInstance().deleteEpisode(episode);
            }
            File dir = K();
            if (dir != null) {
                deleteContents(dir);
            }
            countStorage();
        }, "StorageClear").start();
    }

    private void countStorage() {
        File dir = K();
        usedBytes = dir == null ? 0L : sizeOf(dir);
        StitcherApp.broadcast(new Intent("STORAGE_UPDATED"));
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0L;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteContents(child);
                child.delete();
            }
        }
    }

    /** The episodes found on the device by the last download pass (null between passes). */
    public void a(List episodes) {
        cachedEpisodes = episodes;
    }

    /** The feeds (Podcast) found on the device by the last download pass, with their episodes. */
    public void b(List podcasts) {
        cachedPodcasts = podcasts;
    }

    /** The last download pass's findings are there. */
    public boolean isDataReady() {
        return cachedEpisodes != null && cachedPodcasts != null;
    }

    public CopyOnWriteArrayList getCachedPodcasts() {
        List podcasts = cachedPodcasts;
        return podcasts == null ? new CopyOnWriteArrayList() : new CopyOnWriteArrayList(podcasts);
    }

    /** Auto-download: the favorites are cached for offline use on the scheduled refresh. */
    public boolean isAutoCacheEnabled() {
        return preferences().getBoolean(KEY_AUTO_DOWNLOAD, true);
    }

    public boolean ad() {
        return isAutoCacheEnabled();
    }

    public void setCaching(boolean active) {
        caching = active;
    }

    // ----- audio and notification --------------------------------------------------------------

    /** Audio focus is held. */
    public boolean U() {
        return audioFocus;
    }

    public void f(boolean granted) {
        audioFocus = granted;
    }

    /** The system restricts the app in the background, so the notification stays up. */
    public boolean Z() {
        if (Build.VERSION.SDK_INT >= 28) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return manager != null && manager.isBackgroundRestricted();
        }
        return false;
    }

    /** The app is not exempt from battery optimizations (playback may be cut off). */
    public boolean x() {
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return manager != null && !manager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return false;
    }

    /** The keyguard is up, so no interactive UI is shown. */
    public boolean aa() {
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return manager != null && manager.isKeyguardLocked();
    }

    // ----- cars --------------------------------------------------------------------------------

    /** A Panasonic head unit is connected. */
    public void j(boolean connected) {
        panasonicConnected = connected;
    }

    public boolean X() {
        return panasonicConnected;
    }

    /** A Stitcher Connect head unit is connected. */
    public void k(boolean connected) {
        stitcherConnectConnected = connected;
    }

    public boolean Y() {
        return stitcherConnectConnected;
    }

    /** The Airbiquity transport is connected. */
    public void g(boolean connected) {
        airbiquityConnected = connected;
    }

    /** The SYNC (SDL) session is active. */
    public void h(boolean active) {
        syncSessionActive = active;
    }

    public boolean V() {
        return syncSessionActive;
    }

    /** The lockout screen is shown. */
    public void l(boolean shown) {
        lockoutShown = shown;
    }

    public boolean ab() {
        return lockoutShown;
    }

    /** The device is in car mode. */
    public boolean W() {
        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /** The last protocol used. */
    public String t() {
        return preferences().getString(KEY_LAST_PROTOCOL, "");
    }

    public void a(String protocol) {
        preferences().edit().putString(KEY_LAST_PROTOCOL, protocol).apply();
    }

    /** The saved player state (0 = none); k() clears it and a(int) puts it back. */
    public int j() {
        return preferences().getInt(KEY_SAVED_STATE, 0);
    }

    public void k() {
        preferences().edit().remove(KEY_SAVED_STATE).apply();
    }

    public void a(int state) {
        preferences().edit().putInt(KEY_SAVED_STATE, state).apply();
    }

    /** Stores a preset button's station. */
    public void a(String preset, long stationId, long listId) {
        preferences().edit()
                .putLong(KEY_PRESET + preset + ".stationId", stationId)
                .putLong(KEY_PRESET + preset + ".listId", listId)
                .apply();
    }

    /** A preset button's "stationId" and "listId" (0 when it is not set). */
    public Bundle d(String preset) {
        Bundle bundle = new Bundle();
        bundle.putLong("stationId", preferences().getLong(KEY_PRESET + preset + ".stationId", 0L));
        bundle.putLong("listId", preferences().getLong(KEY_PRESET + preset + ".listId", 0L));
        return bundle;
    }

    /** Writes the stored values out now. */
    public void u() {
        preferences().edit().commit();
    }

    /** The user was loaded again: the stored values (the user's are in the same file) are written out now. */
    public void onUserRefreshed() {
        u();
    }

    // ----- screen ------------------------------------------------------------------------------

    /** The screen size class (Configuration.SCREENLAYOUT_SIZE_*: 3 large, 4 extra large). */
    public int l() {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /** Tablet layout: the smallest screen width is 600dp or more. */
    public boolean ae() {
        return isTablet();
    }

    public float af() {
        return context.getResources().getDisplayMetrics().density;
    }

    /** The material (API 21+) layouts: artwork images, overlay fade, layout margins. */
    public boolean r() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /** The screen is in landscape. */
    public boolean q() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // ----- account -----------------------------------------------------------------------------

    /** This installation's key, made once. */
    public synchronized String s() {
        String id = preferences().getString(KEY_INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences().edit().putString(KEY_INSTALLATION_ID, id).apply();
        }
        return id;
    }

    /** The user has an active premium subscription. */
    public boolean isPremium() {
        return SortOptions.SubscriptionState.ACTIVE.equals(cu.a().u());
    }
}
