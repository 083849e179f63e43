/*
 * Collects the settings an application passes to Metrix before startup. The constructor takes the
 * Application and the app id, and each public setter overwrites one package-private field that
 * starts at a default. No setter checks its argument, so null, zero or negative values are stored
 * as given. isValid is the only check, and it looks only at the application, its context and the
 * app id.
 */
package ir.dorravo.sdk;

import android.app.Application;
import android.util.Log;

public class MetrixConfig implements NoProguard {
    Application application;
    String appId;
    /**
     * secretId and info1 to info4 all start at zero and are only replaced together, through
     * setAppSecret.
     */
    long secretId = 0;
    long info1;
    long info2;
    long info3;
    long info4;
    boolean locationListening = true;
    String store;

    int eventUploadThreshold = 30;
    int eventUploadMaxBatchSize = 100;
    int eventMaxCount = 1000;
    /**
     * 30 * 1000 is 30000 ms, thirty seconds; the int product is widened to long.
     */
    long eventUploadPeriodMillis = 30 * 1000;
    /**
     * 30 * 60 * 1000 = 1800000 ms, thirty minutes, well inside int range before widening.
     */
    long sessionTimeoutMillis = 30 * 60 * 1000;
    /**
     * An Android log priority constant; setLogLevel stores any int without checking it against the
     * Log constants.
     */
    int logLevel = Log.INFO;

    String trackerToken;
    OnAttributionChangedListener onAttributionChangedListener;
    OnDeeplinkResponseListener onDeeplinkResponseListener;
    boolean loggingEnabled = true;

    boolean flushEventsOnClose = true;
    boolean screenFlowsAutoFill = false;

    String firebaseAppId, firebaseProjectId;

    OnReceiveUserIdListener receiveUserIdCallback;
    OnSessionIdListener sessionIdCallback;

    /**
     * Stores both arguments unchecked; a null application or app id is only caught later, by
     * isValid.
     */
    public MetrixConfig(Application application, String appId) {
        this.application = application;
        this.appId = appId;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        this.secretId = secretId;
        this.info1 = info1;
        this.info2 = info2;
        this.info3 = info3;
        this.info4 = info4;
    }

    public void setLocationListening(boolean locationListening) {
        this.locationListening = locationListening;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public void setFlushEventsOnClose(boolean flushEventsOnClose) {
        this.flushEventsOnClose = flushEventsOnClose;
    }

    public void setEventUploadThreshold(int eventUploadThreshold) {
        this.eventUploadThreshold = eventUploadThreshold;
    }

    public void setEventUploadMaxBatchSize(int eventUploadMaxBatchSize) {
        this.eventUploadMaxBatchSize = eventUploadMaxBatchSize;
    }

    public void setEventMaxCount(int eventMaxCount) {
        this.eventMaxCount = eventMaxCount;
    }

    public void setEventUploadPeriodMillis(long eventUploadPeriodMillis) {
        this.eventUploadPeriodMillis = eventUploadPeriodMillis;
    }

    public void setSessionTimeoutMillis(long sessionTimeoutMillis) {
        this.sessionTimeoutMillis = sessionTimeoutMillis;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setDefaultTrackerToken(String trackerToken) {
        this.trackerToken = trackerToken;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener onAttributionChangedListener) {
        this.onAttributionChangedListener = onAttributionChangedListener;
    }

    public void enableLogging(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public void setScreenFlowsAutoFill(boolean screenFlowsAutoFill) {
        this.screenFlowsAutoFill = screenFlowsAutoFill;
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener onDeeplinkResponseListener) {
        this.onDeeplinkResponseListener = onDeeplinkResponseListener;
    }

    @SuppressWarnings("ConstantConditions")
    boolean isValid() {
        // Short-circuit order matters: getApplicationContext is called only after application is
        // known to be non-null. An empty app id still passes, since only null is rejected.
        return application != null &&
                application.getApplicationContext() != null &&
                appId != null;
    }

    /**
     * An internal method by Metrix Unity wrapper
     */
    public void setFirebaseId(String firebaseAppId, String firebaseProjectId) {
        // Both ids are overwritten together, and a null in either one is stored as is.
        this.firebaseAppId = firebaseAppId;
        this.firebaseProjectId = firebaseProjectId;
    }

    /**
     * An internal method by Metrix Unity wrapper
     */
    public void setOnReceiveUserIdListener(OnReceiveUserIdListener callback) {
        this.receiveUserIdCallback = callback;
    }

    /**
     * An internal method by Metrix Unity wrapper
     */
    public void setOnSessionIdListener(OnSessionIdListener callback) {
        this.sessionIdCallback = callback;
    }
}
