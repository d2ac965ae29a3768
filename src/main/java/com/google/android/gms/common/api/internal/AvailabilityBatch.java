package com.google.android.gms.common.api.internal;

import android.support.v4.util.ArrayMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.AvailabilityException;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Set;

public final class AvailabilityBatch {

    public Set<ApiKey<?>> getKeys() {
        return results.keySet();
    }

    private TaskCompletionSource<Void> completionSource;
    private int pendingCount;
    private ArrayMap<ApiKey<?>, ConnectionResult> results;
    private boolean failed;


    /**
     * pendingCount must start at the number of pending keys; every call decrements it, a repeated
     * key included.
     */
    public void addResult(ApiKey<?> key, ConnectionResult result) {
        results.put(key, result);
        pendingCount--;
        if (!result.isSuccess()) {
            failed = true;
        }

        // completes once every pending result has arrived
        if (pendingCount == 0) {
            // Any result whose isSuccess() returned false makes the whole batch complete with an
            // AvailabilityException instead of null.
            if (failed) {
                completionSource.setException(new AvailabilityException(results));
            } else {
                completionSource.setResult(null);
            }
        }
    }
}
