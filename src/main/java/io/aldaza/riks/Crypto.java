package io.aldaza.riks;

import io.aldaza.Version;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import static io.aldaza.riks.Constants.TAG_LENGTH_IN_BITS;

/**
 * AES-256-GCM under a key space's key, with the nonce as IV and the sender's uid as associated
 * data.
 */
class Crypto {

    /**
     * No IV is prepended. The caller keeps the nonce to decrypt.
     */
    static byte[] encrypt(byte[] data, SymKey key, Nonce nonce, String uid) {
        try {
            return cipher(Cipher.ENCRYPT_MODE, key, nonce, uid).doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fails, unchecked, when the data, nonce, uid or key is not the one encrypted with.
     */
    static byte[] decrypt(byte[] data, SymKey key, Nonce nonce, String uid, Version version) {
        try {
            return cipher(Cipher.DECRYPT_MODE, key, nonce, uid).doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cipher text could not be decrypted.", e);
        }
    }

    private static Cipher cipher(int mode, SymKey key, Nonce nonce, String uid) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The nonce supplies the IV. Reusing a nonce under the same key voids GCM's guarantees.
        cipher.init(mode, new SecretKeySpec(key.getKey(), "AES"), new GCMParameterSpec(TAG_LENGTH_IN_BITS, nonce.getIV()));
        // The uid is authenticated, not encrypted, so decrypting with another uid fails the tag
        // check. AAD must be added before doFinal.
        cipher.updateAAD(uid.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }
}
