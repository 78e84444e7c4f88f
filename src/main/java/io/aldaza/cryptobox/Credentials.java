/*
 * Creates, saves and loads a uid's two P-256 key pairs. generate makes fresh pairs. save writes
 * all four keys as Base64 fields of a JSON object through a PasswordFile, and load reads those
 * same fields back into key pairs, so the field names in save and load must stay in step.
 */
package io.aldaza.cryptobox;

import io.aldaza.Json;
import io.aldaza.Storage;
import io.aldaza.util.Base64;
import io.aldaza.util.PasswordFile;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * A uid's negotiation key pair (ECDH) and signing key pair (ECDSA), both on P-256.
 */
class Credentials {

    private final KeyPair negotiation;
    private final KeyPair signing;

    private Credentials(KeyPair negotiation, KeyPair signing) {
        this.negotiation = negotiation;
        this.signing = signing;
    }

    static Credentials generate() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // secp256r1 is the standard name of P-256; one generator makes both pairs, and each
            // pair is independent of the other.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return new Credentials(generator.generateKeyPair(), generator.generateKeyPair());
        } catch (GeneralSecurityException e) {
            // A missing EC algorithm or curve lands here and is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    PrivateKey getPrivateNegotiationKey() {
        return negotiation.getPrivate();
    }

    PublicKey getPublicNegotiationKey() {
        return negotiation.getPublic();
    }

    PrivateKey getSigningKey() {
        return signing.getPrivate();
    }

    PublicKey getVerificationKey() {
        return signing.getPublic();
    }

    static Credentials load(Storage.Entry entry, String password) throws IOException {
        // The password-protected entry yields the JSON that save writes, with four Base64 fields.
        Json json = Json.parse(new PasswordFile(entry, password).read());
        try {
            KeyFactory factory = KeyFactory.getInstance("EC");
            // Public keys are decoded as X.509 encodings through publicKey and private keys as
            // PKCS#8, the formats that getEncoded gives for EC keys in save.
            return new Credentials(
                    new KeyPair(publicKey(json.get("negotiation_key").toString()),
                            factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(json.get("private_negotiation_key").toString())))),
                    new KeyPair(publicKey(json.get("verification_key").toString()),
                            factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(json.get("signing_key").toString())))));
        } catch (GeneralSecurityException e) {
            // Keys that don't decode become an IOException, like other failures to read the entry.
            throw new IOException("Credentials are damaged.", e);
        }
    }

    void save(Storage.Entry entry, String password) throws IOException {
        // Writes all four keys, private halves included, through PasswordFile under the given
        // password; load needs that same password to read them back.
        new PasswordFile(entry, password).write(new Json()
                .set("negotiation_key", Base64.encode(getPublicNegotiationKey().getEncoded()))
                .set("private_negotiation_key", Base64.encode(getPrivateNegotiationKey().getEncoded()))
                .set("verification_key", Base64.encode(getVerificationKey().getEncoded()))
                .set("signing_key", Base64.encode(getSigningKey().getEncoded()))
                .toUTF8());
    }

    /**
     * An EC public key from the Base64 of its X.509 encoding.
     */
    static PublicKey publicKey(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(base64)));
    }
}
