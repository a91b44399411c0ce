package com.pelvarel.app;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.cu;

/**
 * A screen shown once under a tracking name: starting it records that name as seen (the flag
 * cu.n(name) reads), the way OverlayActivity records its overlays. It counts towards the app being
 * in the foreground like the other screens.
 */
public abstract class TrackedActivity extends AppCompatActivity implements DialogHost {

    public abstract String getTrackingName();

    @Override
    protected void onStart() {
        super.onStart();
        StitcherApp.onActivityStarted(this);
        cu.a().a(getTrackingName(), true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        StitcherApp.onActivityStopped(this);
    }

    @Override
    public void onAppEnterForeground() {
        StitcherApp.sendLocalBroadcast(new Intent("HIDE_PLAY_STATUS_NOTIFICATION"));
        LaunchContainer.onEnterForeground();
    }

    @Override
    public void onAppEnterBackground() {
        StitcherApp.sendLocalBroadcast(new Intent("SHOW_PLAY_STATUS_NOTIFICATION"));
    }
}
