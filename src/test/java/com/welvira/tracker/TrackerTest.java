/*
 * Robolectric tests that start WelviRaTracker and AIT against a fresh local TrackingServer per
 * test, then check what reaches each of its three hosts and what stays in Storage and in the
 * preferences. The trackers run on their own timers with a first tick at 10 s, so the tests poll
 * with await instead of stepping them. restartApp cancels those timers and clears the singletons
 * by reflection. It runs after each test, and inside one test it plays a second launch over the
 * same preferences.
 */
package com.welvira.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.tracking.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private Context app;
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Gives the package a versionName so that TrackingEvent reads "1.0" as appVersion.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        // A new server per test, so its lists start empty.
        server = new TrackingServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Cancelling the timers keeps this test's trackers from posting to the next test's server.
        restartApp();
    }

    @Test
    public void installMarkIsSentOnceAndNotInALaterRun() throws Exception {
        WelviRaTracker.getInstance().initialize(app, "cid-1");

        await(() -> server.installMarks.size() == 1);
        // The mark's query must be exactly cid, a numeric timestamp and device; the + between
        // android and phone is escaped in the pattern.
        assertTrue(server.installMarks.get(0).matches("cid=cid-1&timestamp=\\d+&device=android\\+phone"));
        // The tracker's own install flag in its WelviRaSettings file, with the key spelt as the
        // tracker spells it.
        await(() -> app.getSharedPreferences("WelviRaSettings", Context.MODE_PRIVATE)
                .getBoolean("WelviRaIntallTrackedSettings", false));

        // Second launch: the singletons and timers are gone, but the preferences, flag included,
        // remain.
        restartApp();
        WelviRaTracker.getInstance().initialize(app, "cid-1");
        // 12 s is past the first tick at 10 s, so a second mark would have arrived by now.
        Thread.sleep(12000);
        assertEquals(1, server.installMarks.size());
    }

    @Test
    public void sessionIsPostedAndDeleted() throws Exception {
        WelviRaTracker.getInstance().initialize(app, "cid-1");

        await(() -> server.sessions.size() == 1);
        JSONObject session = new JSONObject(server.sessions.get(0));
        // Every field of the session payload must be present.
        for (String key : new String[] {"tid", "v", "cid", "db", "dm", "sid", "ts", "sk", "en", "os", "osv", "cmn", "ch"}) {
            assertTrue(key, session.has(key));
        }
        assertEquals("session", session.getString("en"));
        assertEquals(app.getPackageName(), session.getString("tid"));
        // Once the server accepts the session, it must be deleted from Storage.
        await(() -> Storage.getInstance().getSessions().isEmpty());
    }

    @Test
    public void sessionAnsweredWithErrorStaysStored() throws Exception {
        // From here on, every session is answered with 503.
        server.answerSessionsWith(503);
        WelviRaTracker.getInstance().initialize(app, "cid-1");

        // The install mark shows that the tracker has ticked; the 2 s after it give the session
        // request time to be refused.
        await(() -> server.installMarks.size() == 1);
        Thread.sleep(2000);
        assertTrue(server.sessions.isEmpty());
        // A refused session is not deleted.
        assertEquals(1, Storage.getInstance().getSessions().size());
    }

    @Test
    public void installEventBringsChannelAndCampaign() throws Exception {
        // The full logger is what sends the install event.
        AIT.getInstance().initialize(app);
        WelviRaTracker.getInstance().initialize(app, "cid-1");

        await(() -> server.installEvents.size() == 1);
        String query = server.installEvents.get(0);
        // The query starts with the package as app_id and ends with sdk_ver=0.1.
        assertTrue(query, query.startsWith("app_id=" + app.getPackageName() + "&timestamp="));
        assertTrue(query, query.endsWith("&sdk_ver=0.1"));
        SharedPreferences pref = app.getSharedPreferences(EventsTracker.PREFERENCES_NAME, Context.MODE_PRIVATE);
        await(() -> pref.getBoolean(EventsTracker.PREFERENCES_INSTALL_TRACKED_FIELD, false));
        // "store" comes from this app id's row in the server's attribution table.
        assertEquals("store", pref.getString(EventsTracker.PREFERENCES_CHANNEL_FIELD, null));

        // A session made after the answer carries the saved channel and campaign.
        AIT.getInstance().trackSession();
        List<String> sessions = Storage.getInstance().getSessions();
        TrackingEvent session = TrackingEvent.fromJson(sessions.get(sessions.size() - 1));
        assertEquals("store", session.channel);
        assertEquals("launch", session.campaign);
    }

    @Test
    public void installAnswerWithoutChannelAndCampaignStillSetsFlag() throws Exception {
        server.stop();
        // /dev/null gives an empty table, so the install event is answered with {}.
        server = new TrackingServer(new File("/dev/null"));
        AIT.getInstance().initialize(app);

        SharedPreferences pref = app.getSharedPreferences(EventsTracker.PREFERENCES_NAME, Context.MODE_PRIVATE);
        await(() -> pref.getBoolean(EventsTracker.PREFERENCES_INSTALL_TRACKED_FIELD, false));
        // No channel in the answer means nothing is saved, yet the install flag above is still
        // set.
        assertFalse(pref.contains(EventsTracker.PREFERENCES_CHANNEL_FIELD));
    }

    @Test
    public void connectivityBroadcastStartsSendingWhenOfflineAtStart() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at start.
        shadowOf(cm).setActiveNetworkInfo(null);
        WelviRaTracker.getInstance().initialize(app, "cid-1");

        // A connected, available Wi-Fi network; the arguments are detailed state, type, subtype,
        // availability and state.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // Runs the queued broadcast on the main looper, so a registered connectivity receiver sees
        // it now.
        shadowOf(Looper.getMainLooper()).idle();

        // The mark and the session still arrive, and the install flag gets set.
        await(() -> server.installMarks.size() == 1 && server.sessions.size() == 1);
        await(() -> app.getSharedPreferences("WelviRaSettings", Context.MODE_PRIVATE)
                .getBoolean("WelviRaIntallTrackedSettings", false));
    }

    @Test
    public void nullContextOrCidThrows() {
        // A null cid or a null context is refused with NullPointerException.
        assertThrows(NullPointerException.class, () -> WelviRaTracker.getInstance().initialize(app, null));
        assertThrows(NullPointerException.class, () -> WelviRaTracker.getInstance().initialize(null, "cid-1"));
    }

    /** Waits up to 20 s, past the trackers' first tick at 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms, at most 200 times, which makes 20 s; a condition met at 11.3 s
        // returns after about 113 polls.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // A final check, so that a condition met during the last sleep still passes.
        assertTrue("not reached in 20 s", condition.getAsBoolean());
    }

    /** Stops the trackers' timers and drops their singletons, as the end of the app's process would. */
    private static void restartApp() throws Exception {
        // Each tracker keeps a Timer in its task; a missing singleton, task or timer skips the
        // cancel, and a renamed field fails with NoSuchFieldException.
        for (Class<?> type : new Class<?>[] {WelviRaTracker.class, EventsTracker.class}) {
            Object singleton = field(type, "instance").get(null);
            Object task = singleton == null ? null : field(type, "task").get(singleton);
            Object timer = task == null ? null : field(task.getClass(), "timer").get(task);
            if (timer != null) {
                ((Timer) timer).cancel();
            }
        }
        // Clearing all four instance fields makes the next getInstance build new objects, as a new
        // process would.
        for (Class<?> type : new Class<?>[] {WelviRaTracker.class, EventsTracker.class, AIT.class, Storage.class}) {
            field(type, "instance").set(null, null);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // Lifts private access so that the fields above can be read and written.
        field.setAccessible(true);
        return field;
    }
}
