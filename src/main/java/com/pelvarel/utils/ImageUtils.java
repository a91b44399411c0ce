package com.pelvarel.utils;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.pelvarel.app.StitcherApp;

/**
 * Sizes artwork bitmaps for where they are shown.
 */
public final class ImageUtils {
    /** The size of an action bar icon, in dp. */
    private static final int MENU_ICON_DP = 32;

    private ImageUtils() {
    }

    /** The artwork scaled to fit the screen's width, keeping its shape (never enlarged). */
    public static Bitmap processBitmap(Bitmap bitmap) {
        int screenWidth = StitcherApp.getAppContext().getResources().getDisplayMetrics().widthPixels;
        if (bitmap.getWidth() <= screenWidth) {
            return bitmap;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) screenWidth / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, screenWidth, height, true);
    }

    /** The artwork's centre square, scaled to an action bar icon. */
    public static Bitmap toMenuIcon(Bitmap bitmap) {
        DisplayMetrics metrics = StitcherApp.getAppContext().getResources().getDisplayMetrics();
        int size = Math.round(MENU_ICON_DP * metrics.density);
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, size, size, true);
    }
}
