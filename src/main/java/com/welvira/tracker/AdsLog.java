/*
 * Static log under one tag, gated by two public switches; d and w write at Log.DEBUG and Log.WARN.
 */
package com.welvira.tracker;

import android.util.Log;

/**
 * The trackers' log: off unless initialize turns it on, and then only from lowestLevel up
 * (android.util.Log priorities).
 */
class AdsLog {
    private static final String TAG = "WelviRa";

    public static boolean logEnabled;
    /**
     * ASSERT is the highest priority, so nothing prints until this is lowered; at Log.WARN, w
     * prints and d does not.
     */
    public static int lowestLevel = Log.ASSERT;

    public static void d(String message) {
        log(Log.DEBUG, message);
    }

    public static void w(String message) {
        log(Log.WARN, message);
    }

    private static void log(int priority, String message) {
        if (logEnabled && priority >= lowestLevel) {
            Log.println(priority, TAG, message);
        }
    }
}
