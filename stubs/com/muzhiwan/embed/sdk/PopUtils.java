// Stand-in for the app store's pop-up SDK, which cannot be had here: it only logs what the real
// one would do with its pop-up window.
package com.muzhiwan.embed.sdk;

import android.app.Activity;
import android.util.Log;

public class PopUtils {
    private static final String TAG = "PopUtils";

    public static void xiaozemaliya(Activity activity) {
        Log.d(TAG, "set up for " + activity.getClass().getName());
    }

    public static void showWindow(Activity activity) {
        Log.d(TAG, "window shown over " + activity.getClass().getName());
    }

    public static void hideWindow(Activity activity) {
        Log.d(TAG, "window hidden over " + activity.getClass().getName());
    }
}
