/*
 * Runnable that calls runPendingUpdate on the car-mode activity when it is executed.
 */
package com.pelvarel.automotive;

class AutomotiveActivityCarMode$4
implements Runnable {
    final AutomotiveActivityCarMode carMode;

    AutomotiveActivityCarMode$4(AutomotiveActivityCarMode automotiveActivityCarMode) {
        this.carMode = automotiveActivityCarMode;
    }

    @Override
    public void run() {
        this.carMode.runPendingUpdate();
    }
}
