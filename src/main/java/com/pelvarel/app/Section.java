package com.pelvarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.cr;

/**
 * Entry points that open PlayerActivity; each returns without starting anything when the app is
 * offline or the first settings check holds.
 */
public class Section {
    public static void launch(Activity activity) {
        launch(activity, false);
    }

    public static void launch(Activity activity, boolean disableAds) {
        if (cr.a().aa() || StitcherApp.isOffline())
            return;

        final Intent intent = new Intent(activity, PlayerActivity.class).setAction("NOW_PLAYING_INFO");

        // SINGLE_TOP with CLEAR_TOP reuses an existing player instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("disableAds", disableAds);

        activity.startActivity(intent);
    }

    public static void launch(Context context, int playlistPosition) {
        if (cr.a().aa() || StitcherApp.isOffline())
            return;

        final Intent intent = new Intent(context, PlayerActivity.class).setAction("NOW_PLAYING_INFO");

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Passes the playlist position to the player as playlistIndex.
        intent.putExtra("playlistIndex", playlistPosition);

        context.startActivity(intent);
    }

    /**
     * Wizard launch sets no action and no CLEAR_TASK and returns its result through requestCode.
     */
    public static void launchFromWizard(AppCompatActivity activity, long feedId, int requestCode) {
        if (cr.a().aa() || StitcherApp.isOffline())
            return;

        final Intent intent = new Intent(activity, PlayerActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("feedId", feedId);
        intent.putExtra("fromWizard", true);
        activity.startActivityForResult(intent, requestCode);
    }
}
