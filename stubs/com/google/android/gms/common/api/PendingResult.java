// Stand-in for Google Play services' PendingResult: holds a result that is already there and
// hands it to the callback when one is set.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
