/*
 * Runs the SDK once as a Unity game would, through MetrixUnity and a settings map. It works
 * against a local back end that maps promo to a link, then prints every upload body and every
 * message that reached Unity, without asserting anything.
 */
package ir.dorravo.sdk;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.BackendServer;

// Plays Unity's part, and prints what the back end received and what reached Unity.
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        BackendServer backend = new BackendServer(Map.of("promo", "game://shop"));
        System.setProperty("ir.dorravo.sdk.server", backend.url());
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        MetrixUnity.onCreate(Map.<String, Object>of("appId", "example-app", "store", "bazaar",
                "defaultTrackerToken", "promo", "eventUploadThreshold", 1, "shouldLaunchDeeplink", false));
        MetrixUnity.newEvent("level_up");
        MetrixUnity.newRevenueFull("purchase", 12000, "IRR", "order-1");
        MetrixUnity.addUserAttributes(Map.of("nickname", "dorra"));
        MetrixUnity.screenDisplayed("Shop");
        // An empty task drains the executor, so every upload has finished before printing.
        Metrix.instance.executor.submit(() -> { }).get();
        backend.received.forEach(body -> System.out.println("back end received: " + body));
        UnityPlayer.messages.forEach(message -> System.out.println("reached Unity: " + message));
    }
}
