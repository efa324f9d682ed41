// Stand-in for Play services' com.google.android.gms.common.api.OptionalPendingResult: a PendingResult
// whose result may already be there (isDone/get); otherwise it reaches the callback.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    private final boolean done;

    public OptionalPendingResult(R result, boolean done) {
        super(result);
        this.done = done;
    }

    public boolean isDone() { return done; }

    public R get() { return result; }
}
