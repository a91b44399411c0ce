/*
 * Hosts a StationPlaylistEditFragment for editing a station's playlist, with the title built from
 * the stationName extra. The fragment is created from the launching intent's extras. Grow
 * animations play on entry and exit when cu.a().j() is true, and home finishes the activity.
 */
package com.pelvarel.app;

import android.os.Bundle;
import android.support.v7.cu;
import android.view.MenuItem;

public class StationPlaylistEditingActivity extends ActionBarHelper {
    private static final String LOG_TAG = StationPlaylistEditingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && cu.a().j()) {
            overridePendingTransition(R.anim.grow_in, R.anim.grow_out);
        }

        setContentView(R.layout.playlist_edit_activity);

        String stationName = getIntent().getStringExtra("stationName");
        setTitle(getString(R.string.playlist_editing_activity_title, stationName));

        setupActionBar();

        // On recreation the fragment manager restores the existing fragment, so adding only on
        // first creation avoids stacking a second one in the container.
        if (savedInstanceState == null) {
            StationPlaylistEditFragment metadataFragment = StationPlaylistEditFragment.newInstance(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.playlist_fragment_container, metadataFragment, metadataFragment.getClass().getName()).commit();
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

        if (isFinishing() && cu.a().j()) {
            overridePendingTransition(R.anim.grow_in, R.anim.grow_out);
        }
    }
}
