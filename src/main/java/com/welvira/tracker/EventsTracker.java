/*
 * Queues an install event and periodically uploads stored install and session events to tracking
 * servers. A single EventsTracker is set up once by initialize. That call reads an install-tracked
 * flag from its own preference file, derives a device ID and starts an EventTrackingTask. While
 * the network is up, the task runs on its own Timer 10 s after creation and then every 30 s.
 * Without a connection it cancels itself and registers connectionReceiver, which starts a fresh
 * task once connectivity returns. Uploads read from and delete from Storage, and the install
 * reply's channel and campaign are saved to preferences.
 */
package com.welvira.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class EventsTracker {
    /**
     * Sent as the sdk_ver parameter of the install URL.
     */
    public static String SDK_VERSION = "0.1";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static EventsTracker instance;

    private Context applicationContext;
    private boolean trackInstalls;
    /**
     * Loaded from preferences in initialize and set true after a 200 install reply. While it is
     * false and trackInstalls is on, every run tries the install upload again.
     */
    private boolean installTracked;
    private boolean initialized;
    private String appId;
    private String deviceId;
    private String deviceBrand;
    private String deviceModel;
    /**
     * The current upload task. It is replaced only when null or cancelled, so initialize and
     * connectionReceiver do not start a second live timer.
     */
    private EventTrackingTask task;

    public static EventsTracker getInstance() {
        if (instance == null) {
            instance = new EventsTracker();
        }
        return instance;
    }

    /**
     * Only the first call has any effect; later calls log a warning and return, even with a
     * different trackInstalls. An INSTALL event is stored only when install tracking is on, the
     * install is not yet confirmed and Storage holds no INSTALL event, so restarts before the
     * upload succeeds never queue duplicates.
     */
    public void initialize(Context context, boolean trackInstalls) {
        if (initialized) {
            AdsLog.w("EventsTracker is already initialized");
            return;
        }

        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }

        initialized = true;
        // The application context outlives any Activity passed in, and the timer and receiver keep
        // using it long after this call.
        applicationContext = context.getApplicationContext();
        this.trackInstalls = trackInstalls;

        // This preference file is separate from WelviRaTracker's, so each tracker keeps its own
        // install flag.
        SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        installTracked = pref.getBoolean(PREFERENCES_INSTALL_TRACKED_FIELD, false);

        appId = applicationContext.getPackageName();

        // Device values are computed once here and reused by every upload.
        deviceId = getDeviceId();
        deviceBrand = Build.BRAND;
        deviceModel = Build.MODEL;

        if (trackInstalls && !installTracked) {
            ArrayList<String> events = Storage.getInstance().getEvents(EventType.INSTALL);
            if (events.isEmpty()) {
                Storage.getInstance().storeEvent(new TrackingEvent(applicationContext, EventType.INSTALL));
            }
        }

        // Uses the same null-or-cancelled check as connectionReceiver, so at most one task owned
        // by this tracker is live.
        if (task == null || task.cancelled) {
            task = new EventTrackingTask();
        }
    }

    /**
     * Prefers a name-based (MD5, version 3) UUID of the ANDROID_ID's UTF-8 bytes. If that ID is
     * empty or equals the listed constant, the telephony device ID is hashed the same way instead.
     * If that is null, or any step throws (for example without phone permission), a random UUID is
     * used, which changes on every process start.
     */
    private String getDeviceId() {
        String id;
        try {
            final String androidId = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
                id = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
            } else {
                final String deviceId = ((TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (deviceId != null) {
                    id = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString();
                } else {
                    id = UUID.randomUUID().toString();
                }
            }
        } catch (Exception e) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    /**
     * Each task owns its own Timer. A cancelled TimerTask can never be scheduled again, so every
     * recovery path builds a new EventTrackingTask rather than restarting this one.
     */
    private class EventTrackingTask extends TimerTask {
        Timer timer;
        public boolean cancelled = false;

        /**
         * TimerTask offers no public query for its cancelled state, so this flag records it for
         * the checks in initialize and connectionReceiver.
         */
        @Override
        public boolean cancel() {
            cancelled = true;
            return super.cancel();
        }

        /**
         * The constructor starts the task itself. With a connection it is scheduled 10 s ahead,
         * then every 30 s with a fixed delay. Without one it registers connectionReceiver and
         * cancels both task and timer, leaving the restart to the receiver.
         */
        EventTrackingTask() {
            timer = new Timer();
            if (!isConnected()) {
                applicationContext.registerReceiver(connectionReceiver, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
                cancel();
                timer.cancel();
                AdsLog.d("Send event: No connection, connection receiver registered");
            } else {
                timer.schedule(this, 10000L, 30000L);
            }
        }

        /**
         * Stops this task and its timer and waits for a connectivity broadcast; connectionReceiver
         * then creates the replacement task.
         */
        public void onConnectionFailed() {
            applicationContext.registerReceiver(connectionReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            AdsLog.d("Send event: Lost connection, connection receiver registered");
            cancel();
            timer.cancel();
        }

        /**
         * No active network counts as disconnected.
         */
        boolean isConnected() {
            ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni == null ? false : ni.isConnected();
        }

        @Override
        public void run() {
            // With install tracking off, this task stops for good once AIT reports its full logger
            // initialized. No receiver is registered here, so nothing restarts it.
            if (!trackInstalls && AIT.isFullLoggerInitialized(applicationContext)) {
                cancel();
                timer.cancel();
                return;
            }

            // Only the first stored install event is sent per run. After a 200 reply
            // installTracked is true, so later runs skip this block.
            if (trackInstalls && !installTracked) {
                ArrayList<String> installEvents = Storage.getInstance().getEvents(
                        EventType.INSTALL);

                if (!installEvents.isEmpty()) {
                    String installTrackingUrl = getTrackingUrl(EventType.INSTALL);

                    AdsLog.d("Send install\n" + installEvents.get(0) + "\nto " + installTrackingUrl);

                    TrackingEvent installEvent = TrackingEvent.fromJson(installEvents.get(0));
                    SendInstallTo(installTrackingUrl, installEvent);
                }
            }

            // Every stored session is tried on each run. Each is deleted only after a 200 reply,
            // so a failed one is sent again 30 s later.
            ArrayList<String> eventsData = Storage.getInstance().getSessions();
            String sessionTrackingUrl = getTrackingUrl(EventType.SESSION);

            for (String data : eventsData) {
                AdsLog.d("Send session\n" + data + "\nto " + sessionTrackingUrl);

                TrackingEvent sessionEvent = TrackingEvent.fromJson(data);

                SendSessionTo(sessionTrackingUrl, sessionEvent);
            }
        }

        /**
         * Fills the template's placeholders in this order: app_id, timestamp (through %d, so it
         * must be an integral value), device, os_version, hash from the security key, sdk_ver.
         * Values are inserted without URL encoding and the POST has no body. Codes other than 200,
         * and any exception, are only logged, so the next run retries.
         */
        private void SendInstallTo(String url, TrackingEvent trackingEvent) {
            String sendInstallUrl = String.format(url,
                    appId,
                    trackingEvent.timestamp,
                    deviceId,
                    trackingEvent.osVersion,
                    trackingEvent.securityKey,
                    SDK_VERSION);

            try {
                URL requestUrl = new URL(sendInstallUrl);

                HttpURLConnection connection =
                        (HttpURLConnection) requestUrl.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // getResponseCode sends the request and waits for the status line.
                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = InputStreamUtils.toString(connection.getInputStream());

                    AdsLog.d("Response received " + response);

                    // parseResponse catches its own JSON errors, so a reply without channel or
                    // campaign still marks the install as tracked below.
                    parseResponse(response);

                    SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(PREFERENCES_INSTALL_TRACKED_FIELD, true);
                    editor.commit();

                    installTracked = true;

                    AdsLog.d("Install sended to " + sendInstallUrl);
                }
                connection.disconnect();
            } catch (SocketTimeoutException e) {
                AdsLog.d("Send install: sending exception timeout " + e.toString() + "\nto " + sendInstallUrl);
            } catch (IOException e) {
                AdsLog.d("Send install: io exception " + e.toString() + "\nto " + sendInstallUrl);
            } catch (Exception e) {
                AdsLog.d("Send install: sending exception " + e.toString() + "\nto " + sendInstallUrl);
            }
        }

        /**
         * Posts a JSON body with short keys, for example tid for the app id, cid for the device
         * id, sid for the event id and en for the event type name. A 200 deletes the session from
         * Storage by its key. A 408 stops this task through onConnectionFailed. Other codes and
         * exceptions only log, leaving the session stored.
         */
        private void SendSessionTo(String url, TrackingEvent trackingEvent) {
            try {
                JSONObject json = new JSONObject();

                json.put("tid", appId);
                json.put("v", trackingEvent.appVersion);
                json.put("cid", deviceId);
                json.put("db", deviceBrand);
                json.put("dm", deviceModel);
                json.put("sid", trackingEvent.id);
                json.put("ts", trackingEvent.timestamp);
                json.put("sk", trackingEvent.securityKey);
                json.put("en", trackingEvent.type.getName());
                json.put("os", trackingEvent.osName);
                json.put("osv", trackingEvent.osVersion);
                json.put("cmn", trackingEvent.campaign);
                json.put("ch", trackingEvent.channel);

                URL requestUrl = new URL(url);

                HttpURLConnection connection =
                        (HttpURLConnection) requestUrl.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // The body must be written before getResponseCode, which then completes the
                // request.
                OutputStream ostream = new DataOutputStream(connection.getOutputStream());
                ostream.write(json.toString().getBytes("UTF-8"));
                ostream.close();

                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Storage.getInstance().deleteSession(trackingEvent.getKey());
                    AdsLog.d("Session sended\n" + json.toString() + "\nto " + url);
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                    AdsLog.d("Send session: connection timeout");
                    onConnectionFailed();
                } else {
                    AdsLog.d("Send session: response code: " + responseCode);
                }
                connection.disconnect();
            } catch (SocketTimeoutException e) {
                AdsLog.d("Send session: sending exception timeout " + e.toString());
            } catch (IOException e) {
                AdsLog.d("Send session: io exception " + e.toString());
            } catch (Exception e) {
                AdsLog.d("Send session: sending exception " + e.toString());
            }
        }

        /**
         * Both keys are required: getString throws if either is missing, and then neither value is
         * saved.
         */
        private void parseResponse(String response) {
            try {
                JSONObject json = new JSONObject(response);

                String channel = json.getString("channel");
                String campaign = json.getString("campaign");

                AdsLog.d("Response json " + json.toString() + "\n channel " + channel + "\n campaign " + campaign);

                SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(PREFERENCES_CHANNEL_FIELD, channel);
                editor.putString(PREFERENCES_CAMPAIGN_FIELD, campaign);
                editor.commit();

            } catch (JSONException e) {
                AdsLog.d("Can't read canpaign and channel from response: " + response);
            }
        }
    }

    /**
     * Registered whenever a task stops for lack of connection. When a broadcast reports the
     * network as connected, the receiver unregisters itself and starts a new task if the current
     * one is null or cancelled.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            NetworkInfo currentNetworkInfo =
                    intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            if (currentNetworkInfo.isConnected() && !noConnectivity) {
                applicationContext.unregisterReceiver(this);
                if (task == null || task.cancelled) {
                    task = new EventTrackingTask();
                }
            }
        }
    };

    public static final String PREFERENCES_NAME = "AITTrackingSettings";
    public static final String PREFERENCES_INSTALL_TRACKED_FIELD = "AITInstallTrackingSettings";
    public static final String PREFERENCES_SESSION_TIME_TRACKED_FIELD = "AITSessionTimeTrackingSettings";
    /**
     * The campaign and channel keys are written by parseResponse from the install reply.
     */
    public static final String PREFERENCES_CAMPAIGN_FIELD = "AITCampaignSettings";
    public static final String PREFERENCES_CHANNEL_FIELD = "AITChannelSettings";
    public static final String PREFERENCES_INITIALIZATION_TIME_FIELD = "AITIntializationTimeSettings";

    /**
     * SESSION maps to the session endpoint and INSTALL to the install URL template; any other type
     * yields null.
     */
    private String getTrackingUrl(EventType eventType) {
        if (eventType == EventType.SESSION) {
            return SERVER_URL;
        }

        return (eventType == EventType.INSTALL) ? SERVER_INSTALL_URL : null;
    }

    private static final String SERVER_URL = "https://sessions.example/";
    /**
     * SendInstallTo passes exactly six arguments in this placeholder order, so changing the
     * template means changing that call too.
     */
    private static final String SERVER_INSTALL_URL = "https://installs.example/sdk/?app_id=%s&timestamp=%d&device=%s&os_version=%s&hash=%s&sdk_ver=%s";
}
