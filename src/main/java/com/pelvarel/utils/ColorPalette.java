package com.pelvarel.utils;

import java.util.Locale;

/**
 * Texts for lengths of time: the short label shown before a feed's or an episode's date
 * ("45 min", "1 hr 5 min") and the player's clock ("4:05", "1:02:03").
 */
public final class ColorPalette {
    private ColorPalette() {
    }

    /** The short label of a length in seconds; empty for none. */
    public static String getStatusLabel(int seconds) {
        if (seconds <= 0) {
            return "";
        }
        int minutes = Math.max(1, (seconds + 30) / 60);
        if (minutes < 60) {
            return minutes + " min";
        }
        int hours = minutes / 60;
        minutes = minutes % 60;
        return minutes == 0 ? hours + " hr" : hours + " hr " + minutes + " min";
    }

    /** A feed's label: the same short form of its length in seconds. */
    public static String getColorHex(int seconds) {
        return getStatusLabel(seconds);
    }

    /** The clock form of seconds: m:ss, or h:mm:ss from one hour on. */
    public static String formatTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
