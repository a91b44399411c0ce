/*
 * Runnable whose run broadcasts SLOW_NETWORK; the car-mode receiver answers that action with an
 * untimed slow-network warning.
 */
package com.pelvarel.automotive;

import android.content.Intent;

import com.pelvarel.app.StitcherApp;

class AutomotiveActivityCarMode$2
implements Runnable {
    final AutomotiveActivityCarMode carMode;

    AutomotiveActivityCarMode$2(AutomotiveActivityCarMode automotiveActivityCarMode) {
        this.carMode = automotiveActivityCarMode;
    }

    @Override
    public void run() {
        Intent intent = new Intent("SLOW_NETWORK");
        StitcherApp.sendLocalBroadcast(intent);
    }
}
