/*
 * Package-private adapter that passes each onReply call, with its request id, status and data
 * unchanged, to the wrapped ReplyHandler; NativeBus.setReplyHandler gives this wrapper to native
 * code.
 */
package co.solvetro.nativebus;

import java.util.Map;

// Not public api, used internally by NativeBus
@SuppressWarnings({"unused", "WeakerAccess"})
class ReplyHandlerWrapper implements ReplyHandler {
    private ReplyHandler replyHandler;

    ReplyHandlerWrapper(final ReplyHandler replyHandler) {
        this.replyHandler = replyHandler;
    }
    @Override public void onReply(final String requestId, final String status, final Map<String, String> data) {
        replyHandler.onReply(requestId, status, data);
    }
}
