// Stand-in for the app store's SDK utilities, which cannot be had here: it only logs the call
// that would install the store's crash handler.
package com.muzhiwan.embed.utils;

import android.app.Activity;
import android.util.Log;

public class SDKUtils {
    public static void setUnCaughtHandler(Activity activity) {
        Log.d("SDKUtils", "crash handler asked for " + activity.getClass().getName());
    }
}
