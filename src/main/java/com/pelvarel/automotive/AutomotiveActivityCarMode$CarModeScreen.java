/*
 * Three car-mode screen values: NOW_PLAYING, FRONT_PAGE and UNKNOWN.
 */
package com.pelvarel.automotive;

public enum AutomotiveActivityCarMode$CarModeScreen {
    NOW_PLAYING,
    FRONT_PAGE,
    UNKNOWN
}
