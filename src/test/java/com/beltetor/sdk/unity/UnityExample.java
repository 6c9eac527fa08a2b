/*
 * Plays a purchase resolution through the bridge and prints the JSON that Unity receives; only
 * unityMessage asserts anything.
 */
package com.beltetor.sdk.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part: caches an intent, starts the bridge, hands back a result for the intent it
 * started and prints what UnityPlayer got. Run it with: mvn test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        Intent purchase = new Intent("com.example.RESOLVE");
        // The key only has to match the one in the launch intent below.
        GetjarInterimActivity.addProxiedIntent("resolve-1", purchase);
        // The callback target is GetjarManager.OnActivityResult, and the resolution request code
        // is echoed in the JSON as request_code.
        Activity bridge = Robolectric.buildActivity(GetjarInterimActivity.class,
                GetjarInterimActivityTest.start(GetjarInterimActivity.REQUEST_CODE_RESOLUTION, "resolve-1", "GetjarManager", "OnActivityResult"))
                .setup().get();

        // If the bridge started nothing, this is null and the line throws NullPointerException.
        Intent started = shadowOf(bridge).getNextStartedActivityForResult().intent;
        // RESULT_OK is -1, and the two extras come out under data.extras as true and "gold".
        shadowOf(bridge).receiveResult(started, Activity.RESULT_OK,
                new Intent("com.example.RESOLVED").putExtra("resolved", true).putExtra("product", "gold"));

        // Prints only the JSON part, with request_code, result_code -1, and data holding the
        // action com.example.RESOLVED and the extras.
        System.out.println("UnityPlayer got: " + GetjarInterimActivityTest.unityMessage("GetjarManager", "OnActivityResult"));
    }
}
