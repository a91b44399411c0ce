// Stand-in for the Google Play services pending result (common.api), which no registry serves
// here: the answer to a request that arrives later. The callback runs on the main thread; after
// cancel() it never runs. With a timeout, a request still unanswered by then ends with
// Status.TIMEOUT.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {

    public abstract void cancel();

    public abstract void setResultCallback(ResultCallback<? super R> callback);

    public abstract void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit);
}
