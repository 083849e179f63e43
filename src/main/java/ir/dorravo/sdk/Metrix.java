/*
 * Tracks app usage for a back end. Lifecycle callbacks registered on the Application drive
 * sessions and record screens and deep links on their own, and the public methods add events,
 * revenue and user attributes. Each event is stamped on the caller's thread with the time, the
 * session and, if allowed, a location. It is then handed to a single-thread executor, which owns
 * the queue, caps its length and uploads batches when the threshold, the timer or an app close
 * calls for it. Upload answers update the stored user id and attribution, fire the configured
 * callbacks and may open a deferred deep link.
 */
package ir.dorravo.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps sessions, queues events and uploads them. All queue work runs on one thread.
 */
public class Metrix implements NoProguard {
    /**
     * Set by each valid onCreate. An invalid config leaves it as it was, and the tests clear it
     * between runs.
     */
    static Metrix instance;

    final MetrixConfig config;
    /**
     * The only thread that changes the queue or uploads, so the two never overlap. Its tasks run
     * in order, which the tests use to wait for uploads.
     */
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final SharedPreferences preferences;
    /**
     * Only touched inside tasks on executor, with the oldest events at the head.
     */
    private final LinkedList<Map<String, Object>> queue = new LinkedList<>();
    private ScheduledFuture<?> periodicUpload;
    private String sessionId;
    /**
     * Activities started minus activities stopped; reaching zero means the app went to the
     * background.
     */
    private int startedActivities;
    /**
     * Holds -1 while in the foreground, else the elapsedRealtime of the last stop, which ignores
     * changes to the wall clock.
     */
    private long closedAt = -1;
    /**
     * False until this instance hears its first user id, so that first id is always reported.
     */
    private boolean userIdHeard;

    public static void onCreate(MetrixConfig config) {
        // Returns without replacing instance, so getInstance keeps the previous one, or null.
        if (!config.isValid()) {
            log(config, Log.ERROR, "Invalid config: no Application or appId");
            return;
        }
        instance = new Metrix(config);
    }

    public static void initialize(Application application, String appId) {
        onCreate(new MetrixConfig(application, appId));
    }

    public static Metrix getInstance() {
        return instance;
    }

