/*
 * Shows the listen-later overlay. When cu.a().t() is true it fills the title, message and caption
 * views with the listen-later alert texts; otherwise it finishes the activity right after setting
 * its layout.
 */
package com.pelvarel.app;

import android.os.Bundle;
import android.support.v7.cu;
import android.widget.TextView;

public class ListenLaterOverlayActivity extends OverlayActivity {
    private static final String overlayLogTag =
        ListenLaterOverlayActivity.class.getSimpleName();

    @Override
    public String getTrackingName() {
        return "SEEN_OVERLAY_LISTEN_LATER";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listen_later_overlay);

        cu userSettings = cu.a();
        // Only this branch fills in the texts. Otherwise finish() ends the overlay at once, after
        // its layout has already been set.
        if (userSettings.t()) {
            TextView textView = TextView.class.cast(findViewById(R.id.notificationTitle));
            textView.setText(R.string.listen_later_alert);
            textView = TextView.class.cast(findViewById(R.id.notificationMsg));
            textView.setText(R.string.listen_later_alert_msg);
            textView = TextView.class.cast(findViewById(R.id.notificationCaption));
            textView.setText(R.string.listen_later_alert_cap);
        } else {
            finish();
        }
    }
}
