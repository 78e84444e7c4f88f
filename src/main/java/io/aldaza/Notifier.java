package io.aldaza;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each message to every attached inbox whose filter is null or matches it.
 */
public class Notifier {

    private final List<Object[]> inboxes = new CopyOnWriteArrayList<>();

    public void addInbox(Inbox inbox, Filter filter) {
        inboxes.add(new Object[] { inbox, filter });
    }

    public void removeInbox(Inbox inbox, Filter filter) {
        inboxes.removeIf(pair -> pair[0] == inbox && Objects.equals(pair[1], filter));
    }

    public void notify(byte[] payload, Json options) {
        for (Object[] pair : inboxes) {
            Filter filter = (Filter) pair[1];
            if (filter == null || filter.matches(payload, options)) {
                ((Inbox) pair[0]).receive(payload, options);
            }
        }
    }
}
