package io.aldaza.outbox;

import io.aldaza.Filter;
import io.aldaza.Inbox;
import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.Notifier;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Client-side outbox that sends messages over a Messenger and routes replies to attached inboxes
 * through a shared Notifier.
 */
public class Outbox {
    public static final long    HIST_TICKET_NO = 0;
    public static final long    HIST_TICKET_YES = 1;

    private final APIClient     apiClient;
    private final Messenger     messenger;
    private final Notifier      notifier;

    private final String        address;
    /**
     * Per-instance sender id, sent with every message as "id" so replies can be told apart from
     * those of other Outbox instances.
     */
    private final String        id = UUID.randomUUID().toString().replace("-", "");

    private Consumer<Long>      persistSavepoint = null;
    /**
     * Per-message counter sent as "tik"; starts at 1 so HIST_TICKET_NO (0) never matches a real
     * message.
     */
    private long                nextTik = 1;

    public Outbox(String address, String host, int port, String apiKey) {
        if (address == null) throw new IllegalArgumentException("address cannot be null.");
        if (host == null) throw new IllegalArgumentException("host cannot be null.");
        if (port < 0 || port > 65536) throw new IllegalArgumentException("port must be between 0 and 65536.");
        if (apiKey == null) throw new IllegalArgumentException("apiKey cannot be null.");
        // The key is split later into a 32-character public half and a 32-character private half,
        // so exactly 64 characters are required.
        if (apiKey.length() != 64) throw new IllegalArgumentException("apiKey is not a valid API key.");

        this.address = address;
        this.notifier = new Notifier();
        this.messenger = new Messenger(notifier, host, port, apiKey, address);
        this.apiClient = new APIClient(notifier, host, port, apiKey, address);

        // Each time the messenger reports progress, its current sequence is handed to the
        // savepoint callback (if one is set), so a caller can resume history replay from there.
        messenger.onProgress(() -> {
            if (persistSavepoint != null) {
                persistSavepoint.accept(messenger.getSequence());
            }
        });
    }

    /** Attaches an inbox to listen for response messages to send events.
     <br>Note: an attached inbox is retained forever as long as it is attached, causing a possible memory leak
	 @param inbox inbox to attach */
    public void attachInbox(Inbox inbox) {
        attachInbox(inbox, null);
    }

    /** Attaches an inbox with a filter to listen for response messages to send events.
     <br>Note: an attached inbox is retained forever as long as it is attached, causing a possible memory leak
	 @param inbox inbox to attach
     @param filter to limit which incoming message are matched for this inbox */
    public void attachInbox(Inbox inbox, Filter filter) {
        if (inbox == null) throw new IllegalArgumentException("Inbox must not be null.");
        Log.debug("Attaching inbox");
        notifier.addInbox(inbox, filter);
    }

    /** Detaches inbox for receiving response messages to send events.
	 @param inbox inbox to detach */
    public void detachInbox(Inbox inbox) {
        detachInbox(inbox, null);
    }

    /** Detaches inbox for receiving response messages to send events.
	 @param inbox inbox to detach
     @param filter filter to limit which incoming message are matched for this inbox */
    public void detachInbox(Inbox inbox, Filter filter) {
        if (inbox == null) throw new IllegalArgumentException("Inbox must not be null.");
        Log.debug("Detaching inbox");
        notifier.removeInbox(inbox, filter);
    }

    /** Starts the Outbox worker and opens a new network connection, if needed. */
    public void start() {
        Log.info("Outbox resuming work");
        apiClient.start();
        messenger.start();
    }

    /** Closes the Outbox worker and closes network connection, if needed. */
    public void close() {
        Log.info("Outbox resigning temporarily");
        apiClient.stop();
        messenger.stop();
    }

    /** Sets Outbox to replay entries from historical point-in-time. */
    public void startHistory() { startHistory(HIST_TICKET_NO, null); }

    /** Sets Outbox to replay entries from historical point-in-time. */
    public void startHistory(long savepoint) { startHistory(savepoint, null); }

    /** Sets Outbox to replay entries from historical point-in-time. */
    public void startHistory(long savepoint, Consumer<Long> storeSavepoint) {
        // The sequence must be set before the callback is stored so the first progress report
        // reflects the requested savepoint.
        messenger.setSequence(savepoint);
        persistSavepoint = storeSavepoint;
    }

    /** Ends Outbox replay of message history. */
    public void stopHistory() {
        // Only stops savepoint reporting; the messenger sequence is left as it was.
        persistSavepoint = null;
    }

    /** Write message to the given INBOX address.
     @param to address to send the message to.
     @param payload payload to send to the recipient.
     @exception IllegalArgumentException when address or payload is null */
    public void put(String to, byte[] payload) {
        put(to, payload, null, null);
    }

    /** Write message with options to the given INBOX address.
     @param to address to send the message to.
     @param payload payload to send to the recipient.
     @param options message options.
     @exception IllegalArgumentException when address or payload is null */
    public void put(String to, byte[] payload, Json options) {
        put(to, payload, options, null);
    }

    /** Write message to the given INBOX address and receive the response.
     @param to address to send the message to.
     @param payload payload to send to the recipient.
     @param options message options.
     @param inbox inbox to receive the response.
     @exception IllegalArgumentException when address or payload is null */
    public void put(String to, byte[] payload, Json options, Inbox inbox) {
        if (to == null) throw new IllegalArgumentException("Recipient address must not be null.");
        if (payload == null) throw new IllegalArgumentException("Payload must not be null.");
        // A fresh Json is created when none is given, because target, id and tik are written into
        // it below; a caller's options object is modified in place.
        if (options == null) options = new Json();
        Log.debug("Putting message to: %s.", to);

        // Post-increment gives this message the current value, e.g. the first put gets tik 1 and
        // nextTik becomes 2.
        long tik = nextTik++;
        options.set("target", to);
        options.set("id", id);
        options.set("tik",tik);
        if (inbox != null) {
            // The reply filter accepts only responses whose "re" equals this message's tik; the
            // inbox is never detached here, so it keeps receiving matching replies.
            attachInbox(inbox, (respPayload, respOptions) -> {
                return respOptions.has("re") && tik == respOptions.get("re").toLong();
            });
        }

        messenger.add(payload, options);
    }
}
