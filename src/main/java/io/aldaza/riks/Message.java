package io.aldaza.riks;

/**
 * Data to encrypt with RiksKit: the secret data is encrypted, the immutable data only signed, the
 * mutable data neither.
 */
public class Message {

    private final byte[] secretData;
    private final byte[] immutableData;
    private final byte[] mutableData;

    public Message(byte[] secretData, byte[] immutableData, byte[] mutableData) {
        // The arrays are stored as given, so later changes by the caller show through.
        this.secretData = secretData;
        this.immutableData = immutableData;
        this.mutableData = mutableData;
    }

    public byte[] getSecretData() {
        return secretData;
    }

    public byte[] getImmutableData() {
        return immutableData;
    }

    public byte[] getMutableData() {
        return mutableData;
    }
}
