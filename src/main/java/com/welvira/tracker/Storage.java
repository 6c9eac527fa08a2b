/*
 * Keeps pending events as string values in private SharedPreferences files, one file per event
 * type, keyed by each event's key. Callers store an event, read back all stored data of a type,
 * and delete a session by key. initialize must come first, since every access goes through
 * applicationContext.
 */
package com.welvira.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Singleton that keeps the events still to be sent in the app's private preferences, one file per
 * event type, key to data, so they outlive a restart of the app.
 */
class Storage {
    private static final String PREFERENCES_NAME = "AITStorage_";
    private static Storage instance;

    private Context applicationContext;

    public static Storage getInstance() {
        if (instance == null) {
            instance = new Storage();
        }
        return instance;
    }

    private Storage() {
    }

    /**
     * Must be called before any event is stored or read.
     */
    public void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    private SharedPreferences getPreferences(EventType type) {
        // The file name is the prefix plus the constant name, for example AITStorage_SESSION.
        return applicationContext.getSharedPreferences(PREFERENCES_NAME + type.name(), Context.MODE_PRIVATE);
    }

    public void storeEvent(IStorable event) {
        // commit writes synchronously; storing under a key that already exists replaces its data.
        getPreferences(event.getType()).edit().putString(event.getKey(), event.getData()).commit();
    }

    public ArrayList<String> getEvents(EventType type) {
        ArrayList<String> events = new ArrayList<String>();
        // getAll gives a map, so the list has no defined order and carries no keys; a caller finds
        // the key by parsing the data, since TrackingEvent's id is its key. The cast holds because
        // storeEvent only writes strings into these files.
        for (Object data : getPreferences(type).getAll().values()) {
            events.add((String) data);
        }
        return events;
    }

    public ArrayList<String> getSessions() {
        return getEvents(EventType.SESSION);
    }

    public void deleteSession(String key) {
        // Removing a key that is not stored changes nothing.
        getPreferences(EventType.SESSION).edit().remove(key).commit();
    }
}
