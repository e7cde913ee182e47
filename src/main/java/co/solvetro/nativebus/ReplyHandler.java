/*
 * Callback taking a request id, a status and a string data map, registered through
 * NativeBus.setReplyHandler.
 */
package co.solvetro.nativebus;

import java.util.Map;

public interface ReplyHandler {
    void onReply(final String requestId, final String status, final Map<String, String> data);
}
