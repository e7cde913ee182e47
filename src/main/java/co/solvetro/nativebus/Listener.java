/*
 * Callback taking a map of string keys and values, passed to NativeBus.connect for each
 * subscription.
 */
package co.solvetro.nativebus;

import java.util.Map;

public interface Listener {
    void onMessage(final Map<String, String> data);
}
