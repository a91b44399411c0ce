// Stand-in for the Google Play services result callback (common.api), which no registry serves
// here: called on the main thread with the result of a request.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
