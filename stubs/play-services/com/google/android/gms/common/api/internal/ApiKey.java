package com.google.android.gms.common.api.internal;

/**
 * Stand-in for Play Services' key of an API connection; keys compare by identity.
 */
public class ApiKey<O> {
}
