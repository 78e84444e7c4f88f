package io.aldaza.outbox;

/**
 * Receives the events of one connection.
 */
interface IOListener {
    void onConnect();

    void onDrop();

    /**
     * Input arrives as a String.
     */
    void onInput(String bytes);
}
