/*
 * Java front end to a native library: one shared instance holds a native handle and passes it,
 * with the other arguments, to a static native method. Callers get the instance through
 * getInstance, then connect channels with listeners, register reply and connected handlers, check
 * channels and send string maps. Each user callback is put in a package-private wrapper before it
 * goes to native code.
 */
package co.solvetro.nativebus;

import java.util.Map;

public class NativeBus {
    static {
        // Loads the native library when the class is initialized, before any native method here
        // can run.
        System.loadLibrary("nativebus");
    }

    private static NativeBus instance;
    private static native void initialize();
    private static native long getNativeInstance();
    private static native long nativeConnect(final long nativeInstance, final String channelId, final String bindpoint, final ListenerWrapper listener);
    private static native long nativeSetReplyHandler(final long nativeInstance, final ReplyHandlerWrapper replyHandler);
    private static native long nativeSetConnectedHandler(final long nativeInstance, final ConnectedHandlerWrapper connectedHandler);
    private static native boolean nativeIsChannelConnected(final long nativeInstance, final String channelId, final String bindpoint);
    private static native void nativeSend(final long nativeInstance, final String channelId, final String bindpoint, final String[] keys, final String[] values);

    public static synchronized NativeBus getInstance() {

        // initialize runs on every call, not just the first, and the synchronized method keeps
        // concurrent callers from creating two instances.
        initialize();

        if (instance == null) {
            instance = new NativeBus(getNativeInstance());
        }

        return instance;
    }

    private long nativeInstance;

    private NativeBus(final long nativeInstance) {
        this.nativeInstance = nativeInstance;
    }

    public Subscription connect(String channelId, Listener listener) {
        return connect(channelId, null, listener);
    }

    public Subscription connect(String channelId, String bindpoint, Listener listener) {
        return new Subscription(nativeConnect(nativeInstance, channelId, bindpoint, new ListenerWrapper(listener)));
    }

    public void setReplyHandler(ReplyHandler replyHandler) {
        // A null handler is passed on as null and is not wrapped.
        nativeSetReplyHandler(nativeInstance, replyHandler == null ? null : new ReplyHandlerWrapper(replyHandler));
    }

    public void setConnectedHandler(ConnectedHandler connectedHandler) {
        nativeSetConnectedHandler(nativeInstance, connectedHandler == null ? null : new ConnectedHandlerWrapper(connectedHandler));
    }

    public boolean isChannelConnected(String channelId, String bindpoint) {
        return nativeIsChannelConnected(nativeInstance, channelId, bindpoint);
    }

    public void send(String channelId, String bindpoint, Map<String, String> data) {
        // Flattens the map into parallel arrays in iteration order, so keys[i] pairs with
        // values[i]; for example, {a=1} becomes keys [a] and values [1].
        String[] keys = new String[data.size()];
        String[] values = new String[data.size()];
        int i = 0;

        for (Map.Entry<String, String>  entry : data.entrySet()) {
            keys[i] = entry.getKey();
            values[i] = entry.getValue();
            i++;
        }

        nativeSend(nativeInstance, channelId, bindpoint, keys, values);
    }

}
