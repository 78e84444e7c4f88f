package io.aldaza.riks;

import java.nio.ByteBuffer;

/**
 * A counter of messages under one key; its value is the GCM IV of a message.
 */
class Nonce {

    private long counter;

    Nonce(long counter) {
        this.counter = counter;
    }

    /**
     * The decimal text of the NONCE field.
     */
    Nonce(String text) {
        this(Long.parseLong(text));
    }

    /**
     * Advances the counter and returns its new value as a Nonce of its own.
     */
    synchronized Nonce increment() {
        // Pre-increment: from a Nonce made with 0, the first value handed out is 1.
        return new Nonce(++counter);
    }

    synchronized long getCounter() {
        return counter;
    }

    /**
     * The 12-byte IV: four zero bytes, then the counter.
     */
    byte[] getIV() {
        // Bytes 4 to 11 hold the counter big-endian, so counter 1 gives eleven zero bytes, then 1.
        return ByteBuffer.allocate(12).putLong(4, getCounter()).array();
    }

    @Override
    public String toString() {
        return Long.toString(getCounter());
    }
}
