package io.aldaza.outbox;

import static io.aldaza.Await.*;
import static org.junit.Assert.*;

import io.aldaza.Inbox;
import io.aldaza.Json;
import io.aldaza.StubServices;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;

public class OutboxTest {

    private final List<Outbox> outboxes = new ArrayList<>();
    private final String a = UUID.randomUUID().toString();
    private final String b = UUID.randomUUID().toString();

    private Outbox outbox(String address, long savepoint) {
        Outbox outbox = new Outbox(address, "localhost", StubServices.messageServicePort(), StubServices.MSG_API_KEY);
        outbox.startHistory(savepoint);
        outboxes.add(outbox);
        return outbox;
    }

    @After
    public void close() {
        outboxes.forEach(Outbox::close);
    }

    @Test
    public void putDeliversPayloadWithOriginAndOptionsThroughFilters() throws Exception {
        Outbox outboxA = outbox(a, Outbox.HIST_TICKET_NO);
        Outbox outboxB = outbox(b, Outbox.HIST_TICKET_YES);
        BlockingQueue<String> all = new LinkedBlockingQueue<>();
        BlockingQueue<String> filtered = new LinkedBlockingQueue<>();
        BlockingQueue<String> detached = new LinkedBlockingQueue<>();
        outboxB.attachInbox((payload, options) -> all.add(new String(payload) + " " + options.get("origin")));
        outboxB.attachInbox((payload, options) -> filtered.add(new String(payload) + " " + options.get("color")),
                (payload, options) -> options.has("color"));
        Inbox detachedInbox = (payload, options) -> detached.add(new String(payload));
        outboxB.attachInbox(detachedInbox);
        outboxA.start();
        outboxB.start();

        outboxA.put(b, "one".getBytes(), new Json().set("color", "red"));
        assertEquals("one " + a, next(all));
        assertEquals("one red", next(filtered));
        assertEquals("one", next(detached));

        outboxB.detachInbox(detachedInbox);
        outboxA.put(b, "two".getBytes(), new Json().set("color", "blue"));
        outboxA.put(b, "three".getBytes());
        assertEquals("two " + a, next(all));
        assertEquals("three " + a, next(all));
        assertEquals("two blue", next(filtered));
        assertTrue(filtered.isEmpty());
        assertTrue(detached.isEmpty());
    }

    @Test
    public void replyInboxGetsOnlyTheReplyToItsPut() throws Exception {
        Outbox outboxA = outbox(a, Outbox.HIST_TICKET_YES);
        Outbox outboxB = outbox(b, Outbox.HIST_TICKET_YES);
        outboxB.attachInbox((payload, options) -> outboxB.put(options.get("origin").toString(),
                ("re " + new String(payload)).getBytes(), new Json().set("re", options.get("tik").toLong())));
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        outboxA.start();
        outboxB.start();

        outboxA.put(b, "one".getBytes(), null, (payload, options) -> first.add(new String(payload)));
        outboxA.put(b, "two".getBytes(), null, (payload, options) -> second.add(new String(payload)));
        assertEquals("re one", next(first));
        assertEquals("re two", next(second));
        assertTrue(first.isEmpty());
    }

    @Test
    public void newOutboxResumesFromTheReportedSavepoint() throws Exception {
        Outbox outboxA = outbox(a, Outbox.HIST_TICKET_NO);
        Outbox outboxB = new Outbox(b, "localhost", StubServices.messageServicePort(), StubServices.MSG_API_KEY);
        List<Long> savepoints = new ArrayList<>();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        outboxB.startHistory(Outbox.HIST_TICKET_YES, savepoints::add);
        outboxB.attachInbox((payload, options) -> received.add(new String(payload)));
        outboxA.start();
        outboxB.start();
        outboxA.put(b, "before".getBytes());
        assertEquals("before", next(received));
        outboxB.close();

        outboxA.put(b, "missed".getBytes());
        Outbox again = outbox(b, savepoints.get(savepoints.size() - 1));
        again.attachInbox((payload, options) -> received.add(new String(payload)));
        again.start();
        assertEquals("missed", next(received));
    }
}
