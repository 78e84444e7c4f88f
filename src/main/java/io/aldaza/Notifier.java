/*
 * Holds inbox and filter pairs in a list that notify walks in attach order; addInbox and
 * removeInbox change that list.
 */
package io.aldaza;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each message to every attached inbox whose filter is null or matches it.
 */
public class Notifier {

    private record Attached(Inbox inbox, Filter filter) {
    }

    /**
     * Copy-on-write, so attaching or detaching during notify leaves the running loop on its
     * snapshot.
     */
    private final List<Attached> inboxes = new CopyOnWriteArrayList<>();

    public void addInbox(Inbox inbox, Filter filter) {
        inboxes.add(new Attached(inbox, filter));
    }

    public void removeInbox(Inbox inbox, Filter filter) {
        // The inbox is matched by identity and the filter by equals, and every matching duplicate
        // pair is removed.
        inboxes.removeIf(attached -> attached.inbox == inbox && Objects.equals(attached.filter, filter));
    }

    public void notify(byte[] payload, Json options) {
        for (Attached attached : inboxes) {
            if (attached.filter == null || attached.filter.matches(payload, options)) {
                attached.inbox.receive(payload, options);
            }
        }
    }
}
