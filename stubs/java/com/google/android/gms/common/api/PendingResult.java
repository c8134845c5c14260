// Stand-in for Google Play services' PendingResult: hands its result to the callback on the main looper
// after a round trip to the receiver (100 ms).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onResult(result), 100);
    }
}
