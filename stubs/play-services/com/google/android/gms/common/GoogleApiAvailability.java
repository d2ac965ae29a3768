package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play Services' availability check (play-services-base answers "missing" with no
 * Play Services on the device): it always answers ConnectionResult.SUCCESS, "available".
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
