package com.pelvarel.app;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.cu;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.AdCartManager;

/**
 * Base of the app's screens: the action bar set-up, the foreground tracking (StitcherApp counts
 * the started screens), the result of a pending overlay, and the roadblock ad shown over the
 * screen in front once one has been loaded.
 */
public abstract class ActionBarHelper extends AppCompatActivity implements DialogHost {
    /** The action bar's search item and its view, when the screen has one. */
    protected MenuItem searchMenuItem;
    protected SearchView searchView;

    private final ActionBarHelper$1 actionBarReceiver = new ActionBarHelper$1(this, "ActionBarReceiver");
    private boolean destroyed = false;
    private boolean resumed = false;

    /** Shows the title and the up button in the action bar; the screen handles android.R.id.home. */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /** Finishing, or already destroyed: no dialog, fragment or screen may be shown from it. */
    public boolean isFinishedOrDestroyed() {
        return isFinishing() || isDestroyed();
    }

    @Override
    public boolean isDestroyed() {
        return this.destroyed || super.isDestroyed();
    }

    /**
     * A roadblock has been loaded: the screen in front shows it, once the welcome wizard is done.
     * RoadblockAdActivity takes the waiting ad from AdCartManager.
     */
    public void refreshRoadBlock() {
        if (!this.resumed || isFinishedOrDestroyed() || (this instanceof RoadblockAdActivity) || !cu.a().ab()) {
            return;
        }
        if (AdCartManager.getInstance().getRoadblockUrl() != null) {
            startActivity(new Intent(this, RoadblockAdActivity.class));
        }
    }

    /** The media session changed: the volume keys control the playback stream while an episode is loaded. */
    static void updateMediaSession(ActionBarHelper activity) {
        activity.setVolumeControlStream((PlaybackService.getCurrentEpisode() != null) ? AudioManager.STREAM_MUSIC : AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.actionBarReceiver.registerLocalReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        StitcherApp.onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
    }

    @Override
    protected void onPause() {
        this.resumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        StitcherApp.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        this.destroyed = true;
        this.actionBarReceiver.unregisterLocalReceiver();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An overlay shown through OverlayActivity.showOverlay has returned: the next one may show.
        OverlayActivity.consumeOverlayResult(requestCode, resultCode, data);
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
