// Stand-in for Play services' com.google.android.gms.common.api.OptionalPendingResult: a PendingResult
// whose result may already be there (isDone/get); the stand-ins' results always are.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    public OptionalPendingResult(R result) { super(result); }

    public boolean isDone() { return true; }

    public R get() { return result; }
}
