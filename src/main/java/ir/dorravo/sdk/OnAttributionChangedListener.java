/*
 * Told when an upload answer brings a tracker that differs from the stored one.
 */
package ir.dorravo.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(String trackerToken);
}
