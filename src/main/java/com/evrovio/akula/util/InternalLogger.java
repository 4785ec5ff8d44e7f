/*
 * Sends messages to the Android log under one fixed tag, but only while a single static switch
 * shared by all callers is on; that switch starts off.
 */
package com.evrovio.akula.util;

import android.util.Log;

/**
 * A Logger that write the stuff out to the Android log system.
 */
public class InternalLogger {

    private static final String TAG = "Akula";
    /**
     * Read on every logging call, so changing it affects the next message without any other setup.
     */
    private static boolean enabled = false;

    public static void setLoggingEnabled(boolean enabled) {
        InternalLogger.enabled = enabled;
    }

    public static boolean isLoggingEnabled() {
        return enabled;
    }

    public static void v(final String message) {
        if (enabled) Log.v(TAG, message);
    }

    public static void d(final String message) {
        if (enabled) Log.d(TAG, message);
    }

    public static void i(final String message) {
        if (enabled) Log.i(TAG, message);
    }

    public static void w(final String message) {
        if (enabled) Log.w(TAG, message);
    }

    public static void w(final String message, final Throwable throwable) {
        if (enabled) Log.w(TAG, message, throwable);
    }

    public static void e(final String message, final Throwable throwable) {
        if (enabled) Log.e(TAG, message, throwable);
    }

    /**
     * Log.wtf reports a condition that should never happen, and depending on system configuration
     * it can end the process.
     */
    public static void wtf(final String message, final Throwable throwable) {
        if (enabled) Log.wtf(TAG, message, throwable);
    }
}
