package com.google.android.gms.c;

/**
 * Stand-in for Play Services' task completion source: it keeps the result or the exception that
 * completes the task.
 */
public class b<T> {
    private T result;
    private Exception exception;

    public void a(T result) {
        this.result = result;
    }

    public void a(Exception exception) {
        this.exception = exception;
    }
}
