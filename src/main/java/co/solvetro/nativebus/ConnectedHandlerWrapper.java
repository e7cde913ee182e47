/*
 * Package-private adapter that holds a ConnectedHandler and passes each onConnected call to it
 * unchanged; NativeBus gives native code this wrapper, not the caller's handler.
 */
package co.solvetro.nativebus;

// Not public api, used internally by NativeBus
@SuppressWarnings({"unused", "WeakerAccess"})
class ConnectedHandlerWrapper implements ConnectedHandler {
    private ConnectedHandler connectedHandler;

    ConnectedHandlerWrapper(final ConnectedHandler connectedHandler) {
        this.connectedHandler = connectedHandler;
    }
    @Override public void onConnected(final String channelId, final String bindpoint) {
        connectedHandler.onConnected(channelId, bindpoint);
    }
}
