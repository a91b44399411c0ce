/*
 * Runnable whose run broadcasts NO_NETWORK; the car-mode receiver handles that action in its
 * default branch with a no-network warning.
 */
package com.pelvarel.automotive;

import android.content.Intent;

import com.pelvarel.app.StitcherApp;

class AutomotiveActivityCarMode$3
implements Runnable {
    final AutomotiveActivityCarMode carMode;

    AutomotiveActivityCarMode$3(AutomotiveActivityCarMode automotiveActivityCarMode) {
        this.carMode = automotiveActivityCarMode;
    }

    @Override
    public void run() {
        Intent intent = new Intent("NO_NETWORK");
        StitcherApp.sendLocalBroadcast(intent);
    }
}
