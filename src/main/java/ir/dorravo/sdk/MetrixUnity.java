/*
 * Bridges Unity script calls to the SDK through static methods. onCreate turns a settings map into
 * a MetrixConfig and registers three listeners that forward deeplinks, user ids and session ids to
 * the Unity object "MetrixManager" through UnitySendMessage. It then calls Metrix.onCreate and
 * replays the created, started and resumed callbacks for UnityPlayer.currentActivity. initialize
 * does the same startup with only an app id and registers none of those listeners. Every other
 * method forwards its arguments to Metrix.getInstance(), converting a currency string or URL
 * string first where needed.
 */
package ir.dorravo.sdk;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class MetrixUnity implements NoProguard {
    /**
     * settings must hold "appId": if the key is missing, get returns null and toString throws
     * NullPointerException. Optional keys are applied only when present, and each cast needs the
     * exact boxed type. For example, "eventUploadThreshold" given as a Long, or
     * "locationListening" given as the string "true", throws ClassCastException, and a key present
     * with a null value throws NullPointerException on unboxing.
     */
    public static void onCreate(final Map<String, Object> settings) {
        // Reads UnityPlayer.currentActivity, so it must be set when this runs.
        Application mApp = UnityPlayer.currentActivity.getApplication();
        MetrixConfig appConfig = new MetrixConfig(mApp, settings.get("appId").toString());

        // Set App Secret (Optional)
        if (settings.containsKey("secretId")) {
            // Only "secretId" is tested. Each of the five values goes through String.valueOf and
            // then Long.parseLong, so Integer 42 becomes "42" and then 42L. A missing info key
            // becomes "null" and a Double such as 42.0 becomes "42.0", and both throw
            // NumberFormatException.
            appConfig.setAppSecret(
                    Long.parseLong(String.valueOf(settings.get("secretId"))),
                    Long.parseLong(String.valueOf(settings.get("info1"))),
                    Long.parseLong(String.valueOf(settings.get("info2"))),
                    Long.parseLong(String.valueOf(settings.get("info3"))),
                    Long.parseLong(String.valueOf(settings.get("info4")))
            );
        }

        // Set Location Listening (Enabled by default)
        if (settings.containsKey("locationListening")) {
            appConfig.setLocationListening((boolean) settings.get("locationListening"));
        }

        // Set Event Upload Threshold (Default is 30)
        if (settings.containsKey("eventUploadThreshold")) {
            appConfig.setEventUploadThreshold((int) settings.get("eventUploadThreshold"));
        }

        // Set Event Upload Max Batch Size (Default is 100)
        if (settings.containsKey("eventUploadMaxBatchSize")) {
            appConfig.setEventUploadMaxBatchSize((int) settings.get("eventUploadMaxBatchSize"));
        }

        // Set Event Max Count (Default is 1000)
        if (settings.containsKey("eventMaxCount")) {
            appConfig.setEventMaxCount((int) settings.get("eventMaxCount"));
        }

        // Set Event Upload Period Millis (30000)
        if (settings.containsKey("eventUploadPeriodMillis")) {
            // The cast needs a Long: an Integer such as 30000 throws ClassCastException, unlike
            // the secret values, which are parsed from text.
            appConfig.setEventUploadPeriodMillis((long) settings.get("eventUploadPeriodMillis"));
        }

        // Set Session Timeout (default is 30 minutes)
        if (settings.containsKey("sessionTimeoutMillis")) {
            appConfig.setSessionTimeoutMillis((long) settings.get("sessionTimeoutMillis"));
        }

        // Enable Logging (Enabled by default)
        if (settings.containsKey("enableLogging")) {
            appConfig.enableLogging((boolean) settings.get("enableLogging"));
        }

        // Set Log Level (Info by default)
        if (settings.containsKey("logLevel")) {
            appConfig.setLogLevel((int) settings.get("logLevel"));
        }

        // Set Flush Events on Close (Enabled by default)
        if (settings.containsKey("flushEventsOnClose")) {
            appConfig.setFlushEventsOnClose((boolean) settings.get("flushEventsOnClose"));
        }

        // Set Default Tracker Token (Null by default)
        if (settings.containsKey("defaultTrackerToken")) {
            // String.valueOf turns a null value into the text "null", so the token is never null
            // once the key exists.
            appConfig.setDefaultTrackerToken(String.valueOf(settings.get("defaultTrackerToken")));
        }

        // Set Store (Null by default)
        if (settings.containsKey("store")) {
            appConfig.setStore(String.valueOf(settings.get("store")));
        }

        // Set Firebase Id (Null by default)
        // An internal feature by Metrix Unity wrapper
        if (settings.containsKey("firebaseAppId") && settings.containsKey("firebaseProjectId")) {
            // Applied only when both keys are present; one key on its own is ignored.
            appConfig.setFirebaseId(
                    String.valueOf(settings.get("firebaseAppId")),
                    String.valueOf(settings.get("firebaseProjectId"))
            );
        }

        // Registered on every call, whatever the settings hold.
        appConfig.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                // The link text is sent to the "OnDeferredDeeplink" handler before the launch
                // decision is made. Only an actual Boolean false under "shouldLaunchDeeplink"
                // stops the launch; the string "false" or any other value still returns true.
                UnityPlayer.UnitySendMessage("MetrixManager", "OnDeferredDeeplink", deeplink.toString());
                // "shouldLaunchDeeplink" is read each time a deeplink arrives, after Unity has
                // been sent the link. If the key is absent, the link is launched.
                return !Boolean.FALSE.equals(settings.get("shouldLaunchDeeplink"));
            }

        });

        // Set Listener for User Id
        // An internal feature by Metrix Unity wrapper
        appConfig.setOnReceiveUserIdListener(new OnReceiveUserIdListener() {
            @Override
            public void onReceiveUserId(String userId) {
                // The user id is passed as the message text to "OnReceiveUserIdListener" on
                // "MetrixManager".
                UnityPlayer.UnitySendMessage("MetrixManager", "OnReceiveUserIdListener", userId);
            }
        });

        // Set Listener for Session Id
        // An internal feature by Metrix Unity wrapper
        appConfig.setOnSessionIdListener(new OnSessionIdListener() {
            @Override
            public void onReceiveSessionId(String id) {
                UnityPlayer.UnitySendMessage("MetrixManager", "OnSessionIdListener", id);
            }

        });

        // Startup order: the config is handed over first, then the activity callbacks run in
        // created, started, resumed order, with an empty Bundle as the saved state.
        Metrix.onCreate(appConfig);
        Metrix.getInstance().activityCreated(UnityPlayer.currentActivity, new Bundle());
        Metrix.getInstance().activityStarted(UnityPlayer.currentActivity);
        Metrix.getInstance().activityResumed(UnityPlayer.currentActivity);
    }

    public static void newEvent(String key) {
        Metrix.getInstance().newEvent(key);
    }

    public static void newEvent(String key, Map<String, String> dic) {
        Metrix.getInstance().newEvent(key, dic);
    }

    public static void newRevenueSimple(String key, double amount) {
        Metrix.getInstance().newRevenue(key, amount);
    }

    public static void newRevenueCurrency(String key, double amount, String currency) {
        Metrix.getInstance().newRevenue(key, amount, MetrixCurrency.valueOf(currency));
    }

    public static void newRevenueOrderId(String key, double amount, String orderId) {
        Metrix.getInstance().newRevenue(key, amount, orderId);
    }

    public static void newRevenueFull(String key, double amount, String currency, String orderId) {
        Metrix.getInstance().newRevenue(key, amount, MetrixCurrency.valueOf(currency), orderId);
    }

    public static void addUserAttributes(Map<String, String> attributes) {
        Metrix.getInstance().addUserAttributes(attributes);
    }

    public static void screenDisplayed(String name) {
        Metrix.getInstance().screenDisplayed(name);
    }

    public static void appWillOpenUrl(String url) {
        // The url text is parsed with Uri.parse before it is forwarded.
        Metrix.getInstance().appWillOpenUrl(Uri.parse(url));
    }


    //
    // Direct methods
    //

    public static void initialize(String appId) {
        // Starts from an app id alone, so none of the settings keys or Unity listeners that
        // onCreate applies are set here; the activity callbacks follow in the same order.
        Metrix.initialize(UnityPlayer.currentActivity.getApplication(), appId);
        Metrix.getInstance().activityCreated(UnityPlayer.currentActivity, new Bundle());
        Metrix.getInstance().activityStarted(UnityPlayer.currentActivity);
        Metrix.getInstance().activityResumed(UnityPlayer.currentActivity);
    }

    public static void enableLocationListening() {
        Metrix.getInstance().enableLocationListening();
    }

    public static void disableLocationListening() {
        Metrix.getInstance().disableLocationListening();
    }

    public static void setEventUploadThreshold(int eventUploadThreshold) {
        Metrix.getInstance().setEventUploadThreshold(eventUploadThreshold);
    }

    public static void setEventUploadMaxBatchSize(int eventUploadMaxBatchSize) {
        Metrix.getInstance().setEventUploadMaxBatchSize(eventUploadMaxBatchSize);
    }

    public static void setEventMaxCount(int eventMaxCount) {
        Metrix.getInstance().setEventMaxCount(eventMaxCount);
    }

    public static void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        Metrix.getInstance().setAppSecret(secretId, info1, info2, info3, info4);
    }

    /**
     * Takes an int here, while MetrixConfig stores this period as a long, so periods above about
     * 24.8 days in milliseconds (2147483647 ms) cannot be passed through this method.
     */
    public static void setEventUploadPeriodMillis(int eventUploadPeriodMillis) {
        Metrix.getInstance().setEventUploadPeriodMillis(eventUploadPeriodMillis);
    }

    public static void setSessionTimeoutMillis(long sessionTimeoutMillis) {
        Metrix.getInstance().setSessionTimeoutMillis(sessionTimeoutMillis);
    }

    public static void enableLogging(boolean loggingEnabled) {
        Metrix.getInstance().enableLogging(loggingEnabled);
    }

    public static void setLogLevel(int logLevel) {
        Metrix.getInstance().setLogLevel(logLevel);
    }

    public static void setFlushEventsOnClose(boolean flushEventsOnClose) {
        Metrix.getInstance().setFlushEventsOnClose(flushEventsOnClose);
    }

    /**
     * Returns whatever the running instance reports; nothing is cached here.
     */
    public static long getSessionNum() {
        return Metrix.getInstance().getSessionNum();
    }

    public static boolean isScreenFlowsAutoFill() {
        return Metrix.getInstance().isScreenFlowsAutoFill();
    }

    public static void setScreenFlowsAutoFill(boolean screenFlowsAutoFill) {
        Metrix.getInstance().setScreenFlowsAutoFill(screenFlowsAutoFill);
    }

    public static void setDefaultTracker(String tracker) {
        Metrix.getInstance().setDefaultTracker(tracker);
    }
}