    private Metrix(MetrixConfig config) {
        this.config = config;
        // Session count, user id and attribution live here, so they outlast the process and later
        // instances.
        preferences = config.application.getSharedPreferences("metrix", Context.MODE_PRIVATE);
        config.application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityCreated(activity, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                activityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        schedulePeriodicUpload();
    }

    private static void log(MetrixConfig config, int level, String message) {
        // Both checks must pass; at logLevel WARN, INFO messages such as upload counts are
        // dropped, because Log priorities rise with severity.
        if (config.loggingEnabled && level >= config.logLevel) {
            Log.println(level, "Metrix", message);
        }
    }

    public void activityCreated(Activity activity, Bundle savedInstanceState) {
        // Only the launching intent is read, so its link becomes a deeplink event before the
        // resume tracks a screen.
        Uri link = activity.getIntent().getData();
        if (link != null) {
            appWillOpenUrl(link);
        }
    }

    public void activityStarted(Activity activity) {
        startedActivities++;
    }

    public void activityResumed(Activity activity) {
        // A new session starts when there is none yet, or when the app stayed in the background
        // longer than the timeout. With a timeout of 1000 ms, coming back after 900 ms keeps the
        // session and coming back after 1100 ms starts another. && binds tighter than ||, so the
        // time is checked only when closedAt is set.
        if (sessionId == null || closedAt >= 0 && SystemClock.elapsedRealtime() - closedAt > config.sessionTimeoutMillis) {
            // The number and the id change before track, so sessionStart carries the new ones.
            preferences.edit().putLong("sessionNum", getSessionNum() + 1).apply();
            sessionId = UUID.randomUUID().toString();
            if (config.sessionIdCallback != null) {
                config.sessionIdCallback.onReceiveSessionId(sessionId);
            }
            track("sessionStart", null);
        }
        closedAt = -1;
        if (config.screenFlowsAutoFill) {
            screenDisplayed(activity.getClass().getSimpleName());
        }
    }

    public void activityStopped(Activity activity) {
        // Only the last stop counts as closing; when moving between activities, the next one
        // starts before the previous one stops.
        if (--startedActivities == 0) {
            closedAt = SystemClock.elapsedRealtime();
            if (config.flushEventsOnClose) {
                executor.execute(this::upload);
            }
        }
    }

    public void newEvent(String key) {
        track("event", key);
    }

    public void newEvent(String key, Map<String, String> attributes) {
        track("event", key, "attributes", attributes);
    }

    public void newRevenue(String key, double amount) {
        newRevenue(key, amount, MetrixCurrency.IRR, null);
    }

    public void newRevenue(String key, double amount, MetrixCurrency currency) {
        newRevenue(key, amount, currency, null);
    }

    public void newRevenue(String key, double amount, String orderId) {
        newRevenue(key, amount, MetrixCurrency.IRR, orderId);
    }

    public void newRevenue(String key, double amount, MetrixCurrency currency, String orderId) {
        // track drops a null orderId, so the shorter overloads send no orderId key; currency goes
        // as its enum name.
        track("revenue", key, "amount", amount, "currency", currency.name(), "orderId", orderId);
    }

    public void addUserAttributes(Map<String, String> attributes) {
        track("userAttributes", null, "attributes", attributes);
    }

    public void screenDisplayed(String name) {
        track("screen", name);
    }

    public void appWillOpenUrl(Uri url) {
        track("deeplink", null, "url", url.toString());
    }

    // extra: names and values in turn, a null value left out.
    private void track(String type, String name, Object... extra) {
        // Extras go in first, so the fixed fields below overwrite an extra of the same name.
        Map<String, Object> event = new HashMap<>();
        for (int i = 0; i < extra.length; i += 2) {
            if (extra[i + 1] != null) {
                event.put((String) extra[i], extra[i + 1]);
            }
        }
        event.put("type", type);
        event.put("name", name);
        // Time, session and location are read at the moment of the call, not at upload.
        event.put("time", System.currentTimeMillis());
        event.put("sessionId", sessionId);
        event.put("sessionNum", getSessionNum());
        // Permission and listening are checked on every event; the network provider's last fix is
        // used, and with no fix both keys are left out.
        if (config.locationListening && config.application.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = config.application.getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                event.put("latitude", location.getLatitude());
                event.put("longitude", location.getLongitude());
            }
        }
        executor.execute(() -> {
            queue.add(event);
            // Trimming drops the oldest events before the threshold is checked. With eventMaxCount
            // 2 and queue c, d, adding e removes c. An eventMaxCount below eventUploadThreshold
            // therefore leaves uploading to the timer and to close.
            while (queue.size() > config.eventMaxCount) {
                queue.removeFirst();
            }
            if (queue.size() >= config.eventUploadThreshold) {
                upload();
            }
        });
    }

    private void schedulePeriodicUpload() {
        // Cancelling the prior timer keeps a changed period from running two of them; false lets
        // an upload already running finish.
        if (periodicUpload != null) {
            periodicUpload.cancel(false);
        }
        periodicUpload = executor.scheduleAtFixedRate(this::upload, config.eventUploadPeriodMillis, config.eventUploadPeriodMillis, TimeUnit.MILLISECONDS);
    }

    private void upload() {
        while (!queue.isEmpty()) {
            // A view over the head of the queue. With 5 events queued and a batch size of 2, they
            // go out as 2, 2 and 1 in three requests.
            List<Map<String, Object>> batch = queue.subList(0, Math.min(queue.size(), config.eventUploadMaxBatchSize));
            try {
                // org.json drops a null value on put, so the first upload, with no stored user id,
                // carries no userId key.
                JSONObject body = new JSONObject()
                        .put("appId", config.appId)
                        .put("appSecret", new JSONArray(new long[]{config.secretId, config.info1, config.info2, config.info3, config.info4}))
                        .put("store", config.store)
                        .put("tracker", config.trackerToken)
                        .put("firebaseAppId", config.firebaseAppId)
                        .put("firebaseProjectId", config.firebaseProjectId)
                        .put("userId", preferences.getString("userId", null))
                        .put("events", new JSONArray(batch));
                // The ir.dorravo.sdk.server system property is read on every upload, with a local
                // default when it is unset.
                URLConnection connection = new URL(System.getProperty("ir.dorravo.sdk.server", "http://localhost:8080") + "/events").openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                log(config, Log.INFO, "Uploaded " + batch.size() + " events");
                // Clearing the view removes the sent events from the queue, and only after a
                // successful answer.
                batch.clear();
                onAnswer(answer);
            } catch (Exception e) {
                log(config, Log.WARN, "Upload failed: " + e);
                // The failed batch and the rest stay queued for the next threshold, timer or
                // close.
                return;
            }
        }
    }

