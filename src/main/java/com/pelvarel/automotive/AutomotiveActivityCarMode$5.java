/*
 * Runnable that calls runPendingCheck on the car-mode activity when it is executed.
 */
package com.pelvarel.automotive;

class AutomotiveActivityCarMode$5
implements Runnable {
    final AutomotiveActivityCarMode carMode;

    AutomotiveActivityCarMode$5(AutomotiveActivityCarMode automotiveActivityCarMode) {
        this.carMode = automotiveActivityCarMode;
    }

    @Override
    public void run() {
        this.carMode.runPendingCheck();
    }
}
