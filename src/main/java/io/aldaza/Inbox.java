package io.aldaza;

/**
 * Receives the payload and options of a delivered message.
 */
@FunctionalInterface
public interface Inbox {
    /**
     * Called on the notifying thread, once for every matching attachment of this inbox.
     */
    void receive(byte[] payload, Json options);
}
