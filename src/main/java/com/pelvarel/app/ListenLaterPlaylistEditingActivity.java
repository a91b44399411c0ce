/*
 * Hosts the listen-later playlist editor. On first creation it slides in when cu.a().j() is true,
 * titles itself with the "stationName" extra and adds a ListenLaterPlaylistFragment built from all
 * of the intent's extras. The home button finishes it, and onPause plays the same slide animation
 * while finishing.
 */
package com.pelvarel.app;

import android.os.Bundle;
import android.support.v7.cu;
import android.view.MenuItem;

public class ListenLaterPlaylistEditingActivity extends ActionBarHelper {
    private static final String playlistEditingLogTag =
        ListenLaterPlaylistEditingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The slide animation runs only on a fresh start, not on recreation from saved state, and
        // only when cu.a().j() is true.
        if (savedInstanceState == null &&
            cu.a().j()) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }

        setContentView(R.layout.playlist_editing_activity);

        setTitle(getString(R.string.title_playlist_editing,
                           getIntent().getStringExtra("stationName")));

        setupActionBar();

        // On recreation the fragment manager restores the earlier fragment, so adding another
        // would put two in the holder.
        if (savedInstanceState == null) {
            ListenLaterPlaylistFragment playlistFragment =
                ListenLaterPlaylistFragment.newInstance(getIntent().getExtras());

            getSupportFragmentManager().
                beginTransaction().
                add(R.id.playlistFragmentHolder, playlistFragment, playlistFragment.getClass().getName()).
                commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isFinishing() &&
            cu.a().j()) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }
}
