/*
 * Holds one RIKS message and converts it between plain fields and Json. The first constructor
 * stamps the local version and signs the field text with the function it is given. The second
 * parses received Json: it requires all nine fields and a compatible version, then Base64-decodes
 * the binary fields. Both paths feed signedFields, which getDataString serializes into the signed
 * bytes and toJson extends with MUTABLE and SIGNATURE for sending.
 */
package io.aldaza.riks;

import io.aldaza.AldazaException;
import io.aldaza.Json;
import io.aldaza.Version;
import io.aldaza.util.Base64;

import java.util.function.Function;

import static io.aldaza.riks.Constants.*;

/**
 * An encrypted RIKS message: every field but MUTABLE is signed by the sender.
 */
class RiksMessage {

    private final Version version;
    private final String keyID;
    private final String uid;
    private final Nonce nonce;
    private final byte[] cipherText;
    private final byte[] immutableData;
    private final byte[] mutableData;
    private final byte[] signature;

    RiksMessage(String keyID, String uid, byte[] cipherText, byte[] immutableData, byte[] mutableData, Nonce nonce, Function<byte[], byte[]> signer) {
        this.version = VERSION_VALUE;
        this.keyID = keyID;
        this.uid = uid;
        this.nonce = nonce;
        this.cipherText = cipherText;
        this.immutableData = immutableData;
        this.mutableData = mutableData;
        // This must stay the last assignment, because signedFields reads version, keyID, uid,
        // nonce, cipherText and immutableData. Any field not yet set would be null there.
        this.signature = signer.apply(getDataString());
    }

    RiksMessage(Json json) throws AldazaException {
        // Every field is checked for presence before any is parsed, so a message lacking several
        // fields reports the first one missing in this order.
        for (String field : new String[] { ACTION, VERSION, KEY_ID, SENDER, NONCE, DATA_CIPHER_TEXT, DATA_IP, DATA_MUTABLE, SIGNATURE }) {
            if (!json.has(field)) throw new AldazaException("RIKS message is missing %s.", field);
        }
        this.version = new Version(json.get(VERSION).toString());
        if (!isVersionCompatible(version)) {
            throw new AldazaException("RIKS message version %s is incompatible with %s.", version, VERSION_STRING);
        }
        this.keyID = json.get(KEY_ID).toString();
        this.uid = json.get(SENDER).toString();
        // NONCE is decimal text parsed by Long.parseLong, so a non-numeric value throws
        // NumberFormatException instead of AldazaException; likewise, bad Base64 below throws
        // IllegalArgumentException.
        this.nonce = new Nonce(json.get(NONCE).toString());
        this.cipherText = Base64.decode(json.get(DATA_CIPHER_TEXT).toString());
        this.immutableData = Base64.decode(json.get(DATA_IP).toString());
        this.mutableData = Base64.decode(json.get(DATA_MUTABLE).toString());
        this.signature = Base64.decode(json.get(SIGNATURE).toString());
    }

    /**
     * The signed fields, all but MUTABLE and SIGNATURE.
     */
    private Json signedFields() {
        // ACTION is always written as SYM_MSG, and binary fields are re-encoded with standard
        // Base64. For a parsed message, the signed bytes are therefore rebuilt from the decoded
        // values, not copied from the received text.
        return new Json()
                .set(ACTION, SYM_MSG)
                .set(VERSION, version.toString())
                .set(KEY_ID, keyID)
                .set(SENDER, uid)
                .set(NONCE, nonce.toString())
                .set(DATA_CIPHER_TEXT, Base64.encode(cipherText))
                .set(DATA_IP, Base64.encode(immutableData));
    }

    Json toJson() {
        return signedFields().set(DATA_MUTABLE, Base64.encode(mutableData)).set(SIGNATURE, Base64.encode(signature));
    }

    /**
     * The bytes that the signature is over.
     */
    byte[] getDataString() {
        // For a received message, these bytes are what its SIGNATURE can be checked against, since
        // MUTABLE and SIGNATURE are left out.
        return signedFields().toUTF8();
    }

    String getKeyID() {
        return keyID;
    }

    String getUID() {
        return uid;
    }

    Nonce getNonce() {
        return nonce;
    }

    byte[] getSecretData() {
        return cipherText;
    }

    byte[] getImmutableData() {
        return immutableData;
    }

    byte[] getMutableData() {
        return mutableData;
    }

    byte[] getSignature() {
        return signature;
    }

    Version getVersion() {
        return version;
    }
}
