/*
 * Builds one event at construction: a random UUID that serves as both id and Storage key, the
 * current time, the app and OS versions, a SHA-1 security key, and the campaign and channel from
 * EventsTracker's preferences. getData writes these fields as JSON for Storage, and fromJson reads
 * such text back through the private constructor, so stored events round-trip. A missing app
 * version is left out of the JSON and comes back as null.
 */
package com.welvira.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked event as it is stored and sent. The campaign and channel are those that the install
 * answer saved, empty until then.
 */
class TrackingEvent implements IStorable {
    /**
     * Public and mutable, so that fromJson can fill them directly.
     */
    public String id;
    public long timestamp;
    public String appVersion;
    public String osName;
    public String osVersion;
    public String securityKey;
    public EventType type;
    public String campaign;
    public String channel;

    /**
     * Only fromJson uses this constructor, and it sets every field from the JSON.
     */
    private TrackingEvent() {
    }

    public TrackingEvent(Context context, EventType type) {
        this.type = type;
        // A fresh random UUID per event, so that two events do not overwrite each other in
        // Storage.
        id = UUID.randomUUID().toString();
        timestamp = System.currentTimeMillis();
        try {
            // On NameNotFoundException appVersion stays null and only a debug line is logged;
            // versionName itself can also be null.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AdsLog.d("Tracking event: no package info " + e.toString());
        }
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
        // The key hashes the package name with the millisecond timestamp appended:
        // "com.example.app" and 1234 give the SHA-1 of "com.example.app1234", which is 40 hex
        // characters.
        securityKey = hash(context.getPackageName() + timestamp);

        SharedPreferences pref = context.getSharedPreferences(EventsTracker.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Both values are "" until the install answer has saved a campaign or channel.
        campaign = pref.getString(EventsTracker.PREFERENCES_CAMPAIGN_FIELD, "");
        channel = pref.getString(EventsTracker.PREFERENCES_CHANNEL_FIELD, "");
    }

    /**
     * The SHA-1 of the text, in hex.
     */
    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                // %02x gives two lowercase hex digits per byte, keeping the leading zero and
                // writing negative bytes as 80 to ff, so 20 bytes make 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // SHA-1 and UTF-8 are required on every Java platform, so this only turns the checked
            // exceptions into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getData() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("timestamp", timestamp);
            // put with a null value adds no key, so a null appVersion, osVersion or similar field
            // is left out of the JSON.
            json.put("appVersion", appVersion);
            json.put("osName", osName);
            json.put("osVersion", osVersion);
            json.put("securityKey", securityKey);
            // name() is used rather than getName() so that valueOf can read the value back in
            // fromJson.
            json.put("type", type.name());
            json.put("campaign", campaign);
            json.put("channel", channel);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getKey() {
        return id;
    }

    @Override
    public EventType getType() {
        return type;
    }

    public static TrackingEvent fromJson(String data) {
        try {
            JSONObject json = new JSONObject(data);
            TrackingEvent event = new TrackingEvent();
            // id and timestamp are required: without them getString and getLong throw, and the
            // catch below reports that as IllegalArgumentException.
            event.id = json.getString("id");
            event.timestamp = json.getLong("timestamp");
            // Absent optional fields come back as null, matching what getData left out.
            event.appVersion = json.optString("appVersion", null);
            event.osName = json.optString("osName", null);
            event.osVersion = json.optString("osVersion", null);
            event.securityKey = json.optString("securityKey", null);
            // An unknown type name makes valueOf throw IllegalArgumentException itself, outside
            // the catch.
            event.type = EventType.valueOf(json.getString("type"));
            event.campaign = json.optString("campaign", null);
            event.channel = json.optString("channel", null);
            return event;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a stored event: " + data, e);
        }
    }
}
