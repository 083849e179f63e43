/*
 * Robolectric tests drive the SDK as Unity would, through MetrixUnity's static calls and settings
 * map. They run it against a local back end that records every upload body. Each test starts an
 * instance, makes calls, waits for the single executor to drain, and then reads the received
 * events as short lines of text. tearDown stops the executor and clears the instance so the tests
 * stay apart, and messages meant for Unity collect in the UnityPlayer list.
 */
package ir.dorravo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MetrixUnityTest {
    private BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set up before any test starts the SDK, then stopped and restarted to act out the app leaving
     * and returning.
     */
    private final ActivityController<Activity> unity = Robolectric.buildActivity(Activity.class).setup();

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(Map.of("promo", "game://shop", "sale", "game://sale"));
        // Upload reads this property on every request, so all uploads reach this test's back end.
        System.setProperty("ir.dorravo.sdk.server", backend.url());
        UnityPlayer.currentActivity = unity.get();
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        Metrix.instance.executor.shutdownNow();
        Metrix.instance = null;
        backend.stop();
    }

    private void start(Object... settings) {
        // Threshold 1 uploads each event at once; the pairs in settings override these defaults.
        Map<String, Object> map = new HashMap<>(Map.of("appId", "app", "eventUploadThreshold", 1));
        for (int i = 0; i < settings.length; i += 2) {
            map.put((String) settings[i], settings[i + 1]);
        }
        MetrixUnity.onCreate(map);
    }

    private List<String> events() throws Exception {
        // An empty task on the single-thread executor finishes only after all earlier work,
        // including the synchronous uploads, has run.
        Metrix.instance.executor.submit(() -> { }).get();
        List<String> events = new ArrayList<>();
        for (JSONObject body : backend.received) {
            JSONArray batch = body.getJSONArray("events");
            for (int i = 0; i < batch.length(); i++) {
                JSONObject event = batch.getJSONObject(i);
                // Each event becomes its present values in this key order, such as revenue r 3 IRR
                // o3; a null name still shows, as in sessionStart null.
                String line = "";
                for (String key : List.of("type", "name", "amount", "currency", "orderId", "attributes", "url", "latitude")) {
                    line += event.has(key) ? " " + event.get(key) : "";
                }
                events.add(line.trim());
            }
        }
        return events;
    }

    @Test
    public void startsWithSettings() throws Exception {
        start("store", "bazaar", "defaultTrackerToken", "t1", "firebaseAppId", "fa", "firebaseProjectId", "fp",
                "secretId", "1", "info1", 2L, "info2", "3", "info3", "4", "info4", "5");
        assertEquals(List.of("sessionStart null"), events());
        JSONObject body = backend.received.get(0);
        body.remove("events");
        // There is no userId key because none was stored before this first upload; the secret
        // parts given as strings and as longs both arrive as numbers.
        assertEquals("{\"appId\":\"app\",\"appSecret\":[1,2,3,4,5],\"store\":\"bazaar\",\"tracker\":\"t1\","
                + "\"firebaseAppId\":\"fa\",\"firebaseProjectId\":\"fp\"}", body.toString());
        assertEquals("MetrixManager.OnSessionIdListener", UnityPlayer.messages.get(0).split(":")[0]);
        assertEquals(1, MetrixUnity.getSessionNum());

        // The next instance reads the stored session count, so its first session is number 2; the
        // null appId in between leaves no instance.
        tearDown();
        Metrix.onCreate(new MetrixConfig(app, null));
        assertNull(Metrix.getInstance());
        MetrixUnity.initialize("app");
        assertEquals(2, MetrixUnity.getSessionNum());
    }

    @Test
    public void tracksEveryKind() throws Exception {
        start();
        MetrixUnity.newEvent("a");
        MetrixUnity.newEvent("b", Map.of("k", "v"));
        MetrixUnity.newRevenueSimple("r", 1);
        MetrixUnity.newRevenueCurrency("r", 2, "USD");
        MetrixUnity.newRevenueOrderId("r", 3, "o3");
        MetrixUnity.newRevenueFull("r", 4, "EUR", "o4");
        MetrixUnity.addUserAttributes(Map.of("level", "3"));
        MetrixUnity.screenDisplayed("menu");
        MetrixUnity.appWillOpenUrl("game://x");
        MetrixUnity.setScreenFlowsAutoFill(true);
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("game://y"))).setup();
        // IRR is the default currency and a missing orderId is left out. The new activity's intent
        // data is tracked at create, before its resume adds a screen named by the simple class
        // name.
        assertEquals(List.of("sessionStart null", "event a", "event b {\"k\":\"v\"}", "revenue r 1 IRR", "revenue r 2 USD",
                "revenue r 3 IRR o3", "revenue r 4 EUR o4", "userAttributes null {\"level\":\"3\"}", "screen menu",
                "deeplink null game://x", "deeplink null game://y", "screen Activity"), events());
    }

    @Test
    public void sendsLocationOnlyWhenListeningAndPermitted() throws Exception {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(35.7);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        start();
        // Permission is checked on each event, so granting it after start still adds latitude to
        // a.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MetrixUnity.newEvent("a");
        MetrixUnity.disableLocationListening();
        MetrixUnity.newEvent("b");
        assertEquals(List.of("sessionStart null", "event a 35.7", "event b"), events());
    }

    @Test
    public void uploadsByThresholdBatchMaxCountCloseAndPeriod() throws Exception {
        start("eventUploadThreshold", 3, "eventUploadMaxBatchSize", 2, "flushEventsOnClose", false);
        MetrixUnity.newEvent("a");
        // Flush on close is off, so stopping sends nothing until b brings the queue to 3.
        unity.pause().stop();
        assertEquals(List.of(), events());
        MetrixUnity.newEvent("b");
        assertEquals(List.of("sessionStart null", "event a", "event b"), events());
        // Three queued events with a batch size of 2 go out as two requests.
        assertEquals(2, backend.received.get(0).getJSONArray("events").length());
        MetrixUnity.setEventMaxCount(2);
        MetrixUnity.setFlushEventsOnClose(true);
        unity.restart().resume();
        MetrixUnity.newEvent("c");
        MetrixUnity.newEvent("d");
        MetrixUnity.newEvent("e");
        unity.pause().stop();
        // With the cap at 2, adding e drops c, so the queue never reaches 3; the stop then flushes
        // d and e.
        assertEquals(List.of("event d", "event e"), events().subList(3, 5));
        MetrixUnity.newEvent("f");
        // f waits until the rescheduled 20 ms timer uploads it during the sleep.
        MetrixUnity.setEventUploadPeriodMillis(20);
        Thread.sleep(500);
        assertEquals("event f", events().get(5));
    }

    @Test
    public void newSessionOnlyAfterTimeout() throws Exception {
        start("sessionTimeoutMillis", 1000L);
        unity.pause().stop();
        // 900 ms is within the 1000 ms timeout, so the session goes on; 1100 ms below exceeds it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(900));
        unity.restart().resume();
        assertEquals(1, MetrixUnity.getSessionNum());
        unity.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        unity.restart().resume();
        assertEquals(2, MetrixUnity.getSessionNum());
        // Two distinct session messages, one for each session id.
        assertEquals(2, UnityPlayer.messages.stream().filter(m -> m.contains("Session")).distinct().count());
    }

    @Test
    public void logsAtLevelWhenEnabled() throws Exception {
        start();
        events();
        // The INFO count logged after the sessionStart upload.
        assertEquals("Uploaded 1 events", ShadowLog.getLogsForTag("Metrix").get(0).msg);
        ShadowLog.clear();
        // WARN drops the INFO logs, and with logging off even INFO logs nothing, so the list stays
        // empty.
        MetrixUnity.setLogLevel(Log.WARN);
        MetrixUnity.newEvent("a");
        events();
        MetrixUnity.setLogLevel(Log.INFO);
        MetrixUnity.enableLogging(false);
        MetrixUnity.newEvent("b");
        events();
        assertEquals(List.of(), ShadowLog.getLogsForTag("Metrix"));
    }

    @Test
    public void backendAnswersReachUnity() throws Exception {
        start("defaultTrackerToken", "promo");
        MetrixUnity.newEvent("a");
        events();
        // The first answer reports a user id, which the second upload carries from storage, and
        // the link mapped to promo as a deferred deep link.
        assertEquals(List.of("MetrixManager.OnReceiveUserIdListener:" + backend.received.get(1).getString("userId"),
                "MetrixManager.OnDeferredDeeplink:game://shop"), UnityPlayer.messages.subList(1, UnityPlayer.messages.size()));
        assertEquals("game://shop", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void attributionChangesAreHeard() throws Exception {
        MetrixConfig config = new MetrixConfig(app, "app");
        config.setDefaultTrackerToken("promo");
        config.setEventUploadThreshold(1);
        List<String> heard = new ArrayList<>();
        config.setOnAttributionChangedListener(heard::add);
        config.setOnDeeplinkResponseListener(deeplink -> {
            heard.add(deeplink.toString());
            return false;
        });
        Metrix.onCreate(config);
        MetrixUnity.newEvent("a");
        MetrixUnity.newEvent("b");
        MetrixUnity.appWillOpenUrl("game://x?tracker=sale");
        events();
        // Each event uploads alone. The first answer sets promo and offers its link, and the
        // tracker=sale url later changes the attribution to sale with no second link.
        assertEquals(List.of("promo", "game://shop", "sale"), heard);
        // The listener returned false, so no activity started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
