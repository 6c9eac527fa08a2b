/*
 * Robolectric tests of GetjarInterimActivity, which starts a cached proxied intent for result and
 * forwards the outcome to Unity as JSON. start builds the launch intent from a request code, a
 * cache key and the callback target. unityMessage pulls the last UnitySendMessage payload out of
 * the log. The tests cover the full round trip, launches that must start nothing, and the checks
 * in addProxiedIntent.
 */
package com.beltetor.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GetjarInterimActivityTest {
    /**
     * The launch intent holds the request code, the cache key of the proxied intent, and the Unity
     * game object and method that get the answer.
     */
    static Intent start(int requestCode, String key, String gameObject, String method) {
        return new Intent()
                .putExtra(GetjarInterimActivity.INTENT_KEY_REQUEST_CODE, requestCode)
                .putExtra(GetjarInterimActivity.INTENT_KEY_PROXIED_INTENT_KEY, key)
                .putExtra(GetjarInterimActivity.INTENT_KEY_CALLBACK_GAME_OBJECT_NAME, gameObject)
                .putExtra(GetjarInterimActivity.INTENT_KEY_CALLBACK_METHOD_NAME, method);
    }

    /** The last message UnityPlayer got for that game object and method. */
    static String unityMessage(String gameObject, String method) {
        // UnityPlayer.UnitySendMessage logs each message under this tag; with no message at all,
        // get throws IndexOutOfBoundsException.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        String line = logs.get(logs.size() - 1).msg;
        String prefix = gameObject + "." + method + "(";
        assertTrue(line, line.startsWith(prefix));
        // Cuts off "Shop.OnResult(" and the closing parenthesis, so "Shop.OnResult({...})" yields
        // "{...}"; a line for another target fails the assertion above.
        return line.substring(prefix.length(), line.length() - 1);
    }

    @Test
    public void resultOfProxiedIntentReachesUnityAsJson() throws Exception {
        Intent proxied = new Intent("com.example.EARN");
        // The intent is cached under "earn" before the activity starts, since the launch intent
        // names it only by key.
        GetjarInterimActivity.addProxiedIntent("earn", proxied);
        // setup runs create, start and resume, which is where the bridge must start the cached
        // intent.
        ActivityController<GetjarInterimActivity> controller = Robolectric.buildActivity(GetjarInterimActivity.class,
                start(GetjarInterimActivity.REQUEST_CODE_EARN, "earn", "Shop", "OnResult")).setup();
        Activity activity = controller.get();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // assertSame checks that the cached object itself is started.
        assertSame(proxied, started.intent);
        // Pins REQUEST_CODE_EARN to 32, the code that the result must come back with.
        assertEquals(32, started.requestCode);
        // Coming back from the proxied activity runs onStart again before the result arrives
        controller.pause().stop().restart();
        // The second onStart must not launch the proxied intent again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Hands the activity a result for the request it started, with the extra coins=5.
        shadowOf(activity).receiveResult(proxied, Activity.RESULT_OK, new Intent("done").putExtra("coins", 5));
        JSONObject json = new JSONObject(unityMessage("Shop", "OnResult"));
        // The message is JSON with request_code, result_code and data, where data is the result
        // intent as intentToJson renders it.
        assertEquals(32, json.getInt("request_code"));
        assertEquals(Activity.RESULT_OK, json.getInt("result_code"));
        assertEquals("done", json.getJSONObject("data").getString("action"));
        assertEquals(5, json.getJSONObject("data").getJSONObject("extras").getInt("coins"));
        // After forwarding the result, the bridge finishes.
        assertTrue(activity.isFinishing());
        // Adding "earn" again would throw if it were still cached, as the last test shows, so this
        // checks that starting the intent took it out of the cache.
        GetjarInterimActivity.addProxiedIntent("earn", proxied);
    }

    @Test
    public void badRequestCodeOrMissingExtraStartsNothing() {
        // Each launch below breaks one thing: unknown code 33, a null key, a key not cached, a
        // null game object, an empty method name, or a key with no code and no callback names.
        GetjarInterimActivity.addProxiedIntent("cached", new Intent("com.example.RESOLVE"));
        Intent[] starts = {
                start(33, "cached", "Shop", "OnResult"),
                start(31, null, "Shop", "OnResult"),
                start(31, "not-cached", "Shop", "OnResult"),
                start(31, "cached", null, "OnResult"),
                start(31, "cached", "Shop", ""),
                new Intent().putExtra(GetjarInterimActivity.INTENT_KEY_PROXIED_INTENT_KEY, "cached"),
        };
        for (Intent intent : starts) {
            Activity activity = Robolectric.buildActivity(GetjarInterimActivity.class, intent).setup().get();
            // None of these launches may start an activity for result.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }
    }

    @Test
    public void addProxiedIntentRefusesEmptyKeyNullIntentAndCachedKey() {
        // "once" is cached first so that the last call hits a key already in the cache.
        GetjarInterimActivity.addProxiedIntent("once", new Intent());
        // An empty key, a null intent and an already cached key are each refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> GetjarInterimActivity.addProxiedIntent("", new Intent()));
        assertThrows(IllegalArgumentException.class, () -> GetjarInterimActivity.addProxiedIntent("other", null));
        assertThrows(IllegalArgumentException.class, () -> GetjarInterimActivity.addProxiedIntent("once", new Intent()));
    }
}
