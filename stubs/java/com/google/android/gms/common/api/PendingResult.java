// Stand-in for Play services' com.google.android.gms.common.api.PendingResult: the result of a call,
// handed to the callback on the main looper (the stand-ins know every result when the call returns).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    protected final R result;

    public PendingResult(R result) { this.result = result; }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
