/*
 * Static logging helper that writes every message under one fixed tag. String.valueOf turns a null
 * message or throwable into the text "null" instead of throwing.
 */
package com.renratro.diag.statistic;

import android.util.Log;

/**
 * Logs the diag library's messages and caught errors.
 */
public final class DiagLogger {
    private static final String TAG = "DiagLogger";

    /**
     * Private and empty, because every member is static.
     */
    private DiagLogger() {
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void throwable(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
