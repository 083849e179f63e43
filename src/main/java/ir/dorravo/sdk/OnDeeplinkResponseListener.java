/*
 * Asked before a deferred deep link opens; returning false stops the launch.
 */
package ir.dorravo.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
