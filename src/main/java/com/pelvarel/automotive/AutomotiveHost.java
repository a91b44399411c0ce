package com.pelvarel.automotive;

/**
 * Marks an activity that can host the car-mode fragments (AutomotivePlayerFragment checks for it
 * when it is attached).
 */
public interface AutomotiveHost {
}
