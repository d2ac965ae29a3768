package com.google.android.gms.b;

/**
 * Stand-in for Play Services' key of an API connection; keys compare by identity.
 */
public class an<O> {
}
