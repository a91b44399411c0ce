/*
 * Severity levels that the car-mode receiver passes to showMessage and showTimedMessage.
 */
package com.pelvarel.automotive;

public enum AutomotiveActivityCarMode$MessageLevel {
    MESSAGE,
    WARNING,
    ERROR
}
