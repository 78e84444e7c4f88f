package io.aldaza;

/**
 * Decides whether a message reaches the inbox it is attached with.
 */
@FunctionalInterface
public interface Filter {
    /**
     * True lets the message through. Notifier calls this once for each attached inbox.
     */
    boolean matches(byte[] payload, Json options);
}
