package io.aldaza.riks;

/**
 * A symmetric key of a key space, with the counter of the messages encrypted under it.
 */
class SymKey {

    private final String keySpace;
    private final String keyID;
    private final byte[] key;
    /**
     * Each key counts its own messages from 0, so a nonce only needs to be unique per key.
     */
    private final Nonce nonce = new Nonce(0);

    SymKey(String keySpace, String keyID, byte[] key) {
        this.keySpace = keySpace;
        this.keyID = keyID;
        this.key = key;
    }

    String getKeySpace() {
        return keySpace;
    }

    String getKeyID() {
        return keyID;
    }

    byte[] getKey() {
        return key;
    }

    Nonce getNonce() {
        return nonce;
    }
}
