package com.google.android.gms.b;

import android.support.v4.util.ArrayMap;

import com.google.android.gms.common.ConnectionResult;

import java.util.Set;

public final class a {

    public Set<an<?>> a() {
        return a.keySet();
    }

    private com.google.android.gms.c.b<Void> b;
    private int c;
    private ArrayMap<an<?>, ConnectionResult> a;
    private boolean d;


    /**
     * c must start at the number of pending keys; every call decrements it, a repeated key
     * included.
     */
    public void a(an<?> key, ConnectionResult result) {
        a.put(key, result);
        c--;
        if (!result.b()) {
            d = true;
        }

        // completes once every pending result has arrived
        if (c == 0) {
            // Any result whose b() returned false makes the whole batch complete with i instead of
            // null.
            if (d) {
                com.google.android.gms.common.api.i exception = new com.google.android.gms.common.api.i(a);
                b.a(exception);
            } else {
                b.a((Void) null);
            }
        }
    }
}
