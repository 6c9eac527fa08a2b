/*
 * Singleton that sets up Storage with the application context and starts the EventsTracker,
 * passing true for the full logger and false for sessions-only, then lets the app queue session
 * events. One of the two initialize methods must run before trackSession, which needs
 * applicationContext and an initialized Storage. The full path also commits an initialization time
 * to the EventsTracker preferences, which isFullLoggerInitialized reads back through any context
 * without touching the singleton.
 */
package com.welvira.tracker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Entry point of the events logger: the full logger tracks the install event and sessions, the
 * sessions-only one, which WelviRaTracker starts, sessions alone.
 */
public class AIT {
    private static AIT instance;

    /**
     * Set by start to the application context rather than the caller's; it is null until an
     * initialize method runs, and trackSession then fails while building the event.
     */
    private Context applicationContext;

    public static AIT getInstance() {
        if (instance == null) {
            instance = new AIT();
        }
        return instance;
    }

    private AIT() {
    }

    /**
     * Starts the full logger and records when, so that a sessions-only task stops for good.
     */
    public AIT initialize(Context context) {
        // start must come first, because the preferences below are read through
        // applicationContext, which start sets.
        start(context);
        SharedPreferences pref = applicationContext.getSharedPreferences(EventsTracker.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the time is stored before EventsTracker starts on the
        // next line.
        pref.edit().putLong(EventsTracker.PREFERENCES_INITIALIZATION_TIME_FIELD, System.currentTimeMillis()).commit();
        EventsTracker.getInstance().initialize(applicationContext, true);
        return this;
    }

    public AIT initializeSessionsOnly(Context context) {
        start(context);
        EventsTracker.getInstance().initialize(applicationContext, false);
        return this;
    }

    private void start(Context context) {
        applicationContext = context.getApplicationContext();
        Storage.getInstance().initialize(applicationContext);
    }

    public void trackSession() {
        // The event is built now, so it carries the channel and campaign saved so far, and it is
        // stored under its fresh UUID key in the SESSION file.
        Storage.getInstance().storeEvent(new TrackingEvent(applicationContext, EventType.SESSION));
    }

    public static boolean isFullLoggerInitialized(Context context) {
        SharedPreferences pref = context.getSharedPreferences(EventsTracker.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // 0 is the fallback when no time was ever stored; a stored currentTimeMillis is never 0,
        // so any saved value reads as initialized.
        return pref.getLong(EventsTracker.PREFERENCES_INITIALIZATION_TIME_FIELD, 0) != 0;
    }
}
