/*
 * Checks the NativeBus singleton: a send reaches the listeners connected to its channel and
 * bindpoint and then reports to the reply handler, and the connected handler fires when a channel
 * gains its first listener. The instance is shared, so each test releases every subscription it
 * made and leaves its handler set to null.
 */
package co.solvetro.nativebus;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NativeBusTest {
    private final NativeBus bus = NativeBus.getInstance();
    private final List<Object> got = new ArrayList<>();

    @Test
    public void sendReachesTheListenersOfItsChannelThenReplies() {
        bus.setReplyHandler((requestId, status, data) -> got.add(asList(requestId, status, data)));
        List<Subscription> subscriptions = asList(bus.connect("chat", "room", data -> got.add(asList("first", data))),
                bus.connect("chat", "room", data -> got.add(asList("second", data))),
                bus.connect("chat", data -> got.add(asList("unbound", data))));
        Map<String, String> message = new HashMap<>();
        message.put("requestId", "7");
        message.put("text", "hi");
        bus.send("chat", "room", message);
        // No listener is bound to "hall", so only an "unconnected" reply is recorded; the "room"
        // listeners and the unbound one are skipped.
        bus.send("chat", "hall", message);
        bus.setReplyHandler(null);
        // A null bindpoint reaches only the unbound listener, and with no reply handler nothing
        // else is recorded.
        bus.send("chat", null, message);
        assertEquals(asList(asList("first", message), asList("second", message), asList("7", "ok", message),
                asList("7", "unconnected", message), asList("unbound", message)), got);
        subscriptions.forEach(Subscription::release);
    }

    @Test
    public void channelIsConnectedUntilItsLastListenerIsReleased() {
        bus.setConnectedHandler((channelId, bindpoint) -> got.add(channelId + "@" + bindpoint));
        Subscription first = bus.connect("news", "top", data -> fail());
        Subscription second = bus.connect("news", "top", data -> fail());
        Subscription unbound = bus.connect("news", data -> { });
        first.release();
        assertTrue(bus.isChannelConnected("news", "top"));
        second.release();
        // A second release throws nothing.
        second.release();
        assertFalse(bus.isChannelConnected("news", "top"));
        bus.send("news", "top", singletonMap("text", "lost"));
        // Calling finalize directly releases the subscription as release does, so the next connect
        // fires the handler again.
        bus.connect("news", "top", data -> { }).finalize();
        Subscription again = bus.connect("news", "top", data -> { });
        bus.setConnectedHandler(null);
        again.release();
        bus.connect("news", "top", data -> { }).release();
        unbound.release();
        // Four events: the first "top" listener, the unbound one, then the two reconnects; a
        // second listener on a connected channel adds none.
        assertEquals(asList("news@top", "news@null", "news@top", "news@top"), got);
    }
}
