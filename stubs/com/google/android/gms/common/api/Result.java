// Stand-in for the Google Play services result type (common.api), which no registry serves here:
// anything a PendingResult delivers carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