    private void onAnswer(JSONObject answer) {
        String userId = answer.optString("userId", null);
        // A repeat of the stored id stays silent once this instance has reported an id.
        if (userId != null && (!userIdHeard || !userId.equals(preferences.getString("userId", null)))) {
            userIdHeard = true;
            preferences.edit().putString("userId", userId).apply();
            log(config, Log.INFO, "User id: " + userId);
            if (config.receiveUserIdCallback != null) {
                config.receiveUserIdCallback.onReceiveUserId(userId);
            }
        }
        String tracker = answer.optString("tracker", null);
        String attribution = preferences.getString("attribution", null);
        // A tracker that matches the stored attribution is ignored.
        if (tracker != null && !tracker.equals(attribution)) {
            preferences.edit().putString("attribution", tracker).apply();
            log(config, Log.INFO, "Attribution: " + tracker);
            if (config.onAttributionChangedListener != null) {
                config.onAttributionChangedListener.onAttributionChanged(tracker);
            }
            String deeplink = answer.optString("deeplink", null);
            // Offered only when no attribution was stored before, so a later change of tracker
            // never opens a link.
            if (attribution == null && deeplink != null) {
                log(config, Log.INFO, "Deferred deeplink: " + deeplink);
                Uri uri = Uri.parse(deeplink);
                // With no listener the link opens, and a listener can stop it by returning false.
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the Application,
                // not from an Activity.
                if (config.onDeeplinkResponseListener == null || config.onDeeplinkResponseListener.launchReceivedDeeplink(uri)) {
                    config.application.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }
    }

    public void enableLocationListening() {
        config.setLocationListening(true);
    }

    public void disableLocationListening() {
        config.setLocationListening(false);
    }

    public void setEventUploadThreshold(int eventUploadThreshold) {
        config.setEventUploadThreshold(eventUploadThreshold);
    }

    public void setEventUploadMaxBatchSize(int eventUploadMaxBatchSize) {
        config.setEventUploadMaxBatchSize(eventUploadMaxBatchSize);
    }

    public void setEventMaxCount(int eventMaxCount) {
        config.setEventMaxCount(eventMaxCount);
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        config.setAppSecret(secretId, info1, info2, info3, info4);
    }

    public void setEventUploadPeriodMillis(long eventUploadPeriodMillis) {
        config.setEventUploadPeriodMillis(eventUploadPeriodMillis);
        // Only this setter reschedules, because the timer fixed its period when it was created;
        // the other settings are read from config when they are used.
        schedulePeriodicUpload();
    }

    public void setSessionTimeoutMillis(long sessionTimeoutMillis) {
        config.setSessionTimeoutMillis(sessionTimeoutMillis);
    }

    public void enableLogging(boolean loggingEnabled) {
        config.enableLogging(loggingEnabled);
    }

    public void setLogLevel(int logLevel) {
        config.setLogLevel(logLevel);
    }

    public void setFlushEventsOnClose(boolean flushEventsOnClose) {
        config.setFlushEventsOnClose(flushEventsOnClose);
    }

    public long getSessionNum() {
        return preferences.getLong("sessionNum", 0);
    }

    public boolean isScreenFlowsAutoFill() {
        return config.screenFlowsAutoFill;
    }

    public void setScreenFlowsAutoFill(boolean screenFlowsAutoFill) {
        config.setScreenFlowsAutoFill(screenFlowsAutoFill);
    }

    public void setDefaultTracker(String tracker) {
        config.setDefaultTrackerToken(tracker);
    }
}
