/*
 * Static pass-throughs to android.util.Log that take the tag as a plain string, so callers pass
 * Area.value(); e also logs the throwable's stack trace.
 */
package com.beltetor.sdk.logging;

import android.util.Log;

public class Logger {
    public static void d(String area, String message) {
        Log.d(area, message);
    }

    public static void e(String area, String message, Throwable throwable) {
        Log.e(area, message, throwable);
    }
}
