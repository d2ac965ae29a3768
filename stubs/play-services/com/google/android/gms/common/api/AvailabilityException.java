package com.google.android.gms.common.api;

import android.support.v4.util.ArrayMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.ApiKey;

/**
 * Stand-in for Play Services' exception for a batch of connections of which some failed; its
 * message names the result of each key. It belongs to play-services-base, which would also bring
 * the real GoogleApiAvailability in place of its stand-in.
 */
public class AvailabilityException extends Exception {
    public AvailabilityException(ArrayMap<ApiKey<?>, ConnectionResult> results) {
        super("Some connections failed: " + results);
    }
}
