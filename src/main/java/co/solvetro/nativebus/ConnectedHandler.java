/*
 * Callback taking a channel id and bindpoint, registered through NativeBus.setConnectedHandler.
 */
package co.solvetro.nativebus;

public interface ConnectedHandler {
    void onConnected(final String channelId, final String bindpoint);
}
