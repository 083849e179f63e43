/*
 * Told each new session id before that session's start event is tracked.
 */
package ir.dorravo.sdk;

public interface OnSessionIdListener {
    void onReceiveSessionId(String id);
}
