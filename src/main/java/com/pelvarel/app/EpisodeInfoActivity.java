/*
 * Hosts the episode info screen with a mini player and an action bar. onCreate reads fromPlayer
 * and frontPagePos from the launching intent. fromPlayer decides whether the player menu item just
 * closes this screen or opens the player. When cu.a().j() returns true, custom animations run on a
 * fresh creation and when the activity finishes. setFinishWhenStopped lets a caller ask for the
 * activity to finish the next time it stops.
 */
package com.pelvarel.app;

import android.os.Bundle;
import android.support.v7.cu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

public class EpisodeInfoActivity extends MiniPlayerActivity {

    private static final String TAG = EpisodeInfoActivity.class.getSimpleName();
    private boolean finishWhenStopped = false;
    private boolean fromPlayer = false;
    /**
     * -1 when the intent has no frontPagePos extra.
     */
    private int frontPagePos;

    public void setFinishWhenStopped(boolean finishWhenStopped) {
        this.finishWhenStopped = finishWhenStopped;
    }

    public boolean isFromPlayer() {
        return fromPlayer;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // bundle is null only on a fresh creation, so the enter animation is skipped when the
        // activity is recreated from saved state.
        if (bundle == null
                && cu.a().j()) {
            overridePendingTransition(R.anim.activity_appear,
                    R.anim.activity_fade_out);
        }

        setContentView(R.layout.episode_info_activity);

        fromPlayer = getIntent().getBooleanExtra("fromPlayer", false);
        frontPagePos = getIntent().getIntExtra("frontPagePos", -1);

        // set title after inflating
        setTitle(R.string.episode_info_activity_label);
        setupActionBar();

        miniPlayerView = ViewGroup.class.cast(
                findViewById(R.id.episode_info_mini_player));
        initMiniPlayer2();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        playerMenuItem = menu.findItem(R.id.menuPlayer);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menuPlayer:
                if (fromPlayer) {
                    finish();
                    return true;
                } else {
                    openPlayer(false);
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing limits the exit animation to pauses caused by finish, not to pauses caused
        // by another screen covering this one.
        if (isFinishing() && cu.a().j()) {
            overridePendingTransition(R.anim.left_transition_offscreen, R.anim.center_transition_offscreen);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (finishWhenStopped) {
            // Cleared before finish, so one request causes at most one finish.
            finishWhenStopped = false;
            finish();
        }
    }
}
