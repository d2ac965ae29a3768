package com.google.android.gms.common.api;

import android.support.v4.util.ArrayMap;

import com.google.android.gms.b.an;
import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play Services' exception for a batch of connections of which some failed; its
 * message names the result of each key.
 */
public class i extends Exception {
    public i(ArrayMap<an<?>, ConnectionResult> results) {
        super("Some connections failed: " + results);
    }
}
