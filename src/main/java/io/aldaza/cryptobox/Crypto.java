/*
 * Symmetric and signature primitives for the cryptobox. agree turns an ECDH key pair into a
 * 32-byte AES key, encrypt and decrypt use that key with AES-GCM, and sign and verify use
 * SHA256withECDSA. Unexpected provider errors become IllegalStateException, while
 * InvalidKeyException reaches the caller so that a bad key can be told apart from other failures.
 */
package io.aldaza.cryptobox;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import io.aldaza.util.SHA256;

/**
 * Key agreement, AES-GCM encryption and ECDSA signatures of the cryptobox, format version 1.0.0.
 */
class Crypto {

    /**
     * Each output starts with this many IV bytes, and decrypt splits them off by the same count.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_IN_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The 32-byte key shared by the two key pairs: the SHA-256 of their ECDH secret.
     */
    static byte[] agree(PublicKey publicKey, PrivateKey privateKey) throws InvalidKeyException {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(privateKey);
            agreement.doPhase(publicKey, true);
            // Hashing the raw shared secret gives exactly 32 bytes, so the cipher runs as AES-256.
            return SHA256.hash(agreement.generateSecret());
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES-GCM with a random IV, which goes in front of the cipher text.
     */
    static byte[] encrypt(byte[] data, byte[] key) {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV is drawn on each call, because reusing an IV under one GCM key breaks
        // both its secrecy and its integrity.
        RANDOM.nextBytes(iv);
        try {
            byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
            // The layout is the IV, then the cipher text with its 16-byte tag: 100 bytes of data
            // give 12 + 100 + 16 = 128 bytes.
            return ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses encrypt; fails when the data or the key is not the one encrypted with.
     */
    static byte[] decrypt(byte[] data, byte[] key, String version) {
        // Only format 1.0.0 is read; any other version fails before the key is used.
        if (!"1.0.0".equals(version)) {
            throw new IllegalArgumentException(String.format("Unknown cryptobox version %s.", version));
        }
        try {
            // The first 12 bytes are the IV and the rest goes to GCM. GCM checks the tag and
            // throws AEADBadTagException, a GeneralSecurityException, when the key is wrong or the
            // data was altered.
            return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cipher text could not be decrypted.", e);
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_LENGTH_IN_BITS, iv));
        return cipher;
    }

    static byte[] sign(byte[] data, PrivateKey key) throws InvalidKeyException {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * False for a signature that is not over data by the key's owner, or is malformed.
     */
    static boolean verify(byte[] data, byte[] signature, PublicKey key) throws InvalidKeyException {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (SignatureException e) {
            // A malformed signature encoding raises SignatureException and counts as not verified.
            return false;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
