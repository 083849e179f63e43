/*
 * Told the user id from upload answers, first for each instance and then on change.
 */
package ir.dorravo.sdk;

public interface OnReceiveUserIdListener {
    void onReceiveUserId(String userId);
}
