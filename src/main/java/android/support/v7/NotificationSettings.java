package android.support.v7;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvarel.app.StitcherApp;

/**
 * The preload settings, kept in the app's preference file.
 */
public class NotificationSettings {
    static final String KEY_PRELOAD_SETTING = "preload_setting";
    static final String KEY_PRELOAD_REPORT = "preload_completion_report";

    private static final NotificationSettings instance = new NotificationSettings();

    public static NotificationSettings getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return StitcherApp.getAppContext().getSharedPreferences(StitcherApp.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** 0 turns preloading of the favorites off; any other value turns it on (the default, 1). */
    public int getPreloadSetting() {
        return preferences().getInt(KEY_PRELOAD_SETTING, 1);
    }

    /** Whether each preload is reported to the backend (default on). */
    public boolean isPreloaderCompletionReportEnabled() {
        return preferences().getBoolean(KEY_PRELOAD_REPORT, true);
    }
}
