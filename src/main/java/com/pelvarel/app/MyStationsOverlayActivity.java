/*
 * An overlay screen that shows the my-stations layout and reports a fixed tracking name. It swaps
 * in other title and message texts when cu.a().t() returns true, and it broadcasts
 * OPEN_DRAWER_IF_CLOSED locally when it is destroyed.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.cu;
import android.widget.TextView;

public class MyStationsOverlayActivity extends OverlayActivity {
    private static final String TAG = MyStationsOverlayActivity.class.getSimpleName();

    @Override
    public String getTrackingName() {
        return "SEEN_OVERLAY_MY_STATIONS";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_mystations);

        final cu settings = cu.a();
        // The texts are replaced only when this check holds; otherwise the texts set by the layout
        // stay as they are.
        if (settings.t()) {
            TextView.class.cast(findViewById(R.id.stationsTitle)).setText(R.string.stations_title);
            TextView.class.cast(findViewById(R.id.stationsMessage)).setText(R.string.station_message_2);
            TextView.class.cast(findViewById(R.id.episodesMessage)).setText(R.string.episode_message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The broadcast goes out on every destroy, whatever ended the overlay.
        StitcherApp.sendLocalBroadcast(new Intent("OPEN_DRAWER_IF_CLOSED"));
    }
}
