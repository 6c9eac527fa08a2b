/*
 * Sends a one-time install request over HTTPS for a given cid and records success in its own
 * preference file. Every initialize call first asks AIT to start session tracking. Only the first
 * call stores the context and logging settings and starts an InstallTrackingTask. The task sends a
 * GET request 10 s after creation and then every 30 s until a 200 reply sets the tracked flag.
 * Without a connection it hands off to connectionReceiver, which builds a new task when the
 * network returns.
 */
package com.welvira.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class WelviRaTracker {
    public static String VERSION = "1.0";
    /**
     * These device labels go URL-encoded into the install URL's device parameter.
     */
    private static final String ANDROID_PHONE = "android phone";
    private static final String ANDROID_TABLET = "android tablet";

    private Context applicationContext;
    private boolean initialized;
    private String cid;
    private static WelviRaTracker instance;
    private InstallTrackingTask task;

    public static WelviRaTracker getInstance() {
        if (instance == null) {
            instance = new WelviRaTracker();
        }
        return instance;
    }

    /**
     * The private constructor makes getInstance the only way to obtain the tracker.
     */
    private WelviRaTracker() {
    }

    /**
     * Defaults to logging off with Log.ERROR as the lowest level.
     */
    public void initialize(Context context, String cid) {
        initialize(context, cid, false, Log.ERROR);
    }

    /**
     * A null context or cid throws before anything else runs. AIT session tracking comes before
     * the initialized check, so every call, repeated ones included, tracks a session when
     * initializeSessionsOnly returns non-null. The logging settings are global on AdsLog and are
     * applied only by the first call.
     */
    public void initialize(Context context, String cid, boolean loggingEnabled, int logLevel) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }

        if (cid == null) {
            throw new NullPointerException("Cid cannot be null");
        }

        AIT ait = AIT.getInstance().initializeSessionsOnly(context);
        if (ait != null) {
            ait.trackSession();
        }

        if (initialized) {
            AdsLog.w("WelviRaTracker is already initialized");
            return;
        }

        initialized = true;
        applicationContext = context.getApplicationContext();
        this.cid = cid;

        AdsLog.logEnabled = loggingEnabled;
        AdsLog.lowestLevel = logLevel;

        // The URL is built once here; the receiver builds it again on reconnect.
        task = new InstallTrackingTask(getInstallTrackingUrl());
    }

    /**
     * Expects three arguments: cid, a long timestamp for %d, and an already encoded device label.
     */
    private static final String SERVER_URL_INSTALL = "https://tracker.example/install/?cid=%s&timestamp=%d&device=%s";

    /**
     * Builds, for example, cid=abc&timestamp=1700000000000&device=android+tablet; URLEncoder turns
     * the space into '+'. The timestamp comes from getInstallDate, so every retry sends the same
     * value. The cid is inserted without encoding.
     */
    private String getInstallTrackingUrl() {
        if (cid == null) {
            throw new IllegalArgumentException("Initialize WelviRaTracker with cid");
        }

        String url;

        // Large and extra-large screens are reported as tablets
        boolean isTablet = (applicationContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        long installTime = getInstallDate();

        try {
            url = String.format(SERVER_URL_INSTALL, cid, installTime, URLEncoder.encode(isTablet ? ANDROID_TABLET : ANDROID_PHONE, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            url = String.format(SERVER_URL_INSTALL, cid, installTime, "android");
        }

        return url;
    }

    /**
     * On a broadcast reporting the network as connected, the receiver unregisters itself and
     * constructs a new task. That task's constructor either schedules itself or registers this
     * receiver again.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            NetworkInfo currentNetworkInfo =
                    intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            if (currentNetworkInfo.isConnected() && !noConnectivity) {
                applicationContext.unregisterReceiver(this);
                new InstallTrackingTask(getInstallTrackingUrl());
            }
        }
    };

    /**
     * The constructor checks the tracked flag first. If the flag is already set, it cancels and
     * returns before any Timer is created, so nothing is scheduled.
     */
    private class InstallTrackingTask extends TimerTask {
        Timer timer;
        String url;

        InstallTrackingTask(String url) {
            SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            boolean installTracked = pref.getBoolean(PREFERENCES_INSTALL_TRACKED_FIELD, false);
            if (installTracked) {
                cancel();
                AdsLog.d("Install mark: send already");
                return;
            }
            this.url = url;
            timer = new Timer();

            if (!isConnected()) {
                applicationContext.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                cancel();
                timer.cancel();
                AdsLog.d("Install mark: connection receiver registered");
            } else {
                // First attempt after 10 s, then every 30 s until cancelled.
                timer.schedule(this, 10000L, 30000L);
            }
        }

        /**
         * Stops this task and its timer until connectionReceiver sees the network again and
         * creates a replacement.
         */
        public void onConnectionFailed() {
            applicationContext.registerReceiver(connectionReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            AdsLog.d("Install mark: Lost connection, connection receiver registered");
            cancel();
            timer.cancel();
        }

        boolean isConnected() {
            ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni == null ? false : ni.isConnected();
        }

        /**
         * Only a 200 commits the flag and stops the timer. A 408 switches to waiting for
         * connectivity. Other codes and exceptions only log, and the next period retries with the
         * same URL.
         */
        @Override
        public void run() {
            try {
                URL requestUrl = new URL(url);

                HttpsURLConnection connection =
                        (HttpsURLConnection) requestUrl.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                int responseCode = connection.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(PREFERENCES_INSTALL_TRACKED_FIELD, true);
                    editor.commit();

                    cancel();
                    timer.cancel();
                    AdsLog.d("Install mark: send to " + url);
                } else if (responseCode == HttpsURLConnection.HTTP_CLIENT_TIMEOUT) {
                    AdsLog.d("Install mark: connection timeout");
                    onConnectionFailed();
                } else {
                    AdsLog.d("Install mark: response code: " + responseCode);
                }
                connection.disconnect();
            } catch (SocketTimeoutException e) {
                AdsLog.d("Install mark: sending exception timeout " + e.toString());
            } catch (IOException e) {
                AdsLog.d("Install mark: io exception " + e.toString());
            } catch (Exception e) {
                AdsLog.d("Install mark: sending exception " + e.toString());
            }
        }
    }

    /**
     * This preference file is separate from EventsTracker's, so each tracker keeps its own install
     * flag.
     */
    private final String PREFERENCES_NAME = "WelviRaSettings";
    private final String PREFERENCES_INSTALL_TRACKED_FIELD = "WelviRaIntallTrackedSettings";
    private final String PREFERENCES_INSTALL_DATE_FIELD = "WelviRaIntallDateSettings";

    /**
     * Zero marks the date as unset. The first call stores the current time in milliseconds, for
     * example 1700000000000, and every later call returns that stored value.
     */
    private long getInstallDate() {
        SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        long installDate = pref.getLong(PREFERENCES_INSTALL_DATE_FIELD, 0);

        if (installDate == 0) {
            installDate = System.currentTimeMillis();
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(PREFERENCES_INSTALL_DATE_FIELD, installDate);
            editor.commit();
        }

        return installDate;
    }
}
