package com.google.android.gms.common;

/**
 * Stand-in for Play Services' connection result: a status code, 0 meaning success.
 */
public class ConnectionResult {
    private final int status;

    public ConnectionResult(int status) {
        this.status = status;
    }

    /** Whether the connection succeeded. */
    public boolean b() {
        return status == 0;
    }
}
