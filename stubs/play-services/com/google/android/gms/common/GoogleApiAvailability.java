package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play Services' availability check (Play Services is not served here): it always
 * answers 0, "available".
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
