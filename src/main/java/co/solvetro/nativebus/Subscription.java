/*
 * Holds the native handle returned by NativeBus.connect and frees it through release or
 * finalization.
 */
package co.solvetro.nativebus;

public class Subscription {

    private static native long deleteNativeInstance(final long nativeInstance);

    private long nativeInstance;

    Subscription(long nativeInstance) {
        this.nativeInstance = nativeInstance;
    }

    @Override public void finalize() {
        release();
    }

    public void release() {
        // Setting the handle to zero after deletion means a second release, or a finalize after
        // release, does nothing.
        if (nativeInstance != 0) {
            deleteNativeInstance(nativeInstance);
            nativeInstance = 0;
        }
    }

}
