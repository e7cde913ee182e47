/*
 * Package-private adapter that passes each onMessage call unchanged to the wrapped Listener;
 * NativeBus.connect gives this wrapper to native code.
 */
package co.solvetro.nativebus;

import java.util.Map;

// Not public api, used internally by NativeBus
@SuppressWarnings({"unused", "WeakerAccess"})
class ListenerWrapper implements Listener {
    private Listener listener;

    ListenerWrapper(final Listener listener) {
        this.listener = listener;
    }
    @Override public void onMessage(final Map<String, String> data) {
        listener.onMessage(data);
    }
}
