/*
 * Starts the full logger and the session tracker against a local TrackingServer, then waits at
 * most 20 s until the server has recorded an install mark, an install event and a session. The
 * server is built first so that it is listening before the trackers' first tick.
 */
package com.welvira.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.tracking.TrackingServer;

/**
 * Plays an app that starts the full logger and the install tracker, while the stand-in server
 * prints what it receives. Run it with: mvn test -Dtest=TrackerExample
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {
    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A version name is set so that events carry appVersion "1.0".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        TrackingServer server = new TrackingServer();
        try {
            // The full logger is started too, so the install event is also sent.
            AIT.getInstance().initialize(app);
            // "example-cid" is the cid that the install mark's query carries.
            WelviRaTracker.getInstance().initialize(app, "example-cid");

            // The server prints each install mark, install event and session as it records it.
            TrackerTest.await(() -> !server.installMarks.isEmpty() && !server.installEvents.isEmpty() && !server.sessions.isEmpty());
        } finally {
            // finally stops the server even when the wait fails.
            server.stop();
        }
    }
}
