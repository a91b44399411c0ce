package com.pelvarel.api.classes;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build-time settings: the logging switches (all off), notification ids, delays, the Bluetooth
 * service UUID, the Facebook app settings, and the backend address override.
 */
public final class AppConfig {
    // logging switches
    public static final boolean DEBUG = false;
    public static final boolean debug = false;
    public static final boolean VERBOSE = false;
    public static final boolean LOG_POST_ACTIONS = false;
    public static final boolean LOG_NETWORK = false;
    public static final boolean DEBUG_DOWNLOADS = false;
    public static final boolean DEBUG_HEAD_UNIT = false;
    public static final boolean DEBUG_PROTOCOL = false;
    public static final boolean DEBUG_TCP = false;
    public static final boolean debugAutomotive = false;
    public static final boolean debugLog = false;
    public static final boolean stationLog = false;
    public static final boolean verboseLog = false;
    public static final boolean debugLogging = false;
    public static final boolean debugMySpin = false;
    public static final boolean debugPlayback = false;

    // notification ids; the player notification is the foreground one, NOTIFICATION_ID the push alert's
    public static final int NOTIFICATION_ID = 4;
    public static final int playerNotificationId = 1;
    public static final int messageNotificationId = 2;
    public static final int DOWNLOAD_NOTIFICATION_ID = 3;

    /** How long a stored post waits after its creation before it is sent (ms); 0 sends at once. */
    public static final long POST_RETRY_DELAY = 0L;
    /** How long after the install a return counts as a referred use of the app (ms). */
    public static final long REFERRAL_MIN_DELAY = 24L * 60L * 60L * 1000L;

    public static final long[] VIBRATE_PATTERN = new long[]{0L, 250L, 250L, 250L};

    /** The RFCOMM service the head units connect to. */
    public static final UUID STITCHER_UUID = UUID.fromString("2bad63e7-65b9-49c1-8800-6233b6bb68a9");

    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String[] FACEBOOK_PERMISSIONS = new String[]{"email", "publish_actions"};

    /**
     * When set (e.g. "http://127.0.0.1:43123"), every backend request goes there instead of the
     * address written in the code; null keeps the code's addresses.
     */
    public static String BACKEND_URL = null;

    private static final Pattern ORIGIN = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*");

    /** Returns url with its scheme://host[:port] replaced by BACKEND_URL when that is set. */
    public static String backendUrl(String url) {
        String backend = BACKEND_URL;
        if (backend == null || url == null) {
            return url;
        }
        Matcher origin = ORIGIN.matcher(url);
        if (!origin.find()) {
            return url;
        }
        if (backend.endsWith("/")) {
            backend = backend.substring(0, backend.length() - 1);
        }
        return backend + url.substring(origin.end());
    }

    private AppConfig() {
    }
}
